/*
 * Robolectric tests that run DataSync against an in-process ApiServer and check what reaches the
 * ContentStore, the app's broadcasts, the server's request log and the "lastsync" preference.
 * setUp gives each test a fresh application, a started server and a registered device, and
 * tearDown stops the server and closes the database, so no test sees another's data. Tests change
 * server.state under its lock to cause failures, then call the sync methods through Host.sync,
 * whose result the tests compare with "ok" or "error".
 */
package com.dalronia.mapp.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import androidx.preference.PreferenceManager;

import com.dalronia.mapp.AppConfig;
import com.dalronia.mapp.AppUtils;
import com.dalronia.mapp.Host;
import com.dalronia.mapp.MainApplication;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import apiserver.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class DataSyncTest {
	/**
	 * The server records every request body it receives in requests, and serves the data held in
	 * state.
	 */
	private ApiServer server;
	private MainApplication app;

	@Before
	public void setUp() throws Exception {
		app = (MainApplication) RuntimeEnvironment.getApplication();
		Host.start(app);
		server = Host.startServer();
		Host.register(app);
	}

	@After
	public void tearDown() {
		server.stop();
		app.closeDatabase();
	}

	/**
	 * Runs the full sync and waits until its ok or error callback fires.
	 */
	private String syncAll() throws InterruptedException {
		return Host.sync((ok, error) -> DataSync.syncAll(app, ok, error));
	}

	/**
	 * Keeps only broadcasts whose action is the app id and that carry the extra, in send order
	 * with duplicates. After clearBroadcastIntents it sees only later broadcasts.
	 */
	private List<String> broadcast(String extra) {
		List<String> values = new ArrayList<>();
		for (Intent intent : shadowOf(app).getBroadcastIntents())
			if (AppConfig.getAppId().equals(intent.getAction()) && intent.hasExtra(extra))
				values.add(String.valueOf(intent.getExtras().get(extra)));
		return values;
	}

	/**
	 * Iterates over a copy, so a request the server appends meanwhile cannot break the loop.
	 */
	private int requests(String get) {
		int count = 0;
		for (JSONObject request : new ArrayList<>(server.requests))
			if (get.equals(request.optString("get")))
				count++;
		return count;
	}

	@Test
	public void syncAllStoresEverythingAndASecondSyncFindsNothingNew() throws Exception {
		assertEquals("ok", syncAll());
		ContentStore db = app.getDatabase();
		assertEquals("Erika Mustermann", db.getSettingOrDefault("profile_name", ""));
		assertEquals("52.52,13.40", db.getSettingOrDefault("profile_latlon", ""));
		assertEquals(12, db.getMenus().size());
		assertEquals(4, db.getUrlFileUpdates().length());
		assertTrue(db.getData("cantina").contains("K-1001"));
		assertEquals(17, db.getArticleUpdates().length());
		assertEquals("Datenschutz", db.getArticle(6076).title);
		// The first full sync sends two Articles requests, which the second sync below is compared
		// against.
		assertEquals(2, requests("Articles"));
		assertTrue(broadcast("action").containsAll(List.of("reload_profile", "reload_menu", "reload_userdata", "reload_article", "reload_badge")));
		assertEquals(17, broadcast("changearticle").size());
		assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getLong("lastsync", 0) > 0);

		// Cleared so that the checks below see only the second sync's broadcasts.
		shadowOf(app).clearBroadcastIntents();
		assertEquals("ok", syncAll());
		// The last request of the second sync is the Articles one, and it lists all 17 stored
		// articles under "articles". It is the only new Articles request (2 + 1 = 3), and it leads
		// to no changearticle broadcast and no menu or article reload.
		JSONObject lastArticles = server.requests.get(server.requests.size() - 1);
		assertEquals(17, lastArticles.getJSONObject("articles").length());
		assertEquals(3, requests("Articles"));
		assertTrue(broadcast("changearticle").isEmpty());
		assertFalse(broadcast("action").contains("reload_menu"));
		assertFalse(broadcast("action").contains("reload_article"));
	}

	@Test
	public void pwdAndNewpwdClearTheStoredPasswordAndAreBroadcast() throws Exception {
		// A wrong password makes the sync fail, clears "pwd" to an empty string and sends exactly
		// one broadcast, with action PWD.
		app.getDatabase().setSettings("pwd", "falsch");
		assertEquals("error", syncAll());
		assertEquals("", app.getDatabase().getSettingOrDefault("pwd", null));
		assertEquals(List.of("PWD"), broadcast("action"));

		shadowOf(app).clearBroadcastIntents();
		app.getDatabase().setSettings("pwd", AppUtils.sha256WithSalt("geheim123"));
		// Locked because the server thread reads state while answering.
		synchronized (server.state) {
			// Even with a correct salted password, a "newpwd" flag on the user fails the sync and
			// clears "pwd". The broadcast then carries NEWPWD and the registration code.
			server.state.getJSONObject("users").getJSONObject("1001").put("newpwd", "REG-4711");
		}
		assertEquals("error", syncAll());
		assertEquals("", app.getDatabase().getSettingOrDefault("pwd", null));
		assertEquals(List.of("NEWPWD"), broadcast("action"));
		assertEquals(List.of("REG-4711"), broadcast("registrationcode"));
	}

	@Test
	public void aFailedArticlesStepEndsTheSyncSoTheNextOneRuns() throws Exception {
		synchronized (server.state) {
			// An entry that is not an object makes the articles step fail. Only one Articles
			// request is made, so the sync stops at that step.
			server.state.getJSONArray("articles").put("not an article");
		}
		assertEquals("error", syncAll());
		assertEquals(1, requests("Articles"));

		synchronized (server.state) {
			// With the bad entry removed, the next sync runs normally and stores all 17 articles.
			server.state.getJSONArray("articles").remove(server.state.getJSONArray("articles").length() - 1);
		}
		assertEquals("ok", syncAll());
		assertEquals(17, app.getDatabase().getArticleUpdates().length());
	}

	@Test
	public void anArticlesPageTheAppCannotReadReportsOnlyTheError() throws Exception {
		synchronized (server.state) {
			// This entry has only an id and an update time. syncArticles then reports an error,
			// leaves "lastsync" at 0 and stores none of the page's articles.
			server.state.getJSONArray("articles").put(new JSONObject().put("id", 100).put("updated", "2024-06-01 00:00:00"));
		}
		assertEquals("error", Host.sync((ok, error) -> DataSync.syncArticles(app, ok, error)));
		assertEquals(0, PreferenceManager.getDefaultSharedPreferences(app).getLong("lastsync", 0));
		assertEquals(0, app.getDatabase().getArticleUpdates().length());
	}

	@Test
	public void webViewRequestsAreAnsweredFromTheStoreAndRaw() throws Exception {
		// The URL files are stored first, and interceptRequest answers from them. A stored URL
		// returns its mime type and body, and the favicon URL with a query returns status 404. The
		// font URL returns non-empty data, and an unknown URL returns null.
		assertEquals("ok", Host.sync((ok, error) -> DataSync.syncUrlFiles(app, ok, error)));

		WebView view = new WebView(app);
		WebResourceResponse css = DataSync.interceptRequest(view, "https://mobile-portal.example/static/app.css");
		assertEquals("text/css", css.getMimeType());
		assertEquals("body{font-family:sans-serif}", new String(css.getData().readAllBytes(), "UTF-8"));
		assertEquals(404, DataSync.interceptRequest(view, "https://mobile-portal.example/favicon.ico?v=2").getStatusCode());
		WebResourceResponse font = DataSync.interceptRequest(view, "https://cdn.example/fonts/MaterialIcons-Regular.woff2");
		assertTrue(font.getData().readAllBytes().length > 0);
		assertNull(DataSync.interceptRequest(view, "https://mobile-portal.example/static/other.css"));
	}
}
