package com.games.checkersfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import com.games.checkersfree.facebook.Facebook;
import com.games.checkersfree.stub.Game;
import com.games.checkersfree.stub.Player;

import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TournamentTest extends Driver {

	private Player me;
	private lobby_torneo tab;

	@Before
	public void setUp() {
		me = signIn();
		Robolectric.buildActivity(login.class).setup();
	}

	private void open() {
		tab = Robolectric.buildActivity(lobby_torneo.class).setup().get();
		advance(5000);
		waitFor("the tournament", () -> !find(root(), TextView.class).isEmpty());
	}

	private View root() {
		return tab.getWindow().getDecorView();
	}

	/** How many times the app asked whether a rival has come. */
	private int checks() {
		// The log is read while holding the server's lock, the same lock the tests take when
		// changing server state during a game.
		synchronized (server) {
			return (int) server.log.stream().filter(u -> u.contains("join.php?check=1")).count();
		}
	}

	private String texts() {
		return find(root(), TextView.class).stream().map(t -> t.getText().toString()).collect(Collectors.joining("|"));
	}

	@Test
	public void showsTheStageAndDisablesEntryWithoutThePoints() {
		open();
		// Entry costs 50 points and winning round 1 pays 20, as the stage text shows.
		assertTrue(texts(), texts().contains("Enter the tournament|Entry costs 50 points. Winning round 1 gives 20 Points.|Round 1 (-50 Points)"));
		assertTrue(button(root(), "Enter the tournament").isEnabled());

		// With 30 points, below the 50 needed, entry is disabled and the shortfall is explained.
		me.points = 30;
		open();
		assertFalse(button(root(), "Enter the tournament").isEnabled());
		assertTrue(texts().contains("You need 50 points to enter. Your points: 30"));
	}

	@Test
	public void enteringWaitsWithTheLobbysNoticeUntilARivalIsFoundCancelRestoresAndAWonRoundGoesOn() {
		globalapp.show_tournament = 1;
		// tab_select 5 opens the lobby on the tournament tab, which is then taken from the lobby's
		// local activity manager.
		ActivityController<lobby> c = Robolectric.buildActivity(lobby.class, new Intent().putExtra("tab_select", 5)).setup();
		lobby l = c.get();
		advance(5000);
		tab = (lobby_torneo) l.getLocalActivityManager().getCurrentActivity();
		waitFor("the tournament", () -> !find(root(), Button.class).isEmpty());
		click(button(root(), "Enter the tournament"));
		assertTrue(button(root(), "Looking for a rival...").isEnabled());
		assertTrue(texts().contains("Waiting for a rival for your round"));
		click(button(root(), "Looking for a rival..."));
		// The count is taken right after the cancel; ten seconds later it is unchanged, so polling
		// for a rival has stopped.
		int asked = checks();
		assertTrue(texts().contains("Enter the tournament|Entry costs 50"));
		waitFor("the cancel", () -> server.tables.tables.stream().noneMatch(t -> t.owner == me));
		advance(10000);
		assertEquals("no wait goes on after the cancel", asked, checks());

		// every seeded player is busy at a table until Ana leaves hers
		for (int id : new int[] {1, 2, 5, 6}) {
			// Four seeded players are each put at a table, so no rival is free; the notice toast
			// appears during the 20-second wait, and removing player 1's table frees a rival.
			server.tables.create(server.player(id), "");
		}
		click(button(root(), "Enter the tournament"));
		waitFor("the wait", () -> globalapp.torneo_esperando);
		advance(20000);
		assertTrue(ShadowToast.showedToast("Looking for a rival (Tournaments)"));
		synchronized (server) {
			server.tables.tables.removeIf(t -> t.owner == server.player(1));
		}
		advance(5000);
		waitFor("the game", () -> game.class.getName().equals(started(tab)));
		Game g = server.games.get(Integer.parseInt(globalapp.game_id) - 1);
		assertTrue(g.tournament && g.has(me));
		// The 50-point entry fee takes the player from 1000 to 950 points.
		assertEquals(950, me.points);

		// the round is won and the game screen closes: the free tournament goes on to round 2
		c.pause().stop();
		synchronized (server) {
			g.end(me, null);
		}
		c.restart().resume();
		advance(5000);
		waitFor("round 2", () -> texts().contains("Play round 2"));
		click(button(root(), "Play round 2"));
		advance(5000);
		waitFor("the round 2 game", () -> game.class.getName().equals(started(tab)));
		assertTrue(server.games.get(Integer.parseInt(globalapp.game_id) - 1) != g);
	}

	@Test
	public void aSessionThatExpiresWhileWaitingAsksToLogInAgain() {
		open();
		click(button(root(), "Enter the tournament"));
		advance(globalapp.delay_join);
		waitFor("the first check", () -> checks() == 1);
		// The changed session makes the next poll get the server's login notice, and its neutral
		// button starts login.
		globalapp.session_id = "expired";
		advance(globalapp.delay_join);
		waitFor("the notice", () -> alert() != null);
		assertEquals(server.text(0, 76), message(alert()));
		press(alert(), DialogInterface.BUTTON_NEUTRAL);
		assertEquals(login.class.getName(), started(tab));
	}

	@Test
	public void aWonRoundMovesTheStageOnAndTheChampionIsPaid() {
		Game round = server.startGame(me, server.player(2));
		// A won tournament game moves the player to round 2 with 20 points; stage 5 makes the
		// player champion, paid 320 points once, and returns to the lobby.
		round.tournament = true;
		round.end(me, null);
		open();
		assertTrue(texts(), texts().contains("Play round 2|You passed round 1 and won 20 points. The next round gives 40"));

		me.tournamentStage = 5;
		int before = me.points;
		open();
		assertTrue(texts().contains("Tournament closed|You are the champion! You won 320 points"));
		waitFor("the payout", () -> lobby.class.getName().equals(started(tab)));
		assertEquals(before + 320, me.points);
		assertEquals(1, me.tournamentsWon);
	}

	@Test
	public void closingAsksThenEndsTheTournament() {
		// Closing at stage 2 resets the stage to 0 and leaves 1040 points; the lobby is restarted
		// on tab 5, and reopening the tab then shows the torneos page.
		me.tournamentStage = 2;
		open();
		click(button(root(), "Close the tournament"));
		assertEquals("Close the tournament and keep the points you won?", message(alert()));
		press(alert(), DialogInterface.BUTTON_POSITIVE);
		waitFor("the lobby", () -> shadowOf(tab).peekNextStartedActivity() != null);
		assertEquals(0, me.tournamentStage);
		assertEquals(1040, me.points);
		Intent next = shadowOf(tab).getNextStartedActivity();
		assertEquals(5, next.getIntExtra("tab_select", 0));
		open();
		assertTrue(shadowOf(find(root(), WebView.class).get(0)).getLastLoadedUrl().contains("funcionalidad=torneos"));
	}

	@Test
	public void publishPostsTheStage() {
		// At stage 1, publishing uses the winner image hosted on the server.
		me.tournamentStage = 1;
		open();
		click(button(root(), "Publish"));
		assertEquals(server.url + "images/ganador.jpg", Facebook.dialogs.get(0).getString("picture"));
	}

	@Test
	public void pastTheFreeTournamentsTheTabShowsTheBuyPage() {
		// Tournaments played equals the client limit, so the tab shows the buy page.
		me.tournamentsPlayed = 1;
		globalapp.global_limite_torneos = 1;
		open();
		WebView page = find(root(), WebView.class).get(0);
		assertTrue(shadowOf(page).getLastLoadedUrl().contains("funcionalidad=torneos"));
		assertTrue(button(root(), "Get the full version").isEnabled());
	}
}
