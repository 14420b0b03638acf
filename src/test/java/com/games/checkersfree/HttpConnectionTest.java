/*
 * Sends real requests through HttpConnection to the local stub server and collects each reply
 * through a Handler on the main looper. It checks that the session cookie reaches the server only
 * when both the configured domain and the configured path match the URL. It also checks that a
 * request to a stopped server reports the exception.
 */
package com.games.checkersfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.games.checkersfree.connection.HttpConnection;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HttpConnectionTest extends Driver {

	/**
	 * Keeps every reply across calls, so that fetch can pick out its own reply by the list size
	 * taken before the request.
	 */
	private final List<Message> replies = new ArrayList<>();

	private Message fetch(String url) {
		int before = replies.size();
		new HttpConnection(new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				// Message.obtain makes a copy because the looper recycles the original message
				// after handleMessage returns.
				replies.add(Message.obtain(msg));
			}
		}).get(url);
		waitFor("the reply", () -> replies.size() > before);
		return replies.get(before);
	}

	@Test
	public void sessionCookieGoesOnlyToTheConfiguredDomainAndFailuresReportTheException() {
		login(server.addPlayer("Nora", "Vidal"));
		String url = server.url + "php/get_user.php";
		globalapp.url_domain = "127.0.0.1";
		globalapp.url_uri = "/php/";
		Message own = fetch(url);
		// A what of 2 marks a reply that came back, and a body that starts with the signed-in
		// user's id shows that the cookie was sent.
		assertEquals(2, own.what);
		assertTrue((String) own.obj, ((String) own.obj).startsWith("ok|ok|" + globalapp.user_uid + "|Nora|"));
		// With a path the URL does not fall under, the cookie is withheld and the server answers
		// "error". A different domain gives the same result.
		globalapp.url_uri = "/games/";
		assertEquals("error", fetch(url).obj);
		globalapp.url_uri = "/";
		globalapp.url_domain = "checkers.example.org";
		assertEquals("error", fetch(url).obj);

		stopServer();
		Message failed = fetch(server.url + "android_config_server.php");
		// A what of 1 marks a failed request, and obj then carries the thrown exception.
		assertEquals(1, failed.what);
		assertTrue(failed.obj instanceof Exception);
	}
}
