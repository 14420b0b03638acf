/*
 * Drives the lobby of a signed-in player against the stub server, stepping simulated time so the
 * lobby's periodic polls come due. The tests cover the tabs, the user-data refresh and its message
 * toast, and server alerts. They also cover game proposals, the exit confirmation that must stop
 * every poll, the menu screens, the promo box and a pending win post on resume. setUp signs the
 * player in first, and open builds the activity and lets its first requests finish before the test
 * inspects it.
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
import android.os.Looper;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TabHost;

import com.games.checkersfree.facebook.Facebook;
import com.games.checkersfree.stub.Game;
import com.games.checkersfree.stub.Player;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LobbyTest extends Driver {

	/**
	 * The signed-in stub player. Tests change its points or network on the server side to see
	 * whether the lobby picks up the change.
	 */
	private Player me;

	@Before
	public void setUp() {
		me = signIn();
	}


	/**
	 * Takes the activity through setup and then runs 300 ms of pending work, so the first server
	 * replies are handled before any assertion runs.
	 */
	private ActivityController<lobby> open() {
		ActivityController<lobby> c = Robolectric.buildActivity(lobby.class).setup();
		run(300);
		return c;
	}

	private static String started(lobby l) {
		Intent next = shadowOf(l).getNextStartedActivity();
		// An explicit intent yields the started class name, and an implicit one yields its action.
		// The result is null when nothing was started.
		return next == null ? null : next.getComponent() == null ? next.getAction() : next.getComponent().getClassName();
	}

	@Test
	public void showsItsTabsWithTablesSelectedAndTournamentOnlyWhenConfigured() {
		globalapp.show_tournament = 1;
		lobby l = open().get();
		TabHost tabs = (TabHost) l.findViewById(android.R.id.tabhost);
		// The tournament flag adds a sixth tab, and without it there are five. Index 4 is the
		// tables tab, which is the one shown first.
		assertEquals(6, tabs.getTabWidget().getTabCount());
		assertEquals(4, tabs.getCurrentTab());
		assertTrue(l.getLocalActivityManager().getCurrentActivity() instanceof lobby_tables);

		globalapp.show_tournament = 0;
		assertEquals(5, ((TabHost) open().get().findViewById(android.R.id.tabhost)).getTabWidget().getTabCount());
	}

	@Test
	public void userDataFollowsTheServerAndANewMessageToastsOnce() {
		me.points = 1234;
		server.sendPm(server.player(1), me, "hello");
		open();
		// The first user-data reply sets the points, and because one private message is unread, it
		// also shows the toast.
		waitFor("the user data", () -> globalapp.user_puntos.equals("1234"));
		assertEquals("You have a new private message", ShadowToast.getTextOfLatestToast());
		int toasts = ShadowToast.shownToastCount();
		me.points = 1240;
		// After 30 s the refresh brings the new points, but the same single unread message raises
		// no second toast.
		advance(30000);
		waitFor("the refresh", () -> globalapp.user_puntos.equals("1240"));
		assertEquals(toasts, ShadowToast.shownToastCount());
		assertEquals(1, globalapp.user_num_pm);
	}

	@Test
	public void changedServerAlertShowsOnceAndABlockingOneLeavesTheLobby() {
		lobby l = open().get();
		// The alert string holds a title, a message and a flag. With 0 the lobby stays open after
		// the button is pressed, and with 1 it finishes.
		server.alert = "Notice_Maintenance tonight_0";
		advance(60000);
		waitFor("the alert", () -> alert() != null && "Maintenance tonight".equals(message(alert())));
		AlertDialog first = alert();
		press(first, DialogInterface.BUTTON_NEUTRAL);
		// Another minute passes with the same alert text on the server and no dialog returns, so
		// an unchanged alert is shown only once.
		advance(60000);
		assertNull(alert());
		assertFalse(l.isFinishing());

		server.alert = "Closed_The server is closed_1";
		advance(60000);
		waitFor("the blocking alert", () -> alert() != null && "The server is closed".equals(message(alert())));
		press(alert(), DialogInterface.BUTTON_NEUTRAL);
		assertTrue(l.isFinishing());
	}

	@Test
	public void proposalsMadeWhileTheLobbyIsOpenShowAndAnAcceptedOneIsPlayed() {
		lobby l = open().get();
		advance(1000);
		// The proposal is made after the lobby has already run for a second, so a later poll
		// within the next 10 s has to find it.
		Game g = server.propose(server.player(2), me);
		advance(10000);
		waitFor("the proposal", () -> alert() != null);
		assertEquals("A player invites you to a game", message(alert()));
		press(alert(), DialogInterface.BUTTON_POSITIVE);
		// Accepting starts the game screen and places the proposal's id and the opponent's name in
		// globalapp.
		assertEquals(game.class.getName(), started(l));
		assertEquals(String.valueOf(g.id), globalapp.game_id);
		assertEquals("Bruno Silva", globalapp.player2_name);
		game screen = Robolectric.buildActivity(game.class).setup().get();
		advance(1000);
		waitFor("the game", () -> text(screen, R.id.textP2_name).equals("Bruno Silva"));
		assertEquals("playing", g.state);
		screen.quit();
		synchronized (server) {
			g.end(me, null);
		}

		// ShadowDialog.reset forgets the dialogs shown so far, so the next wait only succeeds on a
		// new one.
		ShadowDialog.reset();
		// g2 is a proposal between two other players. It must never be offered here, and the
		// rejection below must leave it in the "proposed" state.
		Game g2 = server.propose(server.player(3), server.addPlayer("Other", "One"));
		Game g3 = server.propose(server.player(3), me);
		advance(10000);
		waitFor("the proposal", () -> alert() != null);
		press(alert(), DialogInterface.BUTTON_NEGATIVE);
		advance(600);
		waitFor("the rejection", () -> g3.state.equals("rejected"));
		assertEquals("proposed", g2.state);
		ShadowDialog.reset();
		// A new proposal still shows after a rejection, so rejecting does not stop the proposal
		// polling.
		server.propose(server.player(4), me);
		advance(10000);
		waitFor("a later proposal", () -> alert() != null);
	}

	@Test
	public void backAsksBeforeLeavingAndExitStopsEveryPoll() {
		ActivityController<lobby> c = open();
		lobby l = c.get();
		back(l);
		Dialog d = dialog();
		// Continue only closes the confirmation, and the lobby stays open.
		click(button(d.getWindow().getDecorView(), "Continue"));
		assertFalse(d.isShowing());
		assertFalse(l.isFinishing());

		back(l);
		click(button(dialog().getWindow().getDecorView(), "Exit"));
		assertTrue(l.isFinishing());
		// After the exit and the destroy, a further 61 s must add no user-data request, and no
		// config check may have been made at all.
		c.pause().stop().destroy();
		run(300);
		int user = server.hits.get("php/get_user.php");
		advance(61000);
		assertEquals(user, (int) server.hits.get("php/get_user.php"));
		assertNull(server.hits.get("android_config_server.php"));
	}

	@Test
	public void aConfigReplyThatComesAfterTheExitStartsNoPollAgain() {
		lobby l = open().get();
		// the config check falls due and asks; the exit is chosen before its reply is read
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(60000));
		shadowOf(l).clickMenuItem(R.id.inimenu_exit);
		assertTrue(l.isFinishing());
		run(300);
		// A late config reply that restarted polling would produce a second config check within
		// these two minutes, so the count must stay at one.
		advance(121000);
		assertEquals(1, (int) server.hits.get("android_config_server.php"));
	}

	@Test
	public void menuItemsOpenTheirScreens() throws Exception {
		server.sendPm(server.player(1), me, "hello");
		lobby l = open().get();
		shadowOf(l).clickMenuItem(R.id.inimenu_pm);
		waitFor("the message list", () -> alert() != null);
		ListView list = alert().getListView();
		// The unread sender appears at position 1 of the list with a [New] mark.
		assertEquals("[New] Ana Lopez", list.getAdapter().getItem(1));
		alert().dismiss();

		shadowOf(l).clickMenuItem(R.id.inimenu_friends);
		assertEquals(lobby_friends_main.class.getName(), started(l));
		shadowOf(l).clickMenuItem(R.id.inimenu_info);
		assertEquals(notification_config.class.getName(), started(l));
		shadowOf(l).clickMenuItem(R.id.inimenu_share);
		// Share starts a chooser, and the ACTION_SEND intent with the invitation text is wrapped
		// inside it as EXTRA_INTENT.
		Intent chooser = shadowOf(l).getNextStartedActivity();
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("I am playing checkers online, come and play with me!", share.getStringExtra(Intent.EXTRA_TEXT));
		shadowOf(l).clickMenuItem(R.id.inimenu_help);
		assertEquals(lobby_help.class.getName(), started(l));

		// Language 1 makes the help page request lang=1, and the page the stub serves for that
		// value contains Spanish text.
		globalapp.user_lang = 1;
		lobby_help help = Robolectric.buildActivity(lobby_help.class).setup().get();
		String page = shadowOf((WebView) help.findViewById(R.id.wb)).getLastLoadedUrl();
		assertEquals(server.url + "php/android_help.php?lang=1", page);
		try (InputStream in = new URL(page).openStream()) {
			assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("Ayuda"));
		}

		shadowOf(l).clickMenuItem(R.id.inimenu_exit);
		assertTrue(l.isFinishing());
	}

	@Test
	public void promoBoxShowsOncePerRun() {
		// With the promo flag set, the box appears 2.5 s after the lobby opens and holds a web
		// view. A second lobby in the same run shows no box.
		globalapp.show_lobby_alertbox = 1;
		open();
		advance(2500);
		Dialog promo = dialog();
		assertFalse(find(promo.getWindow().getDecorView(), WebView.class).isEmpty());
		promo.dismiss();
		open();
		advance(2500);
		assertNull(dialog());
	}

	@Test
	public void scoredWinIsPostedOnReturnForSignedInPlayers() {
		// The player's network is read from the server. Once it reads facebook, a pending publish
		// is posted as one dialog when the lobby resumes, and the publish flag is cleared.
		me.red = "facebook";
		ActivityController<lobby> c = open();
		waitFor("the user data", () -> globalapp.user_red.equals("facebook"));
		globalapp.facebook_publish = true;
		globalapp.facebook_publish_description = "Won 12 to 3 against Ana";
		c.pause().resume();
		assertEquals(1, Facebook.dialogs.size());
		assertEquals("Won 12 to 3 against Ana", Facebook.dialogs.get(0).getString("description"));
		assertFalse(globalapp.facebook_publish);
	}
}
