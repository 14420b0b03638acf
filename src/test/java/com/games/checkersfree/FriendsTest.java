package com.games.checkersfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabHost;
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
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FriendsTest extends Driver {

	private Player me;
	/**
	 * Shown on screen as "Ana Lopez".
	 */
	private Player ana;

	@Before
	public void setUp() {
		me = signIn();
		ana = server.player(1);
	}

	private static String texts(Activity a) {
		return find(a.getWindow().getDecorView(), TextView.class).stream().map(t -> t.getText().toString()).collect(Collectors.joining("|"));
	}

	/** The pictures that open a summary, in the list's order. */
	private static List<ImageView> pictures(Activity a) {
		// Only clickable images are kept, so an index here counts summary pictures rather than
		// every image on screen.
		return find(a.getWindow().getDecorView(), ImageView.class).stream().filter(View::isClickable).collect(Collectors.toList());
	}

	/**
	 * The alert is left open so the caller can press its buttons.
	 */
	private static void opensSummary(ImageView picture, String title) {
		click(picture);
		waitFor("the summary", () -> alert() != null
				&& find(alert().getWindow().getDecorView(), TextView.class).stream().anyMatch(t -> t.getText().toString().equals(title)));
	}

	@Test
	public void friendsScreensOpenWithTheFourTabsFriendsFirst() {
		lobby_friends_main screen = Robolectric.buildActivity(lobby_friends_main.class).setup().get();
		TabHost tabs = (TabHost) screen.findViewById(android.R.id.tabhost);
		assertEquals(4, tabs.getTabWidget().getTabCount());
		// The friends list must be the tab host's first activity, and the labels must come in this
		// order.
		assertTrue(screen.getLocalActivityManager().getCurrentActivity() instanceof lobby_friends);
		String labels = find(tabs.getTabWidget(), TextView.class).stream().map(t -> t.getText().toString()).collect(Collectors.joining(","));
		assertEquals("Friends,Activity,Followers,Popular", labels);
	}

	@Test
	public void friendsListShowsStateGamesAndFollowBackAndRemovingOneUpdatesIt() {
		Player olga = server.addPlayer("Olga", "Paz");
		olga.human = true;
		// A human player last seen two hours ago, shown as "[offline for 2h]".
		olga.lastSeen = System.currentTimeMillis() - 2 * 3600000L;
		me.friends.add(ana);
		me.friends.add(olga);
		// Ana following back gives "Followers: 1" and the follow-back mark; the game she won gives
		// "Games together: 1".
		ana.friends.add(me);
		server.startGame(me, ana).end(ana, null);
		ActivityController<lobby_friends> c = Robolectric.buildActivity(lobby_friends.class).setup();
		advance(100);
		waitFor("the friends", () -> texts(c.get()).contains("Olga Paz"));
		assertTrue(texts(c.get()), texts(c.get()).contains("Followers: 1|Ana Lopez [online] Games together: 1|Olga Paz [offline for 2h]"));
		assertEquals("a picture each and the follow-back mark", 3, find(c.get().getWindow().getDecorView(), ImageView.class).size());

		opensSummary(pictures(c.get()).get(0), "Ana Lopez and you");
		// The removal must reach the server; pausing and resuming then reloads the list without
		// Ana.
		click(button(alert().getWindow().getDecorView(), "Remove from my friends list"));
		waitFor("the removal", () -> !me.friends.contains(ana));
		alert().dismiss();
		c.pause().resume();
		advance(100);
		waitFor("the list", () -> texts(c.get()).contains("Olga Paz") && !texts(c.get()).contains("Ana Lopez"));
	}

	@Test
	public void friendsListsThatCannotBeHadAreAskedForAgainAfterADelay() throws Exception {
		AtomicInteger taken = dropEveryRequest();
		// A failed friends-list request must not be retried while the clock stands still.
		Robolectric.buildActivity(lobby_friends.class).setup();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertNoRetryAtOnce(taken);

		Robolectric.buildActivity(lobby_friends_activity.class).setup();
		// taken is already above zero from the first tab, so assertNoRetryAtOnce no longer waits;
		// 700 ms of clock lets the activity tab's first request go out before counting.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
		assertNoRetryAtOnce(taken);
	}

	@Test
	public void activityPageAskedForBeforeTheTabWasLeftIsDroppedAndTheListIsShownOnce() {
		me.friends.add(ana);
		// Three wins give three entries for Ana.
		for (int i = 0; i < 3; i++) {
			server.startGame(ana, server.player(2)).end(ana, null);
		}
		ActivityController<lobby_friends_activity> c = Robolectric.buildActivity(lobby_friends_activity.class).setup();
		synchronized (server) {
			// the server holds its answers: the first page is asked for, the tab is left and
			// shown again, and it asks again
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
			// Leaving and showing the tab again sends a second request for the first page while
			// the first is still unanswered.
			c.pause().resume();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
		}
		waitFor("the list", () -> texts(c.get()).contains("Won 12"));
		run(500);
		// With limit -1, split keeps trailing empty parts, so parts minus one is the count: one
		// header and three entries. The reply to the request made before leaving must therefore be
		// dropped.
		assertEquals(1, texts(c.get()).split("Activity of your friends", -1).length - 1);
		assertEquals(3, texts(c.get()).split("Won 12\\|0 against", -1).length - 1);
	}

	@Test
	public void activityShowsTheFriendsGamesPageByPage() {
		me.friends.add(ana);
		// Twelve games, shown in pages: after scrolling to the bottom, the entries must reach
		// twelve.
		for (int i = 0; i < 12; i++) {
			server.startGame(ana, server.player(2)).end(ana, null);
		}
		lobby_friends_activity tab = Robolectric.buildActivity(lobby_friends_activity.class).setup().get();
		advance(800);
		waitFor("the first page", () -> texts(tab).contains("Won 12|0 against"));
		find(tab.getWindow().getDecorView(), android.widget.ScrollView.class).get(0).scrollTo(0, 100000);
		advance(2000);
		waitFor("the next page", () -> texts(tab).split("Won 12\\|0 against", -1).length - 1 == 12);
		opensSummary(pictures(tab).get(1), "Bruno Silva and you");
	}

	@Test
	public void followersAreCountedAndAddedBackInOneTap() {
		// With no followers the tab shows a toast; the last line checks that this first screen was
		// not closed.
		lobby_friends_back empty = Robolectric.buildActivity(lobby_friends_back.class).setup().get();
		advance(100);
		waitFor("the message", () -> "Nobody follows you yet".equals(ShadowToast.getTextOfLatestToast()));

		// One follower fills the list, and her summary lets the player add her back on the server.
		ana.friends.add(me);
		lobby_friends_back tab = Robolectric.buildActivity(lobby_friends_back.class).setup().get();
		advance(100);
		waitFor("the followers", () -> texts(tab).contains("Players who follow you: 1|Ana Lopez"));
		opensSummary(pictures(tab).get(0), "Ana Lopez and you");
		click(button(alert().getWindow().getDecorView(), "Add to my friends list"));
		waitFor("the friend", () -> me.friends.contains(ana));
		assertFalse(empty.isFinishing());
	}

	@Test
	public void popularListsTheMostAddedPlayers() {
		lobby_friends_pop tab = Robolectric.buildActivity(lobby_friends_pop.class).setup().get();
		advance(100);
		waitFor("the list", () -> texts(tab).contains("1 -|Ana Lopez|- 2 followers|2 -|Bruno Silva|- 1 followers"));
		opensSummary(pictures(tab).get(0), "Ana Lopez and you");
	}
}
