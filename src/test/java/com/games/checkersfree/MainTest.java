/*
 * Tests the start screen: its four startup checks and the language picker. It also tests the
 * version and device checks that decide whether Continue opens the login screen or shows an alert,
 * and the rating prompt on a later start. Each test starts the app against the stub server, and a
 * test changes server fields first when one of the checks should fail.
 */
package com.games.checkersfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.CheckBox;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainTest extends Driver {



	private static boolean checked(main m, int id) {
		return ((CheckBox) m.findViewById(id)).isChecked();
	}

	private static String nextActivity(main m) {
		Intent next = shadowOf(m).getNextStartedActivity();
		// An explicit intent yields the class name, and an implicit one yields its data URI, as
		// happens for the store link.
		return next == null ? null : next.getComponent() == null ? next.getDataString() : next.getComponent().getClassName();
	}

	@Test
	public void startTicksTheChecksAndEnablesContinueInTheFirstLanguage() {
		main m = startApp();
		// On a normal start all four checks are ticked and every text comes from the first
		// language.
		assertTrue(checked(m, R.id.check1) && checked(m, R.id.check2) && checked(m, R.id.check3) && checked(m, R.id.check4));
		assertEquals("Welcome to online checkers! Play against people from all over the world.", text(m, R.id.textMensaje));
		assertEquals("Continue", text(m, R.id.buttonContinuar));
		assertEquals(server.url, globalapp.url);
		assertNull("a first start asks for no rating", alert());
	}

	@Test
	public void languageButtonListsBothLanguagesAndSwitchesTheTexts() {
		main m = startApp();
		click(m.findViewById(R.id.buttonLang));
		AlertDialog list = alert();
		// The picker lists two languages with Español at position 1. Choosing it relabels the
		// checks, the message and the buttons at once.
		assertEquals(2, list.getListView().getAdapter().getCount());
		assertEquals("Español", list.getListView().getAdapter().getItem(1));
		shadowOf(list).clickOnItem(1);
		assertEquals("Español", text(m, R.id.buttonLang));
		assertEquals("Conectando con el servidor", text(m, R.id.check1));
		assertEquals("Última versión", text(m, R.id.check4));
		assertEquals("Continuar", text(m, R.id.buttonContinuar));
		assertTrue(text(m, R.id.textMensaje).startsWith("¡Bienvenido"));
	}

	@Test
	public void continueOpensTheLoginScreen() {
		main m = startApp();
		click(m.findViewById(R.id.buttonContinuar));
		assertEquals(login.class.getName(), nextActivity(m));
	}

	@Test
	public void newerVersionIsAnnouncedThenContinueGoesOn() {
		// A latest version of 101 makes the fourth check fail. Continue then announces the new
		// version, and only the neutral button goes on to login.
		server.lastVersion = 101;
		server.lastVersionName = "1.0.1";
		main m = startApp();
		assertFalse(checked(m, R.id.check4));
		click(m.findViewById(R.id.buttonContinuar));
		assertEquals("A new version is available: 1.0.1", message(alert()));
		assertNull(nextActivity(m));
		press(alert(), DialogInterface.BUTTON_NEUTRAL);
		assertEquals(login.class.getName(), nextActivity(m));
	}

	@Test
	public void minimumVersionAboveTheAppsRequiresAnUpdate() {
		// A minimum of 101 blocks the app with an update alert, while a minimum of 100 lets
		// Continue through, so the app's own version is 100.
		server.minVersion = 101;
		main m = startApp();
		click(m.findViewById(R.id.buttonContinuar));
		assertEquals("This version is no longer supported. Please update the application.", message(alert()));
		assertNull(nextActivity(m));

		server.minVersion = 100;
		main same = startApp();
		click(same.findViewById(R.id.buttonContinuar));
		assertEquals(login.class.getName(), nextActivity(same));
	}

	@Test
	public void blockedDeviceAndEndedFreePeriodStopUnlessPaid() {
		// The activity is built directly so that globalapp.deviceId exists before the block is set
		// on the server. The test then waits for Continue to become enabled.
		main m = Robolectric.buildActivity(main.class).setup().get();
		// Block code "2" gives the blocked-device alert, and code "3" gives the ended-free-period
		// alert.
		server.block(globalapp.deviceId, "2");
		waitFor("checks", () -> m.findViewById(R.id.buttonContinuar).isEnabled());
		click(m.findViewById(R.id.buttonContinuar));
		assertEquals("This device has been blocked", message(alert()));

		server.block(globalapp.deviceId, "3");
		main m2 = startApp();
		click(m2.findViewById(R.id.buttonContinuar));
		assertEquals("The free period is over. Get the full version to keep playing.", message(alert()));
		assertNull(nextActivity(m2));

		// A device marked paid sets globalapp.paid on start. After that, code "3" no longer stops
		// Continue.
		server.markPaid(globalapp.deviceId);
		server.block(globalapp.deviceId, "");
		startApp();
		assertTrue(globalapp.paid);
		server.block(globalapp.deviceId, "3");
		main m4 = startApp();
		click(m4.findViewById(R.id.buttonContinuar));
		assertEquals(login.class.getName(), nextActivity(m4));
	}

	@Test
	public void unratedAppAsksForAVoteAndSendsEachAnswer() {
		// The first start asks nothing, and the second start asks for a rating.
		startApp();
		ShadowDialog.reset();
		main second = startApp();
		waitFor("the rate prompt", () -> alert() != null);
		assertEquals("Do you like the game? Please rate it.", message(alert()));
		press(alert(), DialogInterface.BUTTON_POSITIVE);
		// Yes opens the store page and sends vote 1 to the server.
		assertEquals("market://details?id=com.games.checkersfree", nextActivity(second));
		waitFor("the vote", () -> server.device(globalapp.deviceId).vote.equals("1"));

		// a device without the store app
		ShadowDialog.reset();
		server.device(globalapp.deviceId).vote = "";
		// checkActivities makes startActivity throw for an intent that no activity handles. The
		// vote is still sent in that case.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		startApp();
		waitFor("the rate prompt", () -> alert() != null);
		press(alert(), DialogInterface.BUTTON_POSITIVE);
		waitFor("the vote", () -> server.device(globalapp.deviceId).vote.equals("1"));

		ShadowDialog.reset();
		server.device(globalapp.deviceId).vote = "";
		startApp();
		waitFor("the rate prompt", () -> alert() != null);
		// No sends vote 2 to the server.
		press(alert(), DialogInterface.BUTTON_NEGATIVE);
		waitFor("the vote", () -> server.device(globalapp.deviceId).vote.equals("2"));
	}
}
