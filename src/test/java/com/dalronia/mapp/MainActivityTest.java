/*
 * Robolectric tests of the main screen, its navigation, its sync and the results and broadcasts it
 * handles. Each test starts the host and server and resets the last-screen statics. It usually
 * registers the seeded person, which syncs once, then launches through the launcher's chain of
 * activities. Views are then driven by clicks and synthetic touches while time passes in 16 ms
 * frames, and the tests check titles, list counts and the next activity the app started. The
 * server's JSON state is edited before a sync to shape what the app receives. tearDown undoes the
 * statics that tests change, because they outlive each test.
 */
package com.dalronia.mapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.Gravity;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.dalronia.mapp.authorisation.AuthorisationActivity;
import com.dalronia.mapp.data.DataSync;
import com.dalronia.mapp.fragments.ArticleListFragment;
import com.github.clans.fab.FloatingActionButton;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Base64;

import net.openid.appauth.AuthState;
import net.openid.appauth.AuthorizationServiceConfiguration;
import net.openid.appauth.TokenRequest;
import net.openid.appauth.TokenResponse;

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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import apiserver.ApiServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.PlayServices.class, instrumentedPackages = "com.google.android.gms.common")
public class MainActivityTest {
	/**
	 * A new server each test; its state and requests lists are what the tests edit and inspect.
	 */
	private ApiServer server;
	private MainApplication app;
	/**
	 * Set by launch() or directly by a test, and read by idle() and title(). It is null until
	 * then.
	 */
	private MainActivity main;

	@Before
	public void setUp() throws Exception {
		app = (MainApplication) RuntimeEnvironment.getApplication();
		Host.start(app);
		server = Host.startServer();
		// The last screen is kept in statics across activities (and so across tests).
		Field selected = MainActivity.class.getDeclaredField("selectedId");
		selected.setAccessible(true);
		// Both are reset to the values the home-screen assertions expect, so an earlier test's
		// navigation does not decide where the next launch starts.
		selected.setInt(null, -9999);
		Field title = MainActivity.class.getDeclaredField("selectedTitle");
		title.setAccessible(true);
		title.set(null, "Aktuell");
	}

	@After
	public void tearDown() {
		// Flavor and backPressBlocked are statics that several tests change. Both are put back
		// here so the next test starts from the default flavor with back unblocked.
		server.stop();
		app.closeDatabase();
		AppConfig.flavor = "meinenew";
		MainActivity.backPressBlocked = false;
	}

	/** The seeded person's device after registration: persid, password and one sync. */
	private void register() throws Exception {
		Host.register(app);
		sync();
	}

	private void sync() throws Exception {
		// Runs the full sync through Host.sync and fails unless the ok callback ran.
		assertEquals("ok", Host.sync((ok, error) -> DataSync.syncAll(app, ok, error)));
	}

	private void addMenu(int id, int parent, String title) throws Exception {
		// Appends a menu row to the server state, so it must come before the sync that should
		// deliver it. In these tests a parent of -3 lands in the bottom bar, -2 in the options
		// menu and 0 as a drawer group.
		server.state.getJSONArray("menu").put(new JSONObject().put("id", id).put("parent_menu_id", parent).put("title", title)
				.put("picture", "").put("sortorder", 9).put("updated", "2024-06-01 10:00:00"));
	}

	private MainActivity launch() throws Exception {
		// The cast fails if the launch chain ends elsewhere; an unregistered device stops at the
		// registration screen.
		return main = (MainActivity) Host.launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
	}

	/** The next activity the app started, with one of its extras: ".Class extra". */
	private String next(String extra) {
		// Each call consumes one queued intent. It returns null when none is queued; the extra
		// reads "null" when the intent has no extras or lacks that key. Example: an article opened
		// with id 101 gives ".FullscreenArticleView 101".
		Intent intent = shadowOf(app).getNextStartedActivity();
		return intent == null ? null : intent.getComponent().getShortClassName() + " " + (intent.getExtras() == null ? null : intent.getExtras().get(extra));
	}

	/** Lets time pass, with the screen drawing a frame every 16 ms (which runs the views' animations). */
	private void idle(long ms) {
		// Frames run while t < ms. For 100 ms that is t = 0, 16, ..., 96, seven frames and 112 ms
		// of looper time. Only a laid-out window, with width above 0, is drawn onto the 1×1
		// bitmap.
		for (long t = 0; t < ms; t += 16) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
			View root = main == null ? null : main.getWindow().getDecorView();
			if (root != null && root.getWidth() > 0)
				root.draw(new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)));
		}
	}

	private String title() {
		return ((Toolbar) main.findViewById(R.id.toolbar)).getTitle().toString();
	}

	/**
	 * The first y is ACTION_DOWN, the last ACTION_UP and any between ACTION_MOVE, all at the same
	 * x and 20 ms apart. With ys of 10, 60, 200, 400, 700, 700 the finger goes down at 10 and
	 * lifts at 700 after 100 ms. A single y sends only DOWN, because the first check wins.
	 */
	private static void touch(View view, float x, float... ys) {
		long t = SystemClock.uptimeMillis();
		for (int i = 0; i < ys.length; i++) {
			int action = i == 0 ? MotionEvent.ACTION_DOWN : i == ys.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, action, x, ys[i], 0));
		}
	}

	private static void tap(RecyclerView list, int position) {
		// The item must be laid out and on screen, otherwise findViewByPosition returns null. The
		// touch is at its left edge, halfway down, with DOWN and UP at the same point.
		View item = list.getLayoutManager().findViewByPosition(position);
		float y = (item.getTop() + item.getBottom()) / 2f;
		touch(list, item.getLeft(), y, y);
	}

	@Test
	public void launcherStartsTheMainScreenWhichSendsAFirstStartToTheWizard() throws Exception {
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// On an unregistered device each flavor's chain ends on its own registration screen.
		assertEquals("RegisterActivity", Host.launch(launcher).getClass().getSimpleName());
		AppConfig.flavor = "mapp";
		assertEquals("ActivityRegistration", Host.launch(launcher).getClass().getSimpleName());

		// A splash started from the system's notification-settings entry forwards to MainActivity
		// with an article id.
		Robolectric.buildActivity(SplashActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Notification.INTENT_CATEGORY_NOTIFICATION_PREFERENCES)).setup();
		assertEquals(".MainActivity 1928", next("article_id"));
		// a browser's link to either flavor's start page
		for (String flavor : new String[] {"meinenew", "mapp"}) {
			AppConfig.flavor = flavor;
			Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(AppConfig.getWebUrl() + "/")).addCategory(Intent.CATEGORY_BROWSABLE);
			// Resolving through the manifest's intent filters checks that each flavor's web start
			// page is claimed by SplashActivity before the splash is run on it.
			ActivityInfo found = app.getPackageManager().resolveActivity(link, PackageManager.MATCH_DEFAULT_ONLY).activityInfo;
			assertEquals(SplashActivity.class.getName(), found.name);
			Robolectric.buildActivity(SplashActivity.class, link.setClassName(found.packageName, found.name)).setup();
			assertEquals(".MainActivity 24", next("article_id"));
		}
	}

	@Test
	public void registrationResultsLeadToThePasswordScreensOrClose() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The wizard is started for a result at creation. Replaying it with different result codes
		// selects three branches: 3 with a code, 1, and any other code.
		Intent wizard = shadowOf(main).getNextStartedActivityForResult().intent;
		shadowOf(main).receiveResult(wizard, 3, new Intent().putExtra("registrationcode", "ABCDEF123456"));
		assertEquals(".authorisation.ChangeAuthorisationActivity ABCDEF123456", next("registrationcode"));
		shadowOf(main).receiveResult(wizard, 1, null);
		assertEquals(".authorisation.AuthorisationActivity false", next("OnlyCheck"));
		shadowOf(main).receiveResult(wizard, 17, null);
		assertTrue(main.isFinishing());
	}

	@Test
	public void drawerGroupsOpenAndCloseAndAChildOpensItsMenu() throws Exception {
		register();
		launch();
		ExpandableListView drawer = main.findViewById(R.id.drawer_list);
		((DrawerLayout) main.findViewById(R.id.drawer_layout)).openDrawer(Gravity.START, false);
		idle(100);
		// Two top-level groups. The flat positions below shift as groups open: with group 0 open,
		// its children take positions 1 and 2 and group 1 sits at 3. Opening group 1 closes group
		// 0, so group 1 then sits at 1, and clicking it again closes it.
		assertEquals(2, drawer.getCount());
		drawer.performItemClick(drawer.getChildAt(0), 0, 0);
		idle(500);
		assertTrue(drawer.isGroupExpanded(0));
		assertEquals("Neuigkeiten", ((TextView) drawer.getChildAt(1).findViewById(R.id.textTitle)).getText().toString());
		drawer.performItemClick(drawer.getChildAt(3), 3, 0);
		idle(500);
		assertFalse(drawer.isGroupExpanded(0));
		assertTrue(drawer.isGroupExpanded(1));
		drawer.performItemClick(drawer.getChildAt(1), 1, 0);
		idle(500);
		assertFalse(drawer.isGroupExpanded(1));

		// With group 0 reopened, position 1 is its first child. Clicking it changes the screen and
		// closes the drawer.
		drawer.performItemClick(drawer.getChildAt(0), 0, 0);
		idle(500);
		drawer.performItemClick(drawer.getChildAt(1), 1, 0);
		idle(500);
		assertEquals("Neuigkeiten", title());
		assertFalse(((DrawerLayout) main.findViewById(R.id.drawer_layout)).isDrawerOpen(Gravity.START));
	}

	@Test
	public void homeListIsAListOnAPhoneAndAGridOnAWideScreen() throws Exception {
		register();
		launch();
		assertEquals("Aktuell", title());
		RecyclerView list = main.findViewById(R.id.recycler_view);
		assertEquals(3, list.getAdapter().getItemCount());
		assertTrue(list.getLayoutManager() instanceof PreCachingLayoutManager);

		// New qualifiers reach only activities created after the change, so the screen is launched
		// again.
		RuntimeEnvironment.setQualifiers("w1000dp");
		list = launch().findViewById(R.id.recycler_view);
		assertEquals(3, ((StaggeredGridLayoutManager) list.getLayoutManager()).getSpanCount());
	}

	@Test
	public void aTapOpensAnArticleByItsVisibility() throws Exception {
		// Under Robolectric a WebView has no height of its own: give every preview one.
		for (int i = 1; i < 3; i++)
			server.state.getJSONArray("articles").getJSONObject(i).put("params", "{\"previewheight\":\"100\"}");
		// Article 101 opens at once. 102 asks for authorisation until a session is active, and 103
		// asks even with one.
		register();
		RecyclerView list = launch().findViewById(R.id.recycler_view);
		tap(list, 0);
		assertEquals(".FullscreenArticleView 101", next("id"));
		tap(list, 1);
		assertEquals(".authorisation.AuthorisationActivity 102", next("openArticle"));
		app.sessionActive = true;
		tap(list, 1);
		assertEquals(".FullscreenArticleView 102", next("id"));
		tap(list, 2);
		assertEquals(".authorisation.AuthorisationActivity 103", next("openArticle"));
	}

	@Test
	public void pullToRefreshSyncsAndReportsAFailureAlsoAfterTheListWasLeft() throws Exception {
		register();
		launch();
		SwipeRefreshLayout swipe = main.findViewById(R.id.swipelistView_recycler_view);
		// Cleared so index 0 below is the refresh's first request and not one from the
		// registration sync.
		server.requests.clear();
		// A downward drag of 690 px, long enough to start the refresh.
		touch(swipe, 100, 10, 60, 200, 400, 700, 700);
		assertTrue(swipe.isRefreshing());
		// Robolectric runs the spinner's animation without telling the view that it ended, which is
		// where the layout calls its listener: that call is made here.
		Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
		listener.setAccessible(true);
		SwipeRefreshLayout.OnRefreshListener refresh = (SwipeRefreshLayout.OnRefreshListener) listener.get(swipe);
		refresh.onRefresh();
		// Back stays blocked while the sync runs and is released when it ends, on success or
		// failure.
		assertTrue(MainActivity.backPressBlocked);
		Host.runUntil(() -> !swipe.isRefreshing());
		assertEquals("profile", server.requests.get(0).getString("get"));
		assertFalse(MainActivity.backPressBlocked);

		// a menu entry the sync cannot read fails it while another menu is shown
		server.state.getJSONArray("menu").put(new JSONObject());
		refresh.onRefresh();
		main.selectItem(12, "Neuigkeiten");
		Host.runUntil(() -> !MainActivity.backPressBlocked);
		assertEquals(app.getString(R.string.connection_error), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void bottomBarAndFloatingMenuOpenTheirEntries() throws Exception {
		// With the extra entry the bar holds four items, found by their menu ids.
		addMenu(1000105, -3, "Sommerfest");
		register();
		launch();
		BottomNavigationView bar = main.findViewById(R.id.gaggeredlist_bottom_navigation);
		assertEquals(4, bar.getMenu().size());
		bar.findViewById(41).performClick();
		idle(100);
		assertEquals("Termine", title());
		// Looked up again because switching screens can replace the bar's view.
		bar = main.findViewById(R.id.gaggeredlist_bottom_navigation);
		bar.findViewById(1000105).performClick();
		assertEquals(".FullscreenArticleView 105", next("id"));

		// The floating menu is a static on the fragment; its buttons are found by label and not by
		// id.
		ArticleListFragment.floatingActionMenu.open(false);
		for (int i = 0; i < ArticleListFragment.floatingActionMenu.getChildCount(); i++) {
			View child = ArticleListFragment.floatingActionMenu.getChildAt(i);
			if (child instanceof FloatingActionButton && "Suche".equals(((FloatingActionButton) child).getLabelText()))
				child.performClick();
		}
		idle(500);
		assertEquals("Suche", title());
		assertFalse(ArticleListFragment.floatingActionMenu.isOpened());
	}

	@Test
	public void searchShowsTheResultsAndATapOpensOne() throws Exception {
		register();
		launch();
		SearchView search = (SearchView) ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().findItem(R.id.mnu_search).getActionView();
		search.findViewById(R.id.search_button).performClick();
		idle(100);
		// The true argument submits the query. Results appear as plain strings in the list.
		search.setQuery("sommerfest", true);
		idle(100);
		ListView results = main.findViewById(R.id.search_results);
		assertEquals(1, results.getCount());
		assertEquals("Sommerfest", results.getItemAtPosition(0));
		results.performItemClick(results.getChildAt(0), 0, 0);
		assertEquals(".FullscreenArticleView 105", next("id"));
		search.setQuery("nichts", true);
		idle(100);
		// With no match the list shows one placeholder row holding the no-entries text.
		assertEquals(app.getString(R.string.no_entries_available), results.getItemAtPosition(0));
	}

	@Test
	public void optionsMenuOpensTheImprintAndTheSettings() throws Exception {
		// Id -9996 opens the imprint as a web page in the app. Id -9998 starts an activity for a
		// result with request code 5.
		addMenu(-9996, -2, "Impressum");
		register();
		launch();
		Menu menu = ((Toolbar) main.findViewById(R.id.toolbar)).getMenu();
		menu.performIdentifierAction(-9996, 0);
		idle(100);
		assertEquals("Impressum", title());
		String imprint = shadowOf((WebView) main.findViewById(R.id.webViewFragmentWebView)).getLastLoadData().data;
		// The page is loaded as base64 data, so it is decoded before the heading is checked.
		assertTrue(new String(Base64.getMimeDecoder().decode(imprint)).contains("<h1>Impressum</h1>"));
		menu.performIdentifierAction(-9998, 0);
		assertEquals(5, shadowOf(main).getNextStartedActivityForResult().requestCode);
	}

	@Test
	public void profileHeaderShowsTheNameAndPictureOfTheProfile() throws Exception {
		// The profile picture travels base64-encoded, read from a drawable in the sources. The
		// header shows it as a bitmap 24 px wide.
		server.state.getJSONObject("users").getJSONObject("1001").getJSONObject("profile")
				.put("picture", Base64.getEncoder().encodeToString(Files.readAllBytes(Path.of("src/main/res/drawable/thumbs_up.png"))));
		register();
		launch();
		assertEquals("Erika Mustermann", ((TextView) main.findViewById(R.id.profilename)).getText().toString());
		assertEquals(24, ((BitmapDrawable) ((ImageView) main.findViewById(R.id.profilecircleView)).getDrawable()).getBitmap().getWidth());
	}

	@Test
	public void mappProfileHeaderShowsTheNameAndTheDownloadedPictureOfTheIdToken() throws Exception {
		AppConfig.flavor = "mapp";
		// The mapp flavor takes the profile from a stored AuthState and not from the sync. The
		// middle segment of the id token is the claims JSON, base64url-encoded without padding.
		AuthorizationServiceConfiguration config = new AuthorizationServiceConfiguration(Uri.parse(server.baseUrl() + "/auth"), Uri.parse(server.baseUrl() + "/token"));
		TokenRequest request = new TokenRequest.Builder(config, "client").setAuthorizationCode("code").setRedirectUri(Uri.parse("exampleapp://oauth2callback")).build();
		JSONObject claims = new JSONObject().put("sub", "1001").put("name", "Erika").put("family_name", "Mustermann").put("picture", server.baseUrl() + "/static/bild.png");
		AuthState state = new AuthState(config);
		// Long.MAX_VALUE / 2 puts expiry far in the future, so the access token counts as
		// unexpired.
		state.update(new TokenResponse.Builder(request).setTokenType("Bearer").setAccessToken("access").setAccessTokenExpirationTime(Long.MAX_VALUE / 2)
				.setIdToken("e30." + Base64.getUrlEncoder().withoutPadding().encodeToString(claims.toString().getBytes()) + ".c2ln").build(), null);
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("authstate", state.jsonSerializeString()).commit();
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertEquals("Erika Mustermann", ((TextView) main.findViewById(R.id.profilename)).getText().toString());
		ImageView picture = main.findViewById(R.id.profilecircleView);
		// The picture is fetched from the server asynchronously, so the test waits for a bitmap,
		// then checks its 8 px width.
		Host.runUntil(() -> picture.getDrawable() instanceof BitmapDrawable);
		assertEquals(8, ((BitmapDrawable) picture.getDrawable()).getBitmap().getWidth());
	}

	@Test
	public void aStartWithAnActiveSessionSyncsAndTheListFollows() throws Exception {
		register();
		// A copy made through toString, so the new article shares no object with the original. It
		// has id 120 and one placement in menu 1 with the same fixed start and end time strings.
		JSONObject article = new JSONObject(server.state.getJSONArray("articles").getJSONObject(0).toString()).put("id", 120)
				.put("menue", new JSONArray().put(new JSONObject().put("menue_id", 1).put("starttime", "0000-00-00 00:00:00").put("endtime", "0000-00-00 00:00:00").put("sortorder", 9)));
		server.state.getJSONArray("articles").put(article);
		app.sessionActive = true;
		RecyclerView list = launch().findViewById(R.id.recycler_view);
		// Three items come from the database at once; the start-up sync with the active session
		// then adds the fourth.
		assertEquals(3, list.getAdapter().getItemCount());
		Host.runUntil(() -> list.getAdapter().getItemCount() == 4);
	}

	@Test
	public void backClosesTheDrawerAndTheMenuThenGoesHomeThenCloses() throws Exception {
		register();
		launch();
		DrawerLayout drawerLayout = main.findViewById(R.id.drawer_layout);
		drawerLayout.openDrawer(Gravity.START, false);
		main.onBackPressed();
		idle(500);
		assertFalse(drawerLayout.isDrawerOpen(Gravity.START));
		ArticleListFragment.floatingActionMenu.open(false);
		idle(500);
		main.onBackPressed();
		idle(500);
		assertFalse(ArticleListFragment.floatingActionMenu.isOpened());

		main.selectItem(12, "Neuigkeiten");
		// While back is blocked the screen stays; unblocked, back returns home, and back on home
		// finishes the activity.
		MainActivity.backPressBlocked = true;
		main.onBackPressed();
		idle(100);
		assertEquals("Neuigkeiten", title());
		MainActivity.backPressBlocked = false;
		main.onBackPressed();
		idle(100);
		assertEquals("Aktuell", title());
		assertFalse(main.isFinishing());
		main.onBackPressed();
		assertTrue(main.isFinishing());
	}

	@Test
	public void dataSaverBannerShowsAndOpensTheSystemSetting() throws Exception {
		register();
		assertEquals(View.GONE, launch().findViewById(R.id.text_savemode).getVisibility());
		// Turning on background restriction makes a fresh launch show the banner. Clicking it
		// opens the system setting for this package.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setRestrictBackgroundStatus(ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED);
		View banner = launch().findViewById(R.id.text_savemode);
		assertEquals(View.VISIBLE, banner.getVisibility());
		banner.performClick();
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertEquals(Settings.ACTION_IGNORE_BACKGROUND_DATA_RESTRICTIONS_SETTINGS, intent.getAction());
		assertEquals("package:com.dalronia.mapp", intent.getDataString());
	}

	@Test
	public void deepLinkAndArticleIdOpenTheArticleSyncingItFirst() throws Exception {
		register();
		// Article 105 is already in the database, so the link opens it without a sync.
		Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(AppConfig.getApiUrl() + "/jumpto/105"))).setup();
		assertEquals(".FullscreenArticleView 105", next("id"));

		// Article 120 exists only on the server: the id in the extra starts a sync under a
		// progress dialog and opens the article once the dialog closes.
		JSONObject article = new JSONObject(server.state.getJSONArray("articles").getJSONObject(0).toString()).put("id", 120);
		server.state.getJSONArray("articles").put(article);
		Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("article_id", 120L)).setup();
		Host.runUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
		assertEquals(".FullscreenArticleView 120", next("id"));

		// An id the sync does not deliver opens nothing and shows the not-available toast.
		Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("article_id", 999L)).setup();
		Host.runUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
		assertNull(next("id"));
		assertEquals(app.getString(R.string.entry_not_available), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void broadcastsReloadTheScreenAndAskForThePassword() throws Exception {
		register();
		launch();
		addMenu(50, 0, "Neu");
		server.state.getJSONObject("users").getJSONObject("1001").getJSONObject("profile").put("firstname", "Eva");
		// The sync reaches the running screen, which picks up the third drawer group and the new
		// first name without a relaunch.
		sync();
		assertEquals(3, ((ExpandableListView) main.findViewById(R.id.drawer_list)).getCount());
		assertEquals("Eva Mustermann", ((TextView) main.findViewById(R.id.profilename)).getText().toString());

		// A pending new password makes the sync fail and starts the password change with that
		// code. The next failing sync asks for the password, with no OnlyCheck extra.
		server.state.getJSONObject("users").getJSONObject("1001").put("newpwd", "NEWCODE12345");
		assertEquals("error", Host.sync((ok, error) -> DataSync.syncAll(app, ok, error)));
		assertEquals(".authorisation.ChangeAuthorisationActivity NEWCODE12345", next("registrationcode"));
		assertEquals("error", Host.sync((ok, error) -> DataSync.syncAll(app, ok, error)));
		assertEquals(".authorisation.AuthorisationActivity null", next("OnlyCheck"));

		app.getDatabase().setSettings("pwd", AppUtils.sha256WithSalt("geheim123"));
		server.state.getJSONObject("users").getJSONObject("1001").remove("newpwd");
		// Result code 2 from the authorisation screen starts a sync under a progress dialog; an
		// updateprogress broadcast writes its maximum into the dialog's message.
		shadowOf(main).receiveResult(new Intent(main, AuthorisationActivity.class), 2, null);
		ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
		main.sendBroadcast(new Intent(AppConfig.getAppId()).putExtra("action", "updateprogress").putExtra("maxval", 7));
		idle(10);
		assertTrue(shadowOf(progress).getMessage().toString().contains("7"));
		Host.runUntil(() -> !progress.isShowing());

		// A device-delete broadcast on the app id's action finishes the screen.
		main.sendBroadcast(new Intent(AppConfig.getAppId()).putExtra("device", "delete"));
		idle(10);
		assertTrue(main.isFinishing());
	}

	@Test
	@Config(shadows = Host.Topics.class, instrumentedPackages = "com.google.firebase.messaging")
	public void settingsResultDeviceRemovedClearsTheDataAndCloses() throws Exception {
		register();
		launch();
		((Toolbar) main.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(-9998, 0);
		// Result code 4 from the settings screen clears the preferences and the database,
		// unsubscribes the person's topic and finishes the activity.
		shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, 4, null);
		idle(10);
		assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getAll().isEmpty());
		assertNull(app.getDatabase().getArticle(101));
		assertTrue(main.isFinishing());
		assertTrue(Host.Topics.unsubscribed.contains("U1001"));
	}
}
