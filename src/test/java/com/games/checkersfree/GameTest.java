package com.games.checkersfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;

import com.games.checkersfree.stub.Game;
import com.games.checkersfree.stub.Games;
import com.games.checkersfree.stub.Player;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class GameTest extends Driver {

	/**
	 * The R.id values of imageF0 to imageF63, looked up once by reflection so that square(i) gives
	 * the view for board index i.
	 */
	private static final int[] SQUARES = new int[64];
	static {
		for (int i = 0; i < 64; i++) {
			try {
				SQUARES[i] = R.id.class.getField("imageF" + i).getInt(null);
			} catch (ReflectiveOperationException e) {
				// A missing id fails the whole class when it loads.
				throw new AssertionError(e);
			}
		}
	}

	private Player me;
	/**
	 * The server's game; tests edit it, and the screen sees the edits on its next poll.
	 */
	private Game g;
	private ActivityController<game> controller;
	private game screen;

	@Before
	public void setUp() {
		me = signIn();
		g = server.startGame(me, server.tables.robot);
		// The screen reads its rival and game from these globals, so they must be set before
		// open().
		globalapp.player2_id = String.valueOf(g.p[1].id);
		globalapp.player2_name = g.p[1].name();
		globalapp.game_id = String.valueOf(g.id);
	}

	private void open() {
		controller = Robolectric.buildActivity(game.class).setup();
		screen = controller.get();
		advance(1000);
		// The first frame is recognised by the player's own name in the first player's slot.
		waitFor("the first frame", () -> text(screen, R.id.textP1_name).equals("Nora Vidal"));
	}

	private ImageView square(int i) {
		return (ImageView) screen.findViewById(SQUARES[i]);
	}

	private static int res(Drawable d) {
		// A missing drawable counts as 0, the same id that setBackgroundResource(0) leaves.
		return d == null ? 0 : shadowOf(d).getCreatedFromResId();
	}

	/** Waits for the next frame that the game polls for. */
	private void nextFrame() {
		// Moves the clock by the poll delay so that a frame is asked for, then lets the reply
		// arrive.
		advance(globalapp.delay_game);
	}

	/**
	 * The back key: the platform follows it to its release only when the screen takes its press,
	 * and the system then has the screen finish.
	 */
	private void pressBack() {
		// dispatchKeyEvent returns whether the screen handled the key press.
		assertTrue("the screen took the back key", screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		back(screen);
	}

	private void rivalMoves() {
		// Plays the rival's first legal move under the server's lock, as the other edits from the
		// test thread do.
		synchronized (server) {
			int[] m = g.moves(1).get(0);
			g.play(m[0], m[1]);
		}
	}

	/**
	 * Takes square and value pairs: setBoard(41, 1, 34, 2) leaves a white man on 41 and a black
	 * man on 34, with every other square empty. stamp is raised with every direct board edit in
	 * these tests.
	 */
	private void setBoard(int... whiteThenBlack) {
		Arrays.fill(g.board, 0);
		for (int i = 0; i < whiteThenBlack.length; i += 2) {
			g.board[whiteThenBlack[i]] = whiteThenBlack[i + 1];
		}
		g.stamp++;
	}

	@Test
	public void firstFrameShowsPlayersBoardAndTurnAndFramesFollow() {
		open();
		// Starting position: the player has white (f1) on the bottom rows, for example square 40,
		// and the robot's black men are on top, for example 17. Square 32 is empty, and white
		// moves first, so the turn picture is turno_1.
		assertEquals("Robot Easy", text(screen, R.id.textP2_name));
		assertEquals("0", text(screen, R.id.textP1_points));
		assertEquals(R.drawable.turno_1, res(((ImageView) screen.findViewById(R.id.imageTurno)).getDrawable()));
		assertEquals(R.drawable.f1, res(((ImageView) screen.findViewById(R.id.imageP1F)).getDrawable()));
		assertEquals(R.drawable.f1, res(square(40).getDrawable()));
		assertEquals(R.drawable.f2, res(square(17).getDrawable()));
		assertEquals(R.drawable.f0, res(square(32).getDrawable()));

		// A black man moves by hand from 17 to 26; the changed board string makes the next frame
		// redraw the board.
		g.board[17] = 0;
		g.board[26] = 2;
		g.stamp++;
		nextFrame();
		waitFor("the new board", () -> res(square(26).getDrawable()) == R.drawable.f2);
		assertEquals(R.drawable.f0, res(square(17).getDrawable()));
	}

	@Test
	public void tappingAPieceShowsItsTargetsAndTappingOneMovesAndTheRivalAnswers() {
		open();
		// An offer on the player's turn is sent; the robot refuses it on a later poll, clearing
		// drawOffer[0].
		shadowOf(screen).clickMenuItem(R.id.gamemenu_draw);
		assertEquals("Sent", ShadowToast.getTextOfLatestToast());
		waitFor("the offer", () -> g.drawOffer[0]);
		nextFrame();
		waitFor("the robot's refusal", () -> !g.drawOffer[0]);
		// Square 56 is in the back row and blocked at the start, so tapping it lights nothing.
		click(square(56));
		assertEquals(0, res(square(47).getBackground()) + res(square(49).getBackground()));
		// Tapping 40 lights 33, its free diagonal, in green; 31 is not a target of 40 and stays
		// plain.
		click(square(40));
		assertEquals(R.drawable.green, res(square(33).getBackground()));
		assertEquals(0, res(square(31).getBackground()));
		click(square(33));
		waitFor("the move", () -> res(square(33).getDrawable()) == R.drawable.f1);
		assertEquals(R.drawable.f0, res(square(40).getDrawable()));
		assertEquals(1, g.board[33]);
		// The robot answers on a later poll, so the turn first changes to turno_2 with the board
		// still as the player left it.
		waitFor("the robot's turn, its answer on a later poll", () -> res(((ImageView) screen.findViewById(R.id.imageTurno)).getDrawable()) == R.drawable.turno_2);
		nextFrame();
		waitFor("the answer on screen", () -> res(square(24).getDrawable()) == R.drawable.f2);
		assertEquals(R.drawable.turno_1, res(((ImageView) screen.findViewById(R.id.imageTurno)).getDrawable()));
		// With the turn back, another offer is sent.
		shadowOf(screen).clickMenuItem(R.id.gamemenu_draw);
		assertEquals("Sent", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void captureRemovesThePieceAndTheFarRowCrowns() {
		// White men on 41 and 10, black men on 34 and 23: 41 jumps 34 and lands on 27, and 10
		// reaches the top row at 1 and is crowned (f3). The black man on 23 keeps the game going
		// after the capture.
		setBoard(41, 1, 10, 1, 34, 2, 23, 2);
		open();
		click(square(41));
		click(square(27));
		waitFor("the capture", () -> res(square(34).getDrawable()) == R.drawable.f0);
		assertEquals(R.drawable.f1, res(square(27).getDrawable()));
		assertEquals("1", text(screen, R.id.textP1_points));
		run(900);
		click(square(10));
		click(square(1));
		waitFor("the crowning", () -> res(square(1).getDrawable()) == R.drawable.f3);
	}

	@Test
	public void drawOffersGoBothWays() {
		Player rival = server.addPlayer("Olga", "Paz");
		rival.human = true;
		g.end(null, null);
		// A human rival does not play by itself, so the test moves and answers for it.
		g = server.startGame(me, rival);
		open();
		click(square(40));
		click(square(33));
		waitFor("the move on screen", () -> res(((ImageView) screen.findViewById(R.id.imageTurno)).getDrawable()) == R.drawable.turno_2);
		nextFrame();
		shadowOf(screen).clickMenuItem(R.id.gamemenu_draw);
		// On the rival's turn the offer is refused on screen and never reaches the server.
		assertEquals("You can offer a draw only on your turn", ShadowToast.getTextOfLatestToast());
		assertFalse(g.drawOffer[0]);

		rivalMoves();
		nextFrame();
		shadowOf(screen).clickMenuItem(R.id.gamemenu_draw);
		waitFor("the offer", () -> g.drawOffer[0]);
		assertEquals("Sent", ShadowToast.getTextOfLatestToast());
		synchronized (server) {
			// The rival's side refuses the player's offer; the next poll shows the refusal as a
			// toast.
			Games.offerDraw(g, 1, false);
		}
		nextFrame();
		waitFor("the refusal", () -> "The draw was not accepted".equals(ShadowToast.getTextOfLatestToast()));

		run(900);
		click(square(33));
		click(square(26));
		waitFor("the move on screen", () -> res(((ImageView) screen.findViewById(R.id.imageTurno)).getDrawable()) == R.drawable.turno_2);
		rivalMoves();
		synchronized (server) {
			// This time the rival offers and the player accepts. The Yes label is padded with
			// spaces, and button() matches the whole text exactly.
			Games.offerDraw(g, 1, true);
		}
		nextFrame();
		waitFor("the draw dialog", () -> dialog() != null);
		click(button(dialog().getWindow().getDecorView(), "          Yes          "));
		waitFor("the result", () -> alert() != null);
		assertEquals("Draw", message(alert()));
		// g.draw confirms that the acceptance reached the server.
		assertTrue(g.draw);
	}

	@Test
	public void chatMessagesGoToTheRivalAndComeBackAsToasts() {
		open();
		click(screen.findViewById(R.id.buttonMessage));
		AlertDialog chat = alert();
		find(chat.getWindow().getDecorView(), EditText.class).get(0).setText("good luck");
		press(chat, DialogInterface.BUTTON_POSITIVE);
		// The typed text must reach the game's chat list at index 1; reopening the dialog shows it
		// prefixed "Me: ".
		waitFor("the message", () -> g.chat.get(1).contains("good luck"));
		run(300);
		click(screen.findViewById(R.id.buttonMessage));
		assertTrue(find(alert().getWindow().getDecorView(), android.widget.TextView.class).stream()
				.anyMatch(t -> t.getText().toString().startsWith("Me: good luck")));
		alert().dismiss();

		// A line added to list 0 comes back on the chat poll as a toast with the robot's name, and
		// the message button turns green.
		g.chat.get(0).add("thanks");
		advance(globalapp.delay_chat);
		waitFor("the toast", () -> "Robot Easy says: thanks".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(R.drawable.button_green_2, res(screen.findViewById(R.id.buttonMessage).getBackground()));
	}

	@Test
	public void soundTurnedOffBeforeTheGameStaysOffAndItsButtonToggles() {
		// Set before opening: the screen must keep the stored off state.
		globalapp.sound_state = "off";
		open();
		View sound = screen.findViewById(R.id.buttonSound);
		assertEquals("off", globalapp.sound_state);
		assertEquals(R.drawable.sound_off, res(((ImageView) sound).getDrawable()));
		click(sound);
		assertEquals("on", globalapp.sound_state);
		assertEquals(R.drawable.sound_on, res(((ImageView) sound).getDrawable()));
		click(sound);
		assertEquals("off", globalapp.sound_state);
		assertEquals(R.drawable.sound_off, res(((ImageView) sound).getDrawable()));
	}

	@Test
	public void eachSoundIsReleasedOnceItHasPlayed() {
		List<ShadowMediaPlayer> players = Collections.synchronizedList(new ArrayList<>());
		// Every sound gets a 200 ms length, and each player created is recorded; the synchronized
		// list and block guard the reads against players added elsewhere.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(200, 0));
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		open();
		click(square(40));
		click(square(33));
		waitFor("the move's sound", () -> !players.isEmpty());
		// After a second of clock, each player must be in END, the state a released MediaPlayer is
		// in.
		advance(1000);
		synchronized (players) {
			for (ShadowMediaPlayer p : players) {
				assertEquals(ShadowMediaPlayer.State.END, p.getState());
			}
		}
	}

	@Test
	public void tappingAPlayersPictureOpensHisSummary() {
		open();
		// imageP2 is the rival's picture; tapping it opens the same summary alert as in the lobby.
		click(screen.findViewById(R.id.imageP2));
		waitFor("the summary", () -> alert() != null);
		assertTrue(find(alert().getWindow().getDecorView(), android.widget.TextView.class).stream()
				.anyMatch(t -> t.getText().toString().equals("Robot Easy and you")));
	}

	@Test
	public void leavingFromTheMenuOrTheBackDialogAbandons() {
		open();
		// Exit from the menu abandons at once, and the server records the player in abandonedBy.
		shadowOf(screen).clickMenuItem(R.id.gamemenu_exit);
		advance(200);
		waitFor("the abandon", () -> screen.isFinishing());
		assertEquals(me, g.abandonedBy);

		Game second = server.startGame(me, server.tables.robot);
		open();
		// Back asks first: Keep playing closes the dialog and keeps the screen, and Leave abandons
		// the second game.
		pressBack();
		click(button(dialog().getWindow().getDecorView(), "Keep playing"));
		assertNull(dialog());
		assertFalse(screen.isFinishing());
		pressBack();
		click(button(dialog().getWindow().getDecorView(), "Leave"));
		advance(200);
		waitFor("the abandon", () -> screen.isFinishing());
		assertEquals(me, second.abandonedBy);
	}

	@Test
	public void endOfTheGameShowsTheResultAndItsButtonCloses() {
		// Capturing the only black man ends the game, so the result alert comes without any answer
		// from the robot.
		setBoard(41, 1, 34, 2);
		open();
		click(square(41));
		click(square(27));
		waitFor("the result", () -> alert() != null);
		assertEquals("You won 1 | 0", message(alert()));
		assertTrue(globalapp.facebook_publish);
		// The neutral button of the result alert closes the screen.
		press(alert(), DialogInterface.BUTTON_NEUTRAL);
		assertTrue(screen.isFinishing());

		Game lost = server.startGame(me, server.tables.robot);
		open();
		// The server ends the second game with the robot as winner, and the next poll shows the
		// loss.
		lost.end(lost.p[1], null);
		nextFrame();
		waitFor("the result", () -> alert() != null);
		assertEquals("You lost 0 | 12", message(alert()));
	}

	@Test
	public void helpShowsTheServersHelpPage() {
		open();
		shadowOf(screen).clickMenuItem(R.id.gamemenu_help);
		WebView page = find(alert().getWindow().getDecorView(), WebView.class).get(0);
		assertEquals(server.url + "php/android_help.php?lang=0", shadowOf(page).getLastLoadedUrl());
	}
}
