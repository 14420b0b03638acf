package com.games.checkersfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;

import com.games.checkersfree.stub.Game;
import com.games.checkersfree.stub.Player;
import com.games.checkersfree.stub.Tables;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TablesTest extends Driver {

	private Player me;
	/**
	 * Set by open() or built directly; root() reads its decor view, so it must be set before any
	 * lookup.
	 */
	private lobby_tables tab;

	@Before
	public void setUp() {
		me = signIn();
	}


	private void open() {
		tab = Robolectric.buildActivity(lobby_tables.class).setup().get();
		waitFor("the tables", () -> has("Play with Robot"));
	}

	private View root() {
		return tab.getWindow().getDecorView();
	}

	private boolean has(String text) {
		for (Button b : find(root(), Button.class)) {
			// The label must match exactly, so a lookup for "Create table" does not also match
			// "Cancel my table".
			if (b.getText().toString().equals(text)) {
				return true;
			}
		}
		return false;
	}

	private void waitForGame(String rival) {
		waitFor("the game screen", () -> game.class.getName().equals(started(tab)));
		assertEquals(rival, globalapp.player2_name);
		// game_id is 1-based: game id 1 is server.games.get(0).
		Game g = server.games.get(Integer.parseInt(globalapp.game_id) - 1);
		assertEquals("playing", g.state);
		assertTrue(g.has(me));
	}

	@Test
	public void listsTheTablesAndRefreshesThem() {
		open();
		assertTrue(has("Play with Carla") && has("Play with Diego"));
		String names = "";
		for (android.widget.TextView t : find(root(), android.widget.TextView.class)) {
			names += t.getText() + "\n";
		}
		// One row's TextViews joined by newlines: the name, then the rank and points with
		// non-breaking spaces around the dash, then the level.
		assertTrue(names, names.contains("Carla D.\n# 3\u00a0-\u00a01400 p\nlevel Good"));
		// A table created on the server after the tab has opened shows only once the refresh delay
		// has passed.
		server.tables.create(server.player(5), "");
		advance(globalapp.delay_tables);
		waitFor("the new table", () -> has("Play with Elena"));
	}

	@Test
	public void createdTableShowsAsOwnAndCancelRemovesIt() {
		open();
		click(button(root(), "Create table"));
		waitFor("the own table", () -> has("Cancel my table"));
		// Create stays disabled while the player's own table exists, and is enabled again only
		// after the cancel and a refresh.
		assertFalse(button(root(), "Create table").isEnabled());
		click(button(root(), "Cancel my table"));
		waitFor("the cancel", () -> ShadowToast.getTextOfLatestToast().equals("Table cancelled"));
		advance(globalapp.delay_tables);
		waitFor("the list without it", () -> !has("Cancel my table"));
		assertTrue(button(root(), "Create table").isEnabled());
	}

	@Test
	public void playerAskingToJoinCanBeAcceptedRejectedOrLeftForANewTable() {
		open();
		click(button(root(), "Create table"));
		// Three join delays give the poll time to see the joiner; its message shows the joiner's
		// rank, points and connection level.
		advance(3 * globalapp.delay_join);
		waitFor("the join request", () -> alert() != null);
		assertEquals("Ana Lopez [ #1 | 1850 Points ] wants to play with you. Connection Good", message(alert()));
		// Negative rejects the joiner and cancels the table on the server; neutral below leaves a
		// new empty table (no joiner); positive accepts, and one more join delay leads to the
		// game.
		press(alert(), DialogInterface.BUTTON_NEGATIVE);
		waitFor("the cancel", () -> server.tables.tables.stream().noneMatch(t -> t.owner == me));
		advance(globalapp.delay_tables);
		waitFor("the list without it", () -> button(root(), "Create table").isEnabled());

		click(button(root(), "Create table"));
		advance(3 * globalapp.delay_join);
		waitFor("the join request", () -> alert() != null);
		press(alert(), DialogInterface.BUTTON_NEUTRAL);
		waitFor("the new table", () -> server.tables.tables.stream().anyMatch(t -> t.owner == me && t.joiner == null));

		advance(3 * globalapp.delay_join);
		waitFor("the join request", () -> alert() != null);
		press(alert(), DialogInterface.BUTTON_POSITIVE);
		advance(globalapp.delay_join);
		waitForGame("Ana Lopez");
	}

	@Test
	public void joiningAnotherPlayersTableStartsTheGameWhenItsCreatorAccepts() {
		open();
		click(button(root(), "Play with Carla"));
		waitForGame("Carla Diaz");
	}

	@Test
	public void joiningAnotherHumansTableBringsBothToTheSameGame() {
		Player olga = server.addPlayer("Olga", "Paz");
		// The human player's side is driven by hand through ask(): it creates the table, sees the
		// joiner through check=1, sends check=2, and finally gets a game reply naming the same
		// game id and the player's id.
		olga.human = true;
		String session = server.session(olga);
		ask(session, "php/create_table.php?check=0");
		open();
		click(button(root(), "Play with Olga"));
		waitFor("the join", () -> server.tables.tables.stream().anyMatch(t -> t.joiner == me));
		assertTrue(ask(session, "php/join.php?check=1").startsWith("ok|join|Nora Vidal|"));
		ask(session, "php/join.php?check=2");
		advance(globalapp.delay_join);
		waitForGame("Olga Paz");
		assertTrue(ask(session, "php/api.php").startsWith("ok|game|1|" + globalapp.game_id + "|" + me.id + "|"));
	}

	/** A request from another player's app, under his own session. */
	private String ask(String session, String path) {
		try {
			URLConnection c = new URL(server.url + path).openConnection();
			// The PHPSESSID cookie makes the server treat the request as coming from that
			// session's player.
			c.setRequestProperty("Cookie", "PHPSESSID=" + session);
			try (InputStream in = c.getInputStream()) {
				return new String(in.readAllBytes(), StandardCharsets.UTF_8);
			}
		} catch (IOException e) {
			// Wrapped as an unchecked exception so the tests and lambdas that call ask() need not
			// declare IOException.
			throw new UncheckedIOException(e);
		}
	}

	@Test
	public void passwordTableAsksForItsPasswordWhichOnlyTheServerChecks() {
		// The table list fetched with the player's own session never contains the password "1234",
		// so only the server can check it.
		assertFalse(ask(globalapp.session_id, "php/android_get_tables_v47.php").contains("1234"));
		open();
		click(button(root(), "Play with Diego"));
		// With the prompt left empty, the client shows a toast and makes no join attempt.
		press(alert(), DialogInterface.BUTTON_POSITIVE);
		assertEquals("Wrong password...", ShadowToast.getTextOfLatestToast());

		click(button(root(), "Play with Diego"));
		AlertDialog prompt = alert();
		find(prompt.getWindow().getDecorView(), EditText.class).get(0).setText("0000");
		press(prompt, DialogInterface.BUTTON_POSITIVE);
		// A wrong password is refused by the server, and no activity is started.
		waitFor("the refusal", () -> "Could not join the table".equals(ShadowToast.getTextOfLatestToast()));
		assertNull(started(tab));

		click(button(root(), "Play with Diego"));
		prompt = alert();
		find(prompt.getWindow().getDecorView(), EditText.class).get(0).setText("1234");
		press(prompt, DialogInterface.BUTTON_POSITIVE);
		waitForGame("Diego Ruiz");
	}

	@Test
	public void playingTheRobotOpensTheGame() {
		open();
		click(button(root(), "Play with Robot"));
		waitForGame("Robot Easy");
	}

	@Test
	public void passwordTableIsForPaidPlayersAndNeedsAPassword() {
		open();
		// Unpaid, the button shows the crearmesaclave promotional page instead of a password
		// prompt.
		click(button(root(), "Table with password"));
		WebView promo = find(alert().getWindow().getDecorView(), WebView.class).get(0);
		assertTrue(shadowOf(promo).getLastLoadedUrl().contains("funcionalidad=crearmesaclave"));
		alert().dismiss();

		pay();
		open();
		click(button(root(), "Table with password"));
		AlertDialog prompt = alert();
		// Paid, an empty password is rejected on the client with a toast; "abc" creates the table
		// and is stored with it on the server.
		press(prompt, DialogInterface.BUTTON_POSITIVE);
		assertEquals("Please enter a password", ShadowToast.getTextOfLatestToast());
		click(button(root(), "Table with password"));
		prompt = alert();
		find(prompt.getWindow().getDecorView(), EditText.class).get(0).setText("abc");
		press(prompt, DialogInterface.BUTTON_POSITIVE);
		waitFor("the own table", () -> has("Cancel my table"));
		Tables.Table own = server.tables.tables.stream().filter(t -> t.owner == me).findFirst().get();
		assertEquals("abc", own.password);
	}

	@Test
	public void freeGamesUsedUpShowTheBuyPage() {
		// The player wins server.freeGames games and the client limit is set to the same number,
		// so the tab shows the buy page instead of the tables; it is built directly because the
		// robot's button never appears.
		for (int i = 0; i < server.freeGames; i++) {
			server.startGame(me, server.player(6)).end(me, null);
		}
		globalapp.global_limite_partidos = server.freeGames;
		tab = Robolectric.buildActivity(lobby_tables.class).setup().get();
		waitFor("the buy page", () -> !find(root(), WebView.class).isEmpty());
		assertNotNull(button(root(), "Get the full version"));
		assertFalse(has("Create table"));
	}
}
