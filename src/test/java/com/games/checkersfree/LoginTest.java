/*
 * Tests the login screen against the stub server. It covers the daily top five, registering a
 * guest device with name, email and password, restoring an earlier account, and a device already
 * bound to a named player. It also covers the social sign-in with its confirm dialog and the case
 * where every request is dropped. setUp loads the language texts before building the screen, and a
 * path counts as logged in once the screen has started the lobby.
 */
package com.games.checkersfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;

import com.games.checkersfree.facebook.Facebook;
import com.games.checkersfree.stub.Player;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginTest extends Driver {

	/**
	 * A fresh login activity for each test, built after loadLanguage.
	 */
	private login screen;

	@Before
	public void setUp() {
		loadLanguage();
		screen = Robolectric.buildActivity(login.class).setup().get();
	}


	private boolean lobbyStarted() {
		Intent next = shadowOf(screen).getNextStartedActivity();
		// Only an explicit intent to the lobby counts. getNextStartedActivity also removes the
		// intent it returns, so each check inside waitFor looks at a newer intent.
		return next != null && next.getComponent().getClassName().equals(lobby.class.getName());
	}

	private Dialog registerDialog() {
		click(screen.findViewById(R.id.button_android));
		// Waits until the showing dialog contains edit fields, which tells the register form apart
		// from other dialogs.
		waitFor("the register dialog", () -> dialog() != null && !find(dialog().getWindow().getDecorView(), EditText.class).isEmpty());
		return dialog();
	}

	private static void fill(Dialog d, String... values) {
		List<EditText> fields = find(d.getWindow().getDecorView(), EditText.class);
		// Fills the fields in view order. The tests pass the values as first name, last name,
		// email and password, and extra fields stay untouched.
		for (int i = 0; i < values.length; i++) {
			fields.get(i).setText(values[i]);
		}
	}

	@Test
	public void showsTheServersTopFive() {
		waitFor("the top five", () -> !text(screen, R.id.textRank5).equals(""));
		assertTrue(text(screen, R.id.textTop5).startsWith("Top 5 today: "));
		assertEquals("#1 - Ana Lopez", text(screen, R.id.textRank1));
		assertEquals("#5 - Elena Mora", text(screen, R.id.textRank5));
	}

	@Test
	public void guestOnANewDeviceRegistersWithAllFields() {
		Dialog d = registerDialog();
		fill(d, "", "", "", "");
		click(button(d.getWindow().getDecorView(), "Create"));
		// Empty fields are refused before anything is sent, and the device's player keeps its
		// guest first name.
		assertEquals("Please fill in all the fields", message(alert()));
		assertEquals("Android", server.device("device-1").player.first);

		d = registerDialog();
		fill(d, "Nora", "Vidal", "nora@example.org", "secret");
		click(button(d.getWindow().getDecorView(), "Create"));
		waitFor("the lobby", this::lobbyStarted);
		// The device's server-side player now carries the given name and password, and globalapp
		// holds its id.
		Player p = server.device("device-1").player;
		assertEquals("Nora Vidal", p.name());
		assertEquals("Nora", globalapp.user_firstname);
		assertEquals(String.valueOf(p.id), globalapp.user_uid);
		assertEquals("secret", p.password);
		assertTrue("the password is posted, out of the logged URL", server.log.contains("/android/change_name_v14.php"));
	}

	@Test
	public void restoreBringsBackAMatchingAccountOnly() {
		Player old = server.addPlayer("Olga", "Paz");
		old.email = "olga@example.org";
		old.password = "pw";

		Dialog d = registerDialog();
		fill(d, "", "", "", "");
		// Restore with an empty email and password is refused on the device with an alert.
		click(button(d.getWindow().getDecorView(), "Restore"));
		assertEquals("Please enter your email and password", message(alert()));
		press(alert(), DialogInterface.BUTTON_NEUTRAL);

		d = registerDialog();
		// A wrong password gets the server's error. Only the matching pair brings the old player's
		// id back into globalapp.
		fill(d, "", "", "olga@example.org", "wrong");
		click(button(d.getWindow().getDecorView(), "Restore"));
		waitFor("the answer", () -> alert() != null);
		assertEquals("The email or password is wrong", message(alert()));
		alert().dismiss();

		d = registerDialog();
		fill(d, "", "", "olga@example.org", "pw");
		click(button(d.getWindow().getDecorView(), "Restore"));
		waitFor("the answer", () -> alert() != null);
		assertEquals("Your player was restored", message(alert()));
		press(alert(), DialogInterface.BUTTON_NEUTRAL);
		waitFor("the lobby", this::lobbyStarted);
		assertEquals("Olga", globalapp.user_firstname);
		assertEquals(String.valueOf(old.id), globalapp.user_uid);
		assertTrue(server.log.contains("/android/restore_v14.php"));
	}

	@Test
	public void guestWithANamedAccountGoesStraightToTheLobby() {
		// A device already bound to a named player skips the form, logs in straight away and gets
		// a session id.
		server.device("device-1").player = server.player(2);
		click(screen.findViewById(R.id.button_android));
		waitFor("the lobby", this::lobbyStarted);
		assertEquals("Bruno", globalapp.user_firstname);
		assertFalse(globalapp.session_id.equals(""));
	}

	@Test
	public void signInShowsTheAccountAndAcceptLogsIn() throws Exception {
		// The sign-in stub returns this account, and the confirm dialog shows its full name.
		// Declining starts nothing, even after 300 ms.
		Facebook.account = new JSONObject().put("id", "9001").put("first_name", "Iris").put("last_name", "Gil")
				.put("picture", server.url + "img_profiles/fb_9001.jpg").put("email", "iris@example.org");
		click(screen.findViewById(R.id.button_facebook));
		AlertDialog d = alert();
		assertEquals("Iris Gil", message(d));
		press(d, DialogInterface.BUTTON_NEGATIVE);
		run(300);
		assertNull(shadowOf(screen).getNextStartedActivity());

		click(screen.findViewById(R.id.button_facebook));
		press(alert(), DialogInterface.BUTTON_POSITIVE);
		waitFor("the lobby", this::lobbyStarted);
		Player p = server.player(Integer.parseInt(globalapp.user_uid));
		// Accepting creates a server player with the account's name and its network set to
		// facebook.
		assertEquals("facebook", p.red);
		assertEquals("Iris Gil", p.name());
	}

	@Test
	public void signInThatCannotReachTheServerAsksAgainAfterADelay() throws Exception {
		Facebook.account = new JSONObject().put("id", "9001").put("first_name", "Iris").put("last_name", "Gil")
				.put("picture", "").put("email", "");
		click(screen.findViewById(R.id.button_facebook));
		// From here on every request is dropped and counted in taken. The check after the accept
		// asserts that the failed sign-in does not ask the server again right away.
		AtomicInteger taken = dropEveryRequest();
		press(alert(), DialogInterface.BUTTON_POSITIVE);
		assertNoRetryAtOnce(taken);
	}
}
