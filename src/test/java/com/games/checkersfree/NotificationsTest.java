/*
 * Tests the notification settings screen and NotificationService under simulated time. It covers
 * the saved check interval, the way saving restarts or stops the service, and polling for private
 * messages and links. It also covers the screens a tapped notification opens and the delayed start
 * after boot. setUp signs a player in, and the service is created and started by calling onStart
 * directly.
 */
package com.games.checkersfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.games.checkersfree.stub.Player;

import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class NotificationsTest extends Driver {

	private Application app;
	private Player me;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		me = signIn();
	}

	/**
	 * Creates the service and calls its onStart entry point directly with start id 1.
	 */
	private NotificationService startService() {
		ServiceController<NotificationService> c = Robolectric.buildService(NotificationService.class).create();
		c.get().onStart(new Intent(app, NotificationService.class), 1);
		return c.get();
	}

	private Notification posted(int id) {
		// Reads what the app posted under the given id from the shadow notification manager. These
		// tests expect id 1 for messages and id 2 for links.
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
	}

	@Test
	public void settingsShowTheSavedIntervalAndSavingRestartsOrStopsTheService() {
		main start = startApp();
		shadowOf(start).clickMenuItem(R.id.mainmenu_config);
		assertEquals(notification_config.class.getName(), started(start));
		notification_config screen = Robolectric.buildActivity(notification_config.class).setup().get();
		// The saved default is one hour, and seek position 1 means two minutes.
		assertEquals("Check every 1 hours", text(screen, R.id.textTiempo));
		((SeekBar) screen.findViewById(R.id.seekTiempo)).setProgress(1);
		assertEquals("Check every 2 minutes", text(screen, R.id.textTiempo));
		// The started services are cleared so that the one found next comes from saving. Saving
		// stops the service and then starts it again.
		shadowOf(app).clearStartedServices();
		click(screen.findViewById(R.id.buttonGuardar));
		assertEquals("Settings saved", ShadowToast.getTextOfLatestToast());
		assertEquals(NotificationService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		assertEquals(NotificationService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		notification_config again = Robolectric.buildActivity(notification_config.class).setup().get();
		assertEquals("Check every 2 minutes", text(again, R.id.textTiempo));
		assertEquals(1, ((SeekBar) again.findViewById(R.id.seekTiempo)).getProgress());

		((SeekBar) again.findViewById(R.id.seekTiempo)).setProgress(0);
		click(again.findViewById(R.id.buttonGuardar));
		assertEquals("Do not show notifications", text(again, R.id.textTiempo));
		globalapp.servicio_iniciado = false;
		NotificationService service = startService();
		assertTrue(shadowOf(service).isStoppedBySelf());
	}

	@Test
	public void servicePollsOnTheSavedIntervalAndPostsMessagesAndLinks() {
		startService();
		// The default interval is 60 minutes. Nothing is posted at minute 59, and minute 60 posts
		// one notification that counts both messages.
		assertEquals(60, globalapp.notification_delay);
		server.device(globalapp.deviceId).player = me;
		server.sendPm(server.player(1), me, "hello");
		server.sendPm(server.player(2), me, "a game?");
		advance(59 * 60000);
		assertNull(posted(1));
		advance(60000);
		waitFor("the message notification", () -> posted(1) != null);
		assertEquals("You have 2 private messages", posted(1).tickerText.toString());

		// Once the messages are read and the device has a link, the next hour posts the link under
		// id 2.
		server.messages.forEach(m -> m.read = true);
		server.device(globalapp.deviceId).link = new String[] {server.url + "php/news.php", "News of the week"};
		advance(60 * 60000);
		waitFor("the link notification", () -> posted(2) != null);
		assertEquals("News of the week", posted(2).tickerText.toString());
	}

	@Test
	public void tappingANotificationShowsItsMessagesOrItsPage() {
		startService();
		server.device(globalapp.deviceId).player = me;
		server.sendPm(server.player(1), me, "hello");
		advance(60 * 60000);
		waitFor("the message notification", () -> posted(1) != null);
		PendingIntent messages = posted(1).contentIntent;
		Intent tap = shadowOf(messages).getSavedIntent();
		// With app_iniciada false, the message window offers Open, which starts main.
		globalapp.app_iniciada = false;
		myWindowMessage window = Robolectric.buildActivity(myWindowMessage.class, tap).setup().get();
		String texts = find(window.getWindow().getDecorView(), TextView.class).stream()
				.map(t -> t.getText().toString()).collect(Collectors.joining("|"));
		// The time stamp after the sender line may or may not include seconds, so the pattern
		// accepts both forms.
		assertTrue(texts, texts.matches(".*Open\\|Ana Lopez to Nora Vidal \\[\\d\\d:\\d\\d(:\\d\\d)?\\]\\|hello.*"));
		click(button(window.getWindow().getDecorView(), "Open"));
		assertEquals(main.class.getName(), started(window));

		server.messages.forEach(m -> m.read = true);
		server.device(globalapp.deviceId).link = new String[] {server.url + "php/news.php", "News"};
		advance(60 * 60000);
		waitFor("the link notification", () -> posted(2) != null);
		// The intent saved in the message notification still carries id 1 after the link
		// notification is posted.
		assertEquals("the message notification still opens the messages", 1, shadowOf(messages).getSavedIntent().getIntExtra("id", 0));
		myWindowMessage page = Robolectric.buildActivity(myWindowMessage.class, shadowOf(posted(2).contentIntent).getSavedIntent()).setup().get();
		WebView wb = find(page.getWindow().getDecorView(), WebView.class).get(0);
		// The link page loads with the device id appended as a query parameter.
		assertEquals(server.url + "php/news.php?device_id=" + globalapp.deviceId, shadowOf(wb).getLastLoadedUrl());
	}

	@Test
	public void bootStartsTheServiceAfterItsDelay() {
		Intent boot = new Intent(Intent.ACTION_BOOT_COMPLETED);
		// One receiver is registered for the boot broadcast. It starts nothing at once, and the
		// service starts within the following 150 s.
		assertEquals(1, shadowOf(app).getReceiversForIntent(boot).size());
		shadowOf(app).clearStartedServices();
		app.sendBroadcast(boot);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertNull(shadowOf(app).peekNextStartedService());
		advance(150000);
		assertNotNull(shadowOf(app).getNextStartedService());
	}
}
