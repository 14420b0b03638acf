package com.games.checkersfree;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.games.checkersfree.facebook.Facebook;
import com.games.checkersfree.facebook.SessionEvents;
import com.games.checkersfree.stub.GameServer;
import com.games.checkersfree.stub.Player;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Runs the app as it is joined: a fresh server stand-in and globalapp as at start for each run. */
public class Driver {

	/**
	 * Taken on the first run only, so it records globalapp before any test changed it.
	 */
	private static Map<Field, Object> initial;

	public GameServer server;
	private ServerSocket dropping;

	@Before
	public void startServer() throws Exception {
		if (initial == null) {
			initial = new HashMap<>();
			for (Field f : globalapp.class.getDeclaredFields()) {
				// Final fields cannot be set back, so they are left out.
				if (Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers())) {
					f.setAccessible(true);
					Object v = f.get(null);
					// A copy of each list, because the list object itself is kept and changed by
					// tests.
					initial.put(f, v instanceof List ? new ArrayList<>((List<?>) v) : v);
				}
			}
		}
		for (Map.Entry<Field, Object> e : initial.entrySet()) {
			Object v = e.getValue();
			// Lists are refilled in place rather than replaced, so code holding the same list
			// object sees the reset.
			if (v instanceof List) {
				@SuppressWarnings("unchecked")
				List<Object> list = (List<Object>) e.getKey().get(null);
				list.clear();
				list.addAll((List<?>) v);
			} else {
				e.getKey().set(null, v);
			}
		}
		// the sign-in stand-in's state is static too: no account, posts or listeners of earlier runs
		for (String name : new String[] {"authListeners", "logoutListeners"}) {
			Field f = SessionEvents.class.getDeclaredField(name);
			f.setAccessible(true);
			((List<?>) f.get(null)).clear();
		}
		Facebook.account = null;
		Facebook.posts.clear();
		Facebook.dialogs.clear();
		server = new GameServer();
		globalapp.url = server.url;
	}

	/** What main leaves for the screens after it: the config's domain, the first language, a device id. */
	public void loadLanguage() {
		globalapp.url_domain = "127.0.0.1";
		globalapp.url_uri = "/";
		// Texts 0 to 247 of language 0.
		for (int i = 0; i < 248; i++) {
			globalapp.lang_0.add(server.text(0, i));
		}
		globalapp.deviceId = "device-1";
	}

	@After
	public void stopServer() {
		server.stop();
		if (dropping != null) {
			try {
				dropping.close();
			} catch (IOException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Points the app at a server that drops every connection it takes, and counts them. */
	public AtomicInteger dropEveryRequest() throws IOException {
		// Port 0 takes any free port; only loopback is bound.
		dropping = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		AtomicInteger taken = new AtomicInteger();
		Thread t = new Thread(() -> {
			while (true) {
				// Each connection is accepted and closed at once, so the app sees it fail.
				try (Socket s = dropping.accept()) {
					taken.incrementAndGet();
				} catch (IOException e) {
					// Closing the socket in stopServer makes accept throw, which ends the thread.
					return;
				}
			}
		});
		// Daemon, so the thread cannot keep the JVM running.
		t.setDaemon(true);
		t.start();
		globalapp.url = "http://127.0.0.1:" + dropping.getLocalPort() + "/";
		return taken;
	}

	/** Runs what is due on the main looper for a while, the clock standing still. */
	public static void runFrozen(long millis) {
		// idle runs only what is due now, so the looper clock stays put while real time passes for
		// the network threads.
		for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end;) {
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** A failed request is asked for again only after a delay: with the clock still, no more come. */
	public static void assertNoRetryAtOnce(AtomicInteger taken) {
		// Waits up to five real seconds for the first request.
		for (long end = System.currentTimeMillis() + 5000; taken.get() == 0 && System.currentTimeMillis() < end;) {
			runFrozen(50);
		}
		// After 500 ms to settle, the count must not change over 500 ms more.
		runFrozen(500);
		int asked = taken.get();
		runFrozen(500);
		assertEquals("requests after the failure", asked, taken.get());
	}

	/** Lets the main looper and the clock run until the condition holds. */
	public static void waitFor(String what, BooleanSupplier condition) {
		// Twenty seconds of real time.
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			// Each turn moves the looper clock 50 ms, so delayed posts fall due, and sleeps 10 ms
			// so network threads can answer.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Runs the clock for a while with the network answering. */
	public static void run(long millis) {
		long end = System.currentTimeMillis() + millis;
		// The looper clock moves 50 ms for each 10 ms of sleep, so it runs well ahead of real
		// time.
		waitFor("time", () -> System.currentTimeMillis() > end);
	}

	/** Starts main and waits until its start-up checks have finished. */
	public main startApp() {
		ActivityController<main> c = Robolectric.buildActivity(main.class).setup();
		main activity = c.get();
		waitFor("the start-up checks", () -> activity.findViewById(R.id.buttonContinuar).isEnabled());
		return activity;
	}

	public static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** The newest alert on screen, spinners aside. */
	public static AlertDialog alert() {
		Dialog d = dialog();
		return d instanceof AlertDialog ? (AlertDialog) d : null;
	}

	/** The newest dialog on screen, spinners aside. */
	public static Dialog dialog() {
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		for (int i = shown.size() - 1; i >= 0; i--) {
			Dialog d = shown.get(i);
			// Searched from the end so the newest comes first; progress spinners are skipped.
			if (d.isShowing() && !(d instanceof ProgressDialog)) {
				return d;
			}
		}
		return null;
	}

	/** A test's own purchase: the server marks the device paid and main's status check reads it. */
	public void pay() {
		// main's start-up check sets globalapp.paid.
		main m = Robolectric.buildActivity(main.class).setup().get();
		server.markPaid(globalapp.deviceId);
		waitFor("the start-up checks", () -> m.findViewById(R.id.buttonContinuar).isEnabled());
		if (!globalapp.paid) {
			throw new AssertionError("the device status did not say paid");
		}
	}

	/** The class name of the next activity the screen started, or null. */
	public static String started(Activity a) {
		android.content.Intent next = shadowOf(a).getNextStartedActivity();
		return next == null || next.getComponent() == null ? null : next.getComponent().getClassName();
	}

	/** Back on a screen above the task root: the system has it finish. */
	public static void back(Activity a) {
		// What the system does on back above the task root.
		a.finishAfterTransition();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Lets the clock jump ahead, running what falls due, then lets the replies come in. */
	public static void advance(long millis) {
		// idleFor runs what falls due as the clock jumps; run(300) lets the replies to those
		// requests come in.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
		run(300);
	}

	/** A new player, logged in after main, as the lobby's screens find it. */
	public Player signIn() {
		loadLanguage();
		Player p = server.addPlayer("Nora", "Vidal");
		login(p);
		return p;
	}

	/** Logs the player in as the login replies would. */
	public void login(Player p) {
		p.human = true;
		globalapp.session_id = server.session(p);
		globalapp.user_uid = String.valueOf(p.id);
		globalapp.user_firstname = p.first;
		globalapp.user_lastname = p.last;
		globalapp.user_picture = p.picture;
	}

	public static String message(AlertDialog d) {
		return shadowOf(d).getMessage().toString();
	}

	public static void press(AlertDialog d, int which) {
		Button b = d.getButton(which);
		b.performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The views of a type under root, in layout order. */
	public static <T extends View> List<T> find(View root, Class<T> type) {
		List<T> found = new ArrayList<>();
		if (type.isInstance(root)) {
			found.add(type.cast(root));
		}
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				found.addAll(find(((ViewGroup) root).getChildAt(i), type));
			}
		}
		return found;
	}

	/** The button with the text under root. */
	public static Button button(View root, String text) {
		for (Button b : find(root, Button.class)) {
			if (b.getText().toString().equals(text)) {
				return b;
			}
		}
		throw new AssertionError("no button " + text);
	}

	public static void click(View v) {
		v.performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}
}
