package com.games.checkersfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.Html;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.games.checkersfree.facebook.Facebook;
import com.games.checkersfree.stub.Game;
import com.games.checkersfree.stub.Message;
import com.games.checkersfree.stub.Player;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ProfileTest extends Driver {

	/** The gallery: answers the picked image's file path, as the media store does. */
	public static class Gallery extends ContentProvider {
		/**
		 * Robolectric creates the provider from its class, so the test cannot pass it instance
		 * state; the path is handed over through this static field before registration.
		 */
		static String path;

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
			// One column, one row: the uri, projection and selection are ignored, so any image uri
			// under this authority resolves to the same file path.
			MatrixCursor c = new MatrixCursor(new String[] {MediaStore.Images.Media.DATA});
			c.addRow(new Object[] {path});
			return c;
		}

		@Override
		public String getType(Uri uri) {
			return "image/png";
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			// Insert, delete and update do nothing and report no rows, because the app only reads
			// from the gallery.
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	private Player me;
	private Player ana;

	@Before
	public void setUp() {
		me = signIn();
		// This rival is the opponent in the games and the sender of the messages these tests seed.
		ana = server.player(1);
	}

	/** The profile tab once the lobby's user refresh has filled globalapp. */
	private lobby_profile open() {
		// The field is cleared first so the wait cannot pass on a value left by an earlier
		// refresh; it ends only when the lobby has written the player's points as text.
		globalapp.user_puntos = "";
		Robolectric.buildActivity(lobby.class).setup();
		waitFor("the user data", () -> globalapp.user_puntos.equals(String.valueOf(me.points)));
		// The profile activity is built only after the refresh, because it reads globalapp's user
		// fields when it starts.
		lobby_profile p = Robolectric.buildActivity(lobby_profile.class).setup().get();
		run(200);
		return p;
	}

	private static String texts(View root) {
		// The "|" separator lets one assertion match a run of fields in order, for example
		// "Points: 1840|Ranking: #1".
		return find(root, TextView.class).stream().map(t -> t.getText().toString()).collect(Collectors.joining("|"));
	}

	private static View dialogRoot() {
		return dialog().getWindow().getDecorView();
	}

	@Test
	public void tabShowsThePlayersFiguresWithPaidRanksAsTheBuyText() {
		// With the flag at 1 the tournament row is shown; the flag is read when the activity is
		// set up, so the hidden case below needs a freshly built activity.
		globalapp.show_tournament = 1;
		// One won game adds 10 points, taking 1000 to 1010, with one game played and a winning
		// streak of one.
		server.startGame(me, ana).end(me, null);
		lobby_profile p = open();
		assertEquals("Nora Vidal", text(p, R.id.textNombre));
		assertEquals("Points: 1010", text(p, R.id.textPuntos));
		assertEquals("Ranking: # 6", text(p, R.id.textRank));
		// The player has not paid, so the daily ranking shows the full-version text instead of a
		// number.
		assertEquals("Daily ranking: full version only", text(p, R.id.textRankDia));
		assertEquals("Games played: 1", text(p, R.id.textJugados));
		assertEquals("Winning streak: 1 (+20% bonus)", text(p, R.id.textRacha));
		assertTrue(text(p, R.id.textDelayConexionNivel).startsWith("Connection: "));
		assertEquals(View.VISIBLE, p.findViewById(R.id.TableRow06).getVisibility());

		globalapp.show_tournament = 0;
		lobby_profile q = Robolectric.buildActivity(lobby_profile.class).setup().get();
		assertEquals(View.GONE, q.findViewById(R.id.TableRow06).getVisibility());
	}

	@Test
	public void historyIsPaidAndListsTheGamesWhoseRivalsOpenTheirSummary() {
		server.startGame(me, ana).end(me, null);
		lobby_profile p = open();
		// Unpaid, the history button opens a promotional WebView whose URL carries
		// funcionalidad=history, and no list is shown.
		click(p.findViewById(R.id.buttonHistory));
		assertTrue(shadowOf(find(dialogRoot(), WebView.class).get(0)).getLastLoadedUrl().contains("funcionalidad=history"));
		dialog().dismiss();

		// After pay(), the same button loads the real history list.
		pay();
		click(p.findViewById(R.id.buttonHistory));
		waitFor("the history", () -> texts(dialogRoot()).contains("You won 12 - 0 (10 Points)"));
		assertTrue(texts(dialogRoot()).contains("Ana Lopez - "));
		// The first ImageView in the list opens the rival's summary alert.
		click(find(dialogRoot(), android.widget.ImageView.class).get(0));
		waitFor("the summary", () -> alert() != null && texts(alert().getWindow().getDecorView()).contains("Ana Lopez and you"));
	}

	@Test
	public void pictureFromTheGalleryIsUploadedAndShownAndSignedInPlayersCanUseTheirAccountPicture() throws Exception {
		// A real 120 by 120 PNG is written so the app has a decodable file at the path Gallery
		// returns.
		File image = File.createTempFile("pick", ".png");
		try (FileOutputStream out = new FileOutputStream(image)) {
			Bitmap.createBitmap(120, 120, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		Gallery.path = image.getPath();
		Robolectric.setupContentProvider(Gallery.class, "media");
		lobby_profile p = open();
		click(p.findViewById(R.id.imageProfile));
		assertEquals("Your profile picture", message(alert()));
		// The neutral button chooses the gallery, and the app starts a chooser for a result, which
		// the test answers below.
		press(alert(), DialogInterface.BUTTON_NEUTRAL);
		Intent chooser = shadowOf(p).getNextStartedActivityForResult().intent;
		// A known value is set before the result arrives; because it is still unchanged right
		// after receiveResult, the upload is shown to run off the screen's thread.
		String before = globalapp.user_picture = server.url + "img_profiles/before.jpg";
		shadowOf(p).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/7")));
		assertEquals("the upload is not waited for on the screen's thread", before, globalapp.user_picture);
		// The upload has finished once the picture URL becomes user_<id>.jpg, and the server's
		// copy matches it.
		waitFor("the new picture", () -> globalapp.user_picture.equals(server.url + "img_profiles/user_" + me.id + ".jpg"));
		assertEquals(globalapp.user_picture, me.picture);

		// With a network account set, the negative button uses that account's picture, which is
		// named after redUid: img_profiles/9001.jpg.
		me.red = "facebook";
		me.redUid = "9001";
		lobby_profile q = open();
		click(q.findViewById(R.id.imageProfile));
		press(alert(), DialogInterface.BUTTON_NEGATIVE);
		waitFor("the account picture", () -> globalapp.user_picture.equals(server.url + "img_profiles/9001.jpg"));
		assertEquals(globalapp.user_picture, me.picture);
	}

	@Test
	public void publishPostsDownloadOpensThePaidAppAndFriendsOpensItsScreens() throws Exception {
		lobby_profile p = open();
		// No game has been played here, so the published description starts with 1000 points.
		click(p.findViewById(R.id.buttonPublicar));
		assertEquals(1, Facebook.dialogs.size());
		assertTrue(Facebook.dialogs.get(0).getString("description").startsWith("Points: 1000 | Ranking: #6"));

		// A Facebook sign-in through login is performed first so that login.mFacebook exists
		// before fb_post uses it.
		Facebook.account = new org.json.JSONObject().put("id", "9001").put("first_name", "Nora").put("last_name", "Vidal")
				.put("picture", "").put("email", "");
		login signIn = Robolectric.buildActivity(login.class).setup().get();
		click(signIn.findViewById(R.id.button_facebook));
		globalapp.fb_post(login.mFacebook, "pic", "title", "sub", "desc", "I won!");
		// fb_post posts to me/feed with the given message and the paid app's store link.
		assertEquals("me/feed", Facebook.posts.get(0).getString("path"));
		assertEquals("I won!", Facebook.posts.get(0).getString("message"));
		assertEquals("https://market.android.com/details?id=com.games.checkersfull", Facebook.posts.get(0).getString("link"));

		// Download shows a WebView loaded with op=3, and its neutral button starts an activity
		// whose data is globalapp.url_app_paid.
		click(p.findViewById(R.id.buttonDownload));
		assertTrue(shadowOf(find(dialogRoot(), WebView.class).get(0)).getLastLoadedUrl().contains("op=3"));
		press(alert(), DialogInterface.BUTTON_NEUTRAL);
		assertEquals(globalapp.url_app_paid, shadowOf(p).getNextStartedActivity().getDataString());

		click(p.findViewById(R.id.buttonFriends));
		assertEquals(lobby_friends_main.class.getName(), started(p));
	}

	@Test
	public void summaryShowsTheRecordAndHandlesFriendsPenaltiesAndMessages() throws Exception {
		Game g = server.startGame(me, ana);
		g.end(me, null);
		lobby_profile p = open();
		String serverUrl = globalapp.url;
		// While every request is dropped, the summary must not be retried at once; once
		// globalapp.url is restored, advancing 500 ms lets the later retry reach the server and
		// show the alert.
		AtomicInteger taken = dropEveryRequest();
		globalapp.mostrar_historial(p, String.valueOf(ana.id), "Ana L.");
		assertNoRetryAtOnce(taken);
		globalapp.url = serverUrl;
		advance(500);
		waitFor("the summary", () -> alert() != null);
		View root = alert().getWindow().getDecorView();
		// The rival's own figures come first (0 wins out of 1 gives 0%), followed by the
		// head-to-head record: one win, none by abandon.
		assertTrue(texts(root), texts(root).contains("Ana L.|Points: 1840|Ranking: #1|Played: 1|Won: 0 (0%)|Ana L. and you|Won: 1 ( 0 by abandon )"));
		assertTrue(texts(root), texts(root).contains("You won 12 a 0"));
		// Penalization stays hidden until the player is listed as a moderator.
		assertEquals(View.GONE, button(root, "Penalization").getVisibility());
		// The friend button switches its label and the server's friends list on each press, and
		// each round trip is awaited before the next press.
		Button friends = button(root, "Add to my friends list");
		click(friends);
		waitFor("the friend", () -> friends.getText().toString().equals("Remove from my friends list"));
		assertTrue(me.friends.contains(ana));
		click(friends);
		waitFor("the removal", () -> friends.getText().toString().equals("Add to my friends list"));
		assertFalse(me.friends.contains(ana));

		// Unpaid, the positive button opens the sendpm promotional page instead of a compose box.
		press(alert(), DialogInterface.BUTTON_POSITIVE);
		assertTrue(shadowOf(find(dialogRoot(), WebView.class).get(0)).getLastLoadedUrl().contains("funcionalidad=sendpm"));
		dialog().dismiss();

		// The player becomes a moderator on both the server and the client and then pays, so the
		// Penalization button appears in the summary.
		server.moderators = String.valueOf(me.id);
		globalapp.moderadores = server.moderators;
		pay();
		globalapp.mostrar_historial(p, String.valueOf(ana.id), "Ana L.");
		waitFor("the summary", () -> alert() != null);
		click(button(alert().getWindow().getDecorView(), "Penalization"));
		shadowOf(alert()).clickOnItem(2);
		waitFor("the penalty", () -> !server.profiles.penalties.isEmpty());
		// The recorded penalty's third element is 2, the same as the list index chosen above.
		assertEquals(2, server.profiles.penalties.get(0)[2]);
		waitFor("its notice", () -> "Penalization applied".equals(ShadowToast.getTextOfLatestToast()));

		globalapp.mostrar_historial(p, String.valueOf(ana.id), "Ana L.");
		waitFor("the summary", () -> alert() != null && alert().getButton(DialogInterface.BUTTON_POSITIVE) != null);
		press(alert(), DialogInterface.BUTTON_POSITIVE);
		// Pressing send with the compose box left empty sends nothing: the server's message list
		// is still empty after 300 ms.
		AlertDialog compose = alert();
		press(compose, DialogInterface.BUTTON_POSITIVE);
		run(300);
		assertTrue(server.messages.isEmpty());
		globalapp.send_pm(String.valueOf(ana.id), "Ana L.", p);
		find(alert().getWindow().getDecorView(), EditText.class).get(0).setText("Don't be late & bring snacks");
		press(alert(), DialogInterface.BUTTON_POSITIVE);
		waitFor("the message", () -> !server.messages.isEmpty());
		// The stored text is decoded with Html.fromHtml before comparing, so the apostrophe and
		// ampersand must survive as HTML that decodes back to what was typed.
		assertEquals("Don't be late & bring snacks", Html.fromHtml(server.messages.get(0).text).toString());
	}

	@Test
	public void privateMessagesListOpenReplyDeleteAndDeleteAll() {
		// The first message is marked read and the second is left unread; the list puts the unread
		// one at index 1 with a [New] prefix, the read one at index 2, and delete-all at index 0.
		Message first = server.sendPm(ana, me, "first");
		first.read = true;
		Message second = server.sendPm(ana, me, "second");
		lobby_profile p = open();
		globalapp.clickPM(p);
		waitFor("the list", () -> alert() != null);
		assertEquals("[New] Ana Lopez", alert().getListView().getAdapter().getItem(1));
		assertEquals("Ana Lopez", alert().getListView().getAdapter().getItem(2));
		shadowOf(alert()).clickOnItem(1);
		waitFor("the message", () -> alert() != null && texts(alert().getWindow().getDecorView()).contains("second"));
		// Opening the message marks it read on the server.
		assertTrue(second.read);
		press(alert(), DialogInterface.BUTTON_POSITIVE);
		assertTrue(shadowOf(find(dialogRoot(), WebView.class).get(0)).getLastLoadedUrl().contains("funcionalidad=sendpm"));
		dialog().dismiss();

		globalapp.clickPM(p);
		waitFor("the list", () -> alert() != null);
		shadowOf(alert()).clickOnItem(1);
		waitFor("the message", () -> alert() != null && texts(alert().getWindow().getDecorView()).contains("second"));
		// The negative button deletes only the open message.
		press(alert(), DialogInterface.BUTTON_NEGATIVE);
		waitFor("the deletion", () -> !server.messages.contains(second));

		globalapp.clickPM(p);
		waitFor("the list", () -> alert() != null);
		// Item 0 is the delete-all entry, which asks for confirmation before clearing every
		// message.
		shadowOf(alert()).clickOnItem(0);
		assertEquals("Delete all your private messages?", message(alert()));
		press(alert(), DialogInterface.BUTTON_POSITIVE);
		waitFor("the notice", () -> "All messages were deleted".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(server.messages.isEmpty());
	}
}
