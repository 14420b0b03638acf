package com.games.checkersfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TableRow;
import android.widget.TextView;

import com.games.checkersfree.stub.Player;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class CommunityTest extends Driver {

	/**
	 * The signed-in player; signIn also fills the session id, uid and names in globalapp that the
	 * tabs send with their requests.
	 */
	private Player me;

	@Before
	public void setUp() {
		me = signIn();
	}

	/**
	 * Only rows that start with a picture count, so rows without one are not taken for players.
	 */
	private static List<TableRow> rows(Activity a) {
		return find(a.getWindow().getDecorView(), TableRow.class).stream()
				.filter(r -> r.getChildCount() > 0 && r.getChildAt(0) instanceof ImageView).collect(Collectors.toList());
	}

	/**
	 * Joins texts in layout order, so a single contains() can check a whole row's cells in
	 * sequence.
	 */
	private static String texts(View root) {
		return find(root, TextView.class).stream().map(t -> t.getText().toString()).collect(Collectors.joining("|"));
	}

	/**
	 * The alert is dismissed at the end, so a later alert() call cannot find this summary again.
	 */
	private static void opensSummaryOf(TableRow row, String name) {
		click(row.getChildAt(0));
		waitFor("the summary", () -> alert() != null && texts(alert().getWindow().getDecorView()).contains(name + " and you"));
		alert().dismiss();
	}

	@Test
	public void onlineTabListsPlayersMoreOnScrollAndOpensTheirSummary() {
		lobby_online tab = Robolectric.buildActivity(lobby_online.class).setup().get();
		// Rows come over the network, so the test waits for them; at least five arrive first, and
		// a second more of clock brings all eight.
		waitFor("the first rows", () -> rows(tab).size() >= 5);
		assertTrue(texts(tab.getWindow().getDecorView()).contains("Ana L.|1850|0|0"));
		advance(1000);
		waitFor("the rest", () -> rows(tab).size() == 8);
		assertTrue(texts(tab.getWindow().getDecorView()).contains("Nora V."));
		opensSummaryOf(rows(tab).get(1), "Bruno S.");
	}

	@Test
	public void onlineTabThatCannotReachTheServerAsksAgainAfterADelayWhileShown() throws Exception {
		String serverUrl = globalapp.url;
		// From here every connection is accepted and closed at once, so each request fails and
		// taken counts it.
		AtomicInteger taken = dropEveryRequest();
		ActivityController<lobby_online> c = Robolectric.buildActivity(lobby_online.class).setup();
		// Lets the first request go out; assertNoRetryAtOnce then checks that none follows while
		// the clock stands still.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertNoRetryAtOnce(taken);
		// Once stopped, two seconds of clock must bring no new connection, because the retry runs
		// only while the tab is shown.
		c.pause().stop();
		int asked = taken.get();
		advance(2000);
		assertEquals("no request once the tab has gone", asked, taken.get());

		globalapp.url = serverUrl;
		c.restart().resume();
		advance(1000);
		waitFor("the players", () -> rows(c.get()).size() == 8);
	}

	@Test
	public void onlineTabLeftBeforeAllRowsWereShownShowsTheRestOnItsReturn() {
		ActivityController<lobby_online> c = Robolectric.buildActivity(lobby_online.class).setup();
		waitFor("the first rows", () -> rows(c.get()).size() >= 5);
		// Leaving after the first five rows: the rest must not be added while stopped, yet must
		// come after restart and resume.
		c.pause().stop();
		assertEquals(5, rows(c.get()).size());
		c.restart().resume();
		advance(1000);
		waitFor("the rest", () -> rows(c.get()).size() == 8);
	}

	/** Scrolls to the bottom, where more rows load, and lets them come. */
	private static void scrollDown(Activity a) {
		// 100000 is only an offset past any content height; ScrollView clamps it to the bottom.
		find(a.getWindow().getDecorView(), ScrollView.class).get(0).scrollTo(0, 100000);
		advance(1000);
	}

	@Test
	public void eachRankingListsEveryPlayerAndOnlyTheLastOneTappedIsShown() {
		// A finished game gives the signed-in player the daily entry checked later as "Nora
		// V.|10".
		server.startGame(me, server.player(6)).end(me, null);
		// Every ranking but the general one needs the paid state that pay sets.
		pay();
		lobby_ranking tab = Robolectric.buildActivity(lobby_ranking.class).setup().get();
		View root = tab.getWindow().getDecorView();
		waitFor("the general ranking", () -> rows(tab).size() >= 5);
		scrollDown(tab);
		waitFor("every player", () -> rows(tab).size() == server.players.size());
		// Each ranking, once tapped, replaces the list and again pages up to every player the
		// server knows.
		for (String ranking : new String[] {"Daily", "Weekly", "Tournaments"}) {
			click(button(root, ranking));
			waitFor("the first rows", () -> rows(tab).size() >= 5);
			scrollDown(tab);
			waitFor("every player", () -> rows(tab).size() == server.players.size());
		}

		// Daily is tapped and Tournaments before the daily ranking comes
		button(root, "Daily").performClick();
		button(root, "Tournaments").performClick();
		waitFor("the first rows", () -> rows(tab).size() >= 5);
		scrollDown(tab);
		// Half a second more lets a late daily reply arrive: no player may then appear twice, and
		// the daily line must not be shown.
		run(500);
		assertEquals(server.players.size(), rows(tab).size());
		assertFalse(texts(root).contains("Nora V.|10"));
	}

	@Test
	public void rankingTabShowsTheGeneralRankingAndTheOthersOnlyWhenPaid() {
		// Unpaid, Daily opens a promotion alert whose WebView URL names the daily ranking instead
		// of loading it.
		server.startGame(me, server.player(6)).end(me, null);
		lobby_ranking tab = Robolectric.buildActivity(lobby_ranking.class).setup().get();
		waitFor("the general ranking", () -> rows(tab).size() >= 5);
		assertTrue(texts(tab.getWindow().getDecorView()).contains("1|Ana L.|1850|0|0"));
		click(button(tab.getWindow().getDecorView(), "Daily"));
		WebView promo = find(alert().getWindow().getDecorView(), WebView.class).get(0);
		assertTrue(shadowOf(promo).getLastLoadedUrl().contains("funcionalidad=rankingdiario"));
		alert().dismiss();
		// Rows stay tappable for an unpaid player.
		opensSummaryOf(rows(tab).get(0), "Ana L.");

		pay();
		// A fresh activity built after pay reads globalapp.paid, so Daily now loads its list.
		lobby_ranking paid = Robolectric.buildActivity(lobby_ranking.class).setup().get();
		waitFor("the general ranking", () -> rows(paid).size() >= 5);
		click(button(paid.getWindow().getDecorView(), "Daily"));
		waitFor("the daily ranking", () -> texts(paid.getWindow().getDecorView()).contains("1|Nora V.|10"));
		click(button(paid.getWindow().getDecorView(), "Tournaments"));
		// The tournament list must replace the daily one, so the daily line is gone.
		waitFor("the tournament ranking", () -> rows(paid).size() >= 5 && !texts(paid.getWindow().getDecorView()).contains("Nora V.|10"));
	}

	@Test
	public void chatTabLeftAndShownAgainGetsNewMessages() {
		ActivityController<lobby_chat> c = Robolectric.buildActivity(lobby_chat.class).setup();
		waitFor("the messages", () -> texts(c.get().getWindow().getDecorView()).contains("Anyone up for a game?"));
		c.pause().stop();
		c.restart().resume();
		// Added under the server's lock after the tab has come back; the clock then jumps past the
		// chat poll delay, so only the resumed polling can show it.
		synchronized (server) {
			server.community.chat.add(new Object[] {server.player(2), "Who plays next?"});
		}
		advance(globalapp.delay_chat + 500);
		waitFor("the new message", () -> texts(c.get().getWindow().getDecorView()).contains("Who plays next?"));
	}

	@Test
	public void chatTabShowsMessagesSendsTypedOnesAndCountsPrivateMessages() {
		// Set before the tab opens, so the counter shows 2.
		globalapp.user_num_pm = 2;
		lobby_chat tab = Robolectric.buildActivity(lobby_chat.class).setup().get();
		waitFor("the messages", () -> texts(tab.getWindow().getDecorView()).contains("Anyone up for a game?"));
		assertEquals("2", text(tab, R.id.textNumPM));
		int before = server.community.chat.size();
		// With an empty field, sending must post nothing.
		click(tab.findViewById(R.id.buttonEnviar));
		assertEquals(before, server.community.chat.size());

		((TextView) tab.findViewById(R.id.editMensaje)).setText("hi all");
		click(tab.findViewById(R.id.buttonEnviar));
		waitFor("the sent message", () -> server.community.chat.size() == before + 1);
		// The own message is shown only once the next chat poll brings it back from the server.
		advance(globalapp.delay_chat);
		waitFor("the own message", () -> texts(tab.getWindow().getDecorView()).contains("hi all"));
		TextView own = find(tab.getWindow().getDecorView(), TextView.class).stream()
				.filter(t -> t.getText().toString().equals("hi all")).findFirst().get();
		// The player's own message sits in the green balloon.
		assertEquals(R.drawable.globo_green, shadowOf(own.getBackground()).getCreatedFromResId());

		// The PM button opens a list of messages that must not be empty.
		click(tab.findViewById(R.id.buttonPM));
		waitFor("the message list", () -> alert() != null);
		assertFalse(alert().getListView().getAdapter().isEmpty());
	}
}
