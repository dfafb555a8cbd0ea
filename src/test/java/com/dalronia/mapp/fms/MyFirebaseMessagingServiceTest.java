/*
 * Robolectric tests that feed MyFirebaseMessagingService data messages shaped like Firebase's and
 * check what follows: syncs against the in-process ApiServer, notifications posted or cancelled,
 * activities started or finished, the FCM token sent to the server, and beacon ranging. setUp
 * starts the host and server, registers the device, creates the service and keeps the notification
 * manager's shadow to look notifications up by id. Syncs go through Volley and finish later. Tests
 * therefore wait with Host.runUntil on a condition, or on a count of finished requests, and move
 * the main looper's clock forward to reach delayed retries.
 */
package com.dalronia.mapp.fms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Looper;
import android.webkit.WebView;

import androidx.preference.PreferenceManager;

import com.android.volley.RequestQueue;
import com.dalronia.mapp.AppUtils;
import com.dalronia.mapp.FullscreenArticleView;
import com.dalronia.mapp.Host;
import com.dalronia.mapp.MainActivity;
import com.dalronia.mapp.MainApplication;
import com.dalronia.mapp.R;
import com.dalronia.mapp.VolleySingleton;
import com.dalronia.mapp.authorisation.ChangeAuthorisationActivity;
import com.dalronia.mapp.data.ContentStore;
import com.dalronia.mapp.data.DataSync;
import com.google.firebase.messaging.RemoteMessage;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.Region;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNotificationManager;

import apiserver.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class MyFirebaseMessagingServiceTest {
	private ApiServer server;
	private MainApplication app;
	private MyFirebaseMessagingService service;
	private ShadowNotificationManager notifications;

	@Before
	public void setUp() throws Exception {
		app = (MainApplication) RuntimeEnvironment.getApplication();
		Host.start(app);
		server = Host.startServer();
		Host.register(app);
		// setupService runs onCreate, so the service is ready before any message is pushed.
		service = Robolectric.setupService(MyFirebaseMessagingService.class);
		notifications = shadowOf(app.getSystemService(NotificationManager.class));
	}

	@After
	public void tearDown() {
		server.stop();
		app.closeDatabase();
	}

	/** Delivers a message as Firebase does: the sender's topic in "from", the data as further string extras. */
	private void push(String from, String... data) {
		Bundle bundle = new Bundle();
		bundle.putString("from", from);
		// Data is read in key/value pairs, so it must hold an even number of strings. For example,
		// push("/topics/N1001", "notifyid", "5") adds notifyid=5 next to from. An odd count makes
		// data[i + 1] throw.
		for (int i = 0; i < data.length; i += 2)
			bundle.putString(data[i], data[i + 1]);
		service.onMessageReceived(new RemoteMessage(bundle));
	}

	/** Counts the requests whose answer (or error) the app has handled. */
	private AtomicInteger handledRequests() {
		AtomicInteger finished = new AtomicInteger();
		// The listener is never removed, so it counts every request that finishes on the shared
		// queue for the rest of the test, failed ones included.
		VolleySingleton.getInstance(app).getRequestQueue().addRequestEventListener((request, event) -> {
			if (event == RequestQueue.RequestEvent.REQUEST_FINISHED)
				finished.incrementAndGet();
		});
		return finished;
	}

	@Test
	public void topicMessagesSyncTheirPartFromTheServer() throws Exception {
		ContentStore db = app.getDatabase();
		// The expected sizes are read from the server's own data, so the waits below follow
		// whatever it serves.
		int menus = server.state.getJSONArray("menu").length(), articles = server.state.getJSONArray("articles").length(),
				urlFiles = server.state.getJSONArray("urlfiles").length();
		// Each topic starts its own part of the sync: U<id> the profile, menue the menus, A<id>
		// the articles, URLFILES the URL files, and GETDATA<id> the data key named in "message".
		push("/topics/U1001");
		Host.runUntil(() -> "Erika Mustermann".equals(db.getSettingOrDefault("profile_name", "")));
		push("/topics/menue");
		Host.runUntil(() -> db.getMenus().size() == menus);
		push("/topics/A1001");
		Host.runUntil(() -> db.getArticleUpdates().length() == articles);
		push("/topics/URLFILES");
		Host.runUntil(() -> db.getUrlFileUpdates().length() == urlFiles);
		push("/topics/GETDATA1001", "message", "cantina");
		Host.runUntil(() -> db.getData("cantina") != null);
		// Only the key named in the message is fetched, so adinfo stays unset.
		assertNull(db.getData("adinfo"));
	}

	@Test
	public void aFailedMenuSyncIsTriedOnceMoreAfterThreeToTenSeconds() throws Exception {
		JSONArray menu = server.state.getJSONArray("menu");
		int menus = menu.length();
		synchronized (server.state) {
			// An empty menu entry makes the first menu sync fail.
			menu.put(new JSONObject());
		}
		AtomicInteger handled = handledRequests();
		push("/topics/menue");
		// Waiting for exactly one finished request means the failure has been handled before the
		// bad entry is removed.
		Host.runUntil(() -> handled.get() == 1);
		synchronized (server.state) {
			// Index menus is the old length, which is where the appended entry sits.
			menu.remove(menus);
		}
		// After 2999 ms there is still one menu request, so the retry does not come before 3 s.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2999));
		assertEquals(1, new ArrayList<>(server.requests).stream().filter(request -> "menu".equals(request.optString("get"))).count());
		// Another 7001 ms brings the total to 10000 ms. By then the retry must have run and stored
		// the clean menu.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(7001));
		Host.runUntil(() -> app.getDatabase().getMenus().size() == menus);
	}

	@Test
	@Config(shadows = Host.Topics.class, instrumentedPackages = "com.google.firebase.messaging")
	public void deleteForThisDeviceWipesTheStoreAndTheAppLeavesThePersonsTopics() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The delete topic is addressed to this device's ANDROID_ID. The password and persid are
		// cleared while the push is handled, before any looper runs. The open main screen then
		// finishes, and the app leaves every topic tied to person 1001.
		push("/topics/D" + Host.ANDROID_ID, "message", "delete");
		assertEquals("", app.getDatabase().getSettingOrDefault("pwd", ""));
		assertEquals("", PreferenceManager.getDefaultSharedPreferences(app).getString("persid", ""));
		Host.runUntil(main::isFinishing);
		assertTrue(Host.Topics.unsubscribed.containsAll(List.of("menue1001", "U1001", "UC1001", "A1001", "N1001", "GETDATA1001")));
	}

	@Test
	public void aStartActivityPushForAnAppNotInstalledOpensItsStorePage() {
		// The package is not installed in Robolectric's package manager, so the push opens the
		// store page instead. The intent is started from a service, which needs
		// FLAG_ACTIVITY_NEW_TASK.
		push("/topics/N1001", "startActivity", "1", "package", "org.example.dienstplan");
		Intent store = shadowOf(app).getNextStartedActivity();
		assertEquals("https://play.google.com/store/apps/details?id=org.example.dienstplan", store.getDataString());
		assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, store.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
	}

	@Test
	public void cancelidRemovesTheGroupSummaryOnlyWithTheGroupsLastNotification() {
		String shift = "{\"title\":\"Schicht\",\"group\":\"schicht\"}";
		// Two notifications, 5 and 6, share group 77, whose summary is posted under id 77.
		push("/topics/N1001", "notifyid", "5", "groupid", "77", "message", shift);
		push("/topics/N1001", "notifyid", "6", "groupid", "77", "message", shift);
		// With 6 still shown, cancelling 5 leaves the summary. Cancelling 6, the group's last one,
		// removes it.
		push("/topics/N1001", "cancelid", "5", "groupid", "77", "message", shift);
		assertNotNull(notifications.getNotification(77));
		push("/topics/N1001", "cancelid", "6", "groupid", "77", "message", shift);
		assertNull(notifications.getNotification(77));
	}

	@Test
	public void executeJsReachesTheOpenArticle() throws Exception {
		// Articles are synced first so that article 101 exists when the article screen opens.
		assertEquals("ok", Host.sync((ok, error) -> DataSync.syncArticles(app, ok, error)));
		FullscreenArticleView article = Robolectric.buildActivity(FullscreenArticleView.class,
				new Intent(app, FullscreenArticleView.class).putExtra("id", 101L)).setup().get();
		push("/topics/NALL", "executeJS", "__hallo()", "article_id", "101");
		// Idling runs the main-thread work the push posted. The script reaches the WebView of the
		// open article as a javascript: URL with "; void 0" appended.
		shadowOf(Looper.getMainLooper()).idle();
		WebView webView = article.findViewById(R.id.fullscreenwebViewContent);
		assertEquals("javascript:__hallo(); void 0", shadowOf(webView).getLastLoadedUrl());
	}

	@Test
	public void aMessagePostsTheRichNotificationWithItsActionsAndCancelidRemovesIt() throws Exception {
		// The message is JSON. Its body holds an escaped newline that ends up as a real line break
		// in the big text.
		push("/topics/N1001", "notifyid", "5", "article_id", "101", "message",
				"{\"title\":\"Sommerfest\",\"body\":\"Heute\\nim Innenhof\",\"priority\":\"high\",\"actions\":[{\"action\":\"zusagen\",\"title\":\"Zusagen\"}]}");
		Notification notification = notifications.getNotification(5);
		assertEquals("Sommerfest", notification.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Heute\nim Innenhof", notification.extras.getString(Notification.EXTRA_BIG_TEXT));
		assertEquals("mapp_default", notification.getChannelId());
		Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
		// The article_id string "101" reaches the tap intent as a long.
		assertEquals(101L, tap.getLongExtra("article_id", 0));
		// A second notification, id 9002, is posted along with the message.
		assertTrue(notifications.getNotification(9002) != null);

		assertEquals("Zusagen", notification.actions[0].title);
		Intent action = shadowOf(notification.actions[0].actionIntent).getSavedIntent();
		// Starting NotificationActionService with the action's saved intent handles the button. It
		// logs the action name "zusagen" under tag "mapp".
		Robolectric.buildService(MyFirebaseMessagingService.NotificationActionService.class, action).create().startCommand(0, 1);
		Host.runUntil(() -> ShadowLog.getLogsForTag("mapp").stream().anyMatch(log -> "zusagen".equals(log.msg)));

		// cancelid removes notification 5.
		push("/topics/N1001", "cancelid", "5", "message", "{\"title\":\"Sommerfest\"}");
		assertNull(notifications.getNotification(5));
	}

	@Test
	public void pwdresetAsksForANewPasswordAndPwdsetEndsThat() {
		// pwdreset posts notification 10001 on the mapp_default channel, creating the channel
		// first. Tapping it opens ChangeAuthorisationActivity with "#" as the registration code.
		push("/topics/UC1001", "message", "pwdreset");
		Notification notification = notifications.getNotification(10001);
		assertEquals(app.getString(R.string.pwd_set), notification.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("mapp_default", notification.getChannelId());
		assertNotNull(app.getSystemService(NotificationManager.class).getNotificationChannel("mapp_default"));
		Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(ChangeAuthorisationActivity.class.getName(), tap.getComponent().getClassName());
		assertEquals("#", tap.getStringExtra("registrationcode"));
		ChangeAuthorisationActivity screen = Robolectric.buildActivity(ChangeAuthorisationActivity.class, tap).setup().get();

		// pwdset removes that notification and finishes the open password screen.
		push("/topics/UC1001", "message", "pwdset");
		assertNull(notifications.getNotification(10001));
		assertTrue(screen.isFinishing());
	}

	@Test
	public void onNewTokenSendsTheTokenAndOnlyAnAcceptedOneCountsAsSent() throws Exception {
		AtomicInteger finished = handledRequests();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
		// With a wrong password the token request finishes but is not accepted, so
		// "sentTokenToServer" stays false.
		app.getDatabase().setSettings("pwd", "falsch");
		service.onNewToken("token-1");
		Host.runUntil(() -> finished.get() == 1);
		assertFalse(prefs.getBoolean("sentTokenToServer", false));

		// With the correct salted password the second request is accepted. The flag turns true,
		// and the server stores token-2 under this device's ANDROID_ID.
		app.getDatabase().setSettings("pwd", AppUtils.sha256WithSalt("geheim123"));
		service.onNewToken("token-2");
		Host.runUntil(() -> finished.get() == 2);
		assertTrue(prefs.getBoolean("sentTokenToServer", false));
		JSONObject device = server.state.getJSONObject("users").getJSONObject("1001").getJSONObject("devices").getJSONObject(Host.ANDROID_ID);
		assertEquals("token-2", device.getString("fcmtoken"));
	}

	@Test
	public void withUseBeaconYesTheProfileUpdateStartsBeaconRanging() throws Exception {
		synchronized (server.state) {
			// The server's profile data now turns use_beacon on.
			server.state.getJSONObject("users").getJSONObject("1001").getJSONObject("data")
					.put("use_beacon", new JSONObject().put("value", "yes").put("updated", "2024-05-02 08:00:03"));
		}
		// Bluetooth LE is reported as present so that beacon ranging can start.
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		push("/topics/GETDATA1001", "message", "use_beacon");
		Host.runUntil(() -> "yes".equals(app.getDatabase().getData("use_beacon")));
		// Once use_beacon is stored, the main screen starts ranging in "all-beacons-region" with
		// the application as ranging notifier.
		Robolectric.buildActivity(MainActivity.class).setup();

		BeaconManager beacons = BeaconManager.getInstanceForApplication(app);
		assertTrue(beacons.getRangingNotifiers().contains(app));
		Region region = beacons.getRangedRegions().stream().filter(r -> "all-beacons-region".equals(r.getUniqueId())).findFirst().get();
		// Handing the application a ranged beacon makes it log "getBluetoothName" followed by the
		// beacon's name.
		app.didRangeBeaconsInRegion(List.of(new Beacon.Builder().setId1("0x00112233445566778899").setId2("0x010203040506")
				.setBluetoothName("Eingang").build()), region);
		assertTrue(ShadowLog.getLogsForTag("mapp").stream().anyMatch(log -> "getBluetoothNameEingang".equals(log.msg)));
	}
}
