/*
 * Robolectric tests drive FullscreenArticleView against a local ApiServer whose JSON state and the
 * app database start out synced with each other. Before each test, setUp starts Host, starts the
 * server, registers and runs a full DataSync. Each test then opens the activity with an article
 * id, idles the main looper and acts through the bottom navigation, the WebView clients,
 * broadcasts and dialogs. The RecordingWebView shadow records what the page was asked to load, and
 * the tests check that record. The tests share static state, AppConfig.flavor and
 * FullscreenArticleView.currentArticle, and tearDown resets the flavor.
 */
package com.dalronia.mapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.SearchManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.HttpAuthHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.preference.PreferenceManager;

import com.dalronia.mapp.data.DataSync;
import com.dalronia.mapp.data.MenuEntry;
import com.microsoft.aad.adal.AuthenticationActivity;
import com.microsoft.aad.adal.AuthenticationResult;
import com.microsoft.aad.adal.UserInfo;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import net.openid.appauth.AuthState;
import net.openid.appauth.AuthorizationRequest;
import net.openid.appauth.AuthorizationResponse;
import net.openid.appauth.AuthorizationServiceConfiguration;
import net.openid.appauth.ResponseTypeValues;
import net.openid.appauth.TokenResponse;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import apiserver.ApiServer;

/**
 * The shadows entry makes Robolectric use RecordingWebView for every WebView created in these
 * tests, including those inside PopupActivity and the sign-in page.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = FullscreenArticleViewTest.RecordingWebView.class)
public class FullscreenArticleViewTest {
	/** Robolectric's WebView, also keeping every URL and script loaded, posted or searched. */
	@Implements(WebView.class)
	public static class RecordingWebView extends ShadowWebView {
		/**
		 * Entries keep call order, and tests read the tail or fixed indexes. Posts are stored as
		 * "POST url body" and searches as "find query".
		 */
		public final List<String> loaded = new ArrayList<>();

		@Implementation
		protected void loadUrl(String url) {
			// The URL is recorded before the call to super, so getLastLoadedUrl from the base
			// shadow keeps working alongside the list.
			loaded.add(url);
			super.loadUrl(url);
		}

		@Implementation
		protected void postUrl(String url, byte[] data) {
			// The body bytes are turned into text with the platform default charset. There is no
			// super call, so a post never changes getLastLoadedUrl.
			loaded.add("POST " + url + " " + new String(data));
		}

		@Implementation
		protected void findAllAsync(String find) {
			loaded.add("find " + find);
		}
	}

	/**
	 * A fresh server and application are set up for every test and stopped or closed in tearDown.
	 */
	private ApiServer server;
	private MainApplication app;

	@Before
	public void setUp() throws Exception {
		app = (MainApplication) RuntimeEnvironment.getApplication();
		Host.start(app);
		server = Host.startServer();
		Host.register(app);
		assertEquals("ok", Host.sync((ok, error) -> DataSync.syncAll(app, ok, error)));
	}

	@After
	public void tearDown() {
		AppConfig.flavor = "meinenew";
		server.stop();
		app.closeDatabase();
	}

	private FullscreenArticleView open(Intent intent) {
		// setup() runs create, start and resume. Idling the main looper afterwards runs posted
		// work so the article is loaded before any assertion.
		FullscreenArticleView activity = Robolectric.buildActivity(FullscreenArticleView.class, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	private FullscreenArticleView open(long id) {
		// The long parameter makes the extra a long, whereas putExtra with an int literal would
		// store an int extra.
		return open(new Intent(app, FullscreenArticleView.class).putExtra("id", id));
	}

	private static RecordingWebView web(FullscreenArticleView activity) {
		// This cast works only because the Config annotation installs RecordingWebView as the
		// WebView shadow.
		return Shadow.extract(activity.webView);
	}

	private static WebViewClient client(FullscreenArticleView activity) {
		return shadowOf(activity.webView).getWebViewClient();
	}

	private static String message(Dialog dialog) {
		return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
	}

	/**
	 * Scans every menu entry for the bookmark's menuId, the article id plus 1000000, so article
	 * 112 matches menuId 1000112.
	 */
	private boolean bookmarked(long id) {
		for (MenuEntry entry : app.getDatabase().getMenus())
			if (entry.menuId == 1000000 + id)
				return true;
		return false;
	}

	@Test
	public void showsArticlesWithTheirParams() {
		// The saved article_size of 130 should reach the WebView as a text zoom of 130.
		app.getSharedPreferences("FullscreenArticleView", 0).edit().putInt("article_size", 130).commit();
		FullscreenArticleView activity = open(112);
		assertEquals("Kantinen-Portal", activity.getSupportActionBar().getTitle());
		assertEquals("https://portal.example/kantine", web(activity).getLastLoadedUrl());
		Menu bar = activity.bottomNavigation.getMenu();
		assertNull(bar.findItem(R.id.action_thumbup));
		assertTrue(bar.findItem(R.id.action_bookmark).isEnabled());
		assertTrue(bar.findItem(R.id.action_share).isEnabled());
		assertTrue(activity.webView.zoomEnabled);
		assertEquals(130, activity.webView.getSettings().getTextZoom());

		// Article 101 is loaded as HTML data with a base URL rather than by URL, its bookmark item
		// is disabled, and zoom is off.
		activity = open(101);
		assertTrue(web(activity).getLastLoadDataWithBaseURL().data.contains("Willkommen"));
		assertEquals("https://mobile-portal.example", web(activity).getLastLoadDataWithBaseURL().baseUrl);
		assertFalse(activity.bottomNavigation.getMenu().findItem(R.id.action_bookmark).isEnabled());
		assertFalse(activity.webView.zoomEnabled);

		assertEquals(View.GONE, open(111).bottomNavigation.getVisibility());

		// An id the database lacks leaves currentArticle null, and nothing is loaded by URL or by
		// data.
		activity = open(999);
		assertNull(FullscreenArticleView.currentArticle);
		assertNull(web(activity).getLastLoadedUrl());
		assertNull(web(activity).getLastLoadDataWithBaseURL());
	}

	@Test
	public void bookmarksAreSetAndRemovedAfterAConfirmation() throws Exception {
		FullscreenArticleView activity = open(112);
		// The first selection sets the bookmark without asking. runUntil waits for the
		// asynchronous round trip, until both the local menu entry and the server's bookmark for
		// user 1001 exist.
		activity.bottomNavigation.setSelectedItemId(R.id.action_bookmark);
		Host.runUntil(() -> bookmarked(112));
		assertTrue(server.state.getJSONObject("users").getJSONObject("1001").getJSONObject("bookmarks").has("112"));

		activity = open(112);
		// Once the bookmark exists, the same item asks for confirmation first, and only the
		// positive button removes it.
		activity.bottomNavigation.setSelectedItemId(R.id.action_bookmark);
		AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(activity.getString(R.string.bookmark_del_ask_summary), message(confirm));
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.runUntil(() -> !bookmarked(112));
	}

	@Test
	public void aLikeIsCountedOnceAndASecondOneIsRefused() throws Exception {
		FullscreenArticleView activity = open(101);
		activity.bottomNavigation.setSelectedItemId(R.id.action_thumbup);
		// The like is stored as the "likes" setting "101", and the badge then counts 1.
		Host.runUntil(() -> "101".equals(app.getDatabase().getSettingOrDefault("likes", "")));
		assertEquals(1, activity.bottomNavigation.getBadge(R.id.action_thumbup).getNumber());

		// A second like on the same article is refused with a dialog whose message contains
		// "bereits". runUntil waits because the refusal arrives asynchronously.
		activity.bottomNavigation.setSelectedItemId(R.id.action_thumbup);
		Host.runUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
		assertTrue(message(ShadowDialog.getLatestDialog()).contains("bereits"));
	}

	@Test
	public void shareSendsTheJumptoLink() {
		FullscreenArticleView activity = open(112);
		activity.bottomNavigation.setSelectedItemId(R.id.action_share);
		// Sharing starts a chooser that wraps ACTION_SEND. Its text is a Spanned whose first
		// URLSpan points to jumpto/112 under the API URL.
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		Spanned text = (Spanned) send.getCharSequenceExtra(Intent.EXTRA_TEXT);
		assertEquals(AppConfig.getApiUrl() + "/jumpto/112", text.getSpans(0, text.length(), URLSpan.class)[0].getURL());
	}

	@Test
	public void readAloudSpeaksInGermanAndAudioCheckShowsTheVolumeHint() throws Exception {
		FullscreenArticleView activity = open(101);
		AudioManager audio = app.getSystemService(AudioManager.class);
		// Media volume 0 should make the "audio off" hint visible once speech is requested.
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
		ShadowTextToSpeech.addLanguageAvailability(Locale.GERMANY);
		client(activity).shouldOverrideUrlLoading(activity.webView, "mapp://tts/Guten%20Tag");
		ShadowTextToSpeech tts = shadowOf(activity.tts);
		tts.getOnInitListener().onInit(TextToSpeech.SUCCESS);
		assertEquals("Guten Tag", tts.getLastSpokenText());
		assertEquals(Locale.GERMANY, tts.getCurrentLanguage());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.text_audiooff).getVisibility());

		// The link is 623 characters long. Joined together, the spoken pieces must equal the link,
		// so however the text is split, nothing is lost.
		String link = "https://portal.example/" + "k".repeat(600);
		client(activity).shouldOverrideUrlLoading(activity.webView, "mapp://tts/" + link);
		// The engine is looked up again and initialized again, because the activity's tts field
		// may hold a new engine after the second command.
		tts = shadowOf(activity.tts);
		tts.getOnInitListener().onInit(TextToSpeech.SUCCESS);
		assertEquals(link, String.join("", tts.getSpokenTextList()));
		UtteranceProgressListener engine = tts.getUtteranceProgressListener();
		// The error arrives on another thread, as it would from the speech engine. The toast
		// appears only after the main looper is idled, so the activity must post it to the main
		// thread, and it shows the utterance id "1".
		Thread binder = new Thread(() -> engine.onError("1"));
		binder.start();
		binder.join();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("1", ShadowToast.getTextOfLatestToast());

		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
		client(activity).shouldOverrideUrlLoading(activity.webView, "mapp://AudioCheck");
		assertEquals(View.GONE, activity.findViewById(R.id.text_audiooff).getVisibility());
	}

	@Test
	public void findInPageFromTheSearchViewAndFromActionSearch() {
		// The controller is kept so that newIntent can deliver a second intent. The id is given as
		// 102L so the extra is a long.
		ActivityController<FullscreenArticleView> controller = Robolectric.buildActivity(FullscreenArticleView.class,
				new Intent(app, FullscreenArticleView.class).putExtra("id", 102L)).setup();
		shadowOf(Looper.getMainLooper()).idle();
		Toolbar toolbar = controller.get().findViewById(R.id.toolbar);
		((SearchView) toolbar.getMenu().findItem(R.id.mnu_search).getActionView()).setQuery("Gleitzeit", true);
		// Submitting the SearchView and an ACTION_SEARCH intent both end in findAllAsync, in that
		// order. The intent also sends a broadcast whose searchFilter holds the query.
		controller.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "Juni"));
		List<String> loaded = web(controller.get()).loaded;
		assertEquals(List.of("find Gleitzeit", "find Juni"), loaded.subList(loaded.size() - 2, loaded.size()));
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		assertEquals("Juni", sent.get(sent.size() - 1).getStringExtra("searchFilter"));
	}

	@Test
	public void feedbackOpensTheFormWithAScreenshot() {
		FullscreenArticleView activity = open(112);
		// The feedback menu starts another FullscreenArticleView with id 1848 and a screenshot
		// extra.
		shadowOf(activity).clickMenuItem(R.id.mnu_feedback);
		Intent feedback = shadowOf(activity).getNextStartedActivity();
		assertEquals(1848L, feedback.getLongExtra("id", 0));
		String screenshot = feedback.getStringExtra("screenshot");
		activity = open(feedback);
		// Finishing the page load at the API URL injects two scripts in a fixed order. The first
		// passes the screenshot as a JPEG data URL, and the second passes the properties that
		// begin with persid 1001.
		client(activity).onPageFinished(activity.webView, AppConfig.getApiUrl());
		assertTrue(web(activity).loaded.get(0).contains("__setScreenshot('data:image/jpeg;base64," + screenshot + "')"));
		assertTrue(web(activity).loaded.get(1).contains("__setNEWProperties({\"persid\":\"1001\""));
	}

	@Test
	public void popupsFileUploadGeolocationAndBasicAuth() {
		FullscreenArticleView activity = open(112);
		WebChromeClient chrome = shadowOf(activity.webView).getWebChromeClient();
		WebView.WebViewTransport transport = activity.webView.new WebViewTransport();
		// Returning true from onCreateWindow means the popup is handled. The popup's WebView is
		// placed in the transport, and the popup must survive being recreated.
		assertTrue(chrome.onCreateWindow(activity.webView, false, true, Message.obtain(new Handler(Looper.getMainLooper()), 1, transport)));
		ActivityController<PopupActivity> popup = Robolectric.buildActivity(PopupActivity.class, shadowOf(activity).getNextStartedActivity()).setup();
		assertSame(popup.get().findViewById(R.id.popup_webViewContent), transport.getWebView());
		assertFalse(popup.recreate().get().isFinishing());

		List<Uri[]> files = new ArrayList<>();
		// The file chooser wraps ACTION_GET_CONTENT, and the picked Uri is passed back to the
		// callback as a one-element array.
		assertTrue(chrome.onShowFileChooser(activity.webView, files::add, null));
		Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
		Uri picked = Uri.parse("content://media/external/images/media/7");
		shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picked));
		assertEquals(picked, files.get(0)[0]);

		List<String> origins = new ArrayList<>();
		// Geolocation is allowed for the origin at once, and location permission is then requested
		// with code 14. Granting it reloads the page, so the article URL appears twice in the
		// record.
		chrome.onGeolocationPermissionsShowPrompt("https://portal.example", (origin, allow, retain) -> origins.add(origin + " " + allow));
		assertEquals(List.of("https://portal.example true"), origins);
		assertEquals(14, shadowOf(activity).getLastRequestedPermission().requestCode);
		activity.onRequestPermissionsResult(14, new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, new int[] {PackageManager.PERMISSION_GRANTED});
		assertEquals(2, Collections.frequency(web(activity).loaded, "https://portal.example/kantine"));

		List<String> credentials = new ArrayList<>();
		client(activity).onReceivedHttpAuthRequest(activity.webView, new HttpAuthHandler() {
			@Override
			public void proceed(String username, String password) {
				credentials.add(username + ":" + password);
			}
		}, "portal.example", "Kantine");
		AlertDialog login = (AlertDialog) ShadowDialog.getLatestDialog();
		// The login dialog's custom view holds one group whose first two children are the user
		// name and password fields, in that order.
		ViewGroup fields = (ViewGroup) ((ViewGroup) login.findViewById(androidx.appcompat.R.id.custom)).getChildAt(0);
		((EditText) fields.getChildAt(0)).setText("erika");
		((EditText) fields.getChildAt(1)).setText("geheim");
		login.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(List.of("erika:geheim"), credentials);
	}

	@Test
	public void pageCommandsFromBroadcastsAndLinks() throws Exception {
		FullscreenArticleView activity = open(101);
		// Broadcasts use the app id as their action. executeJS wraps the code as "javascript:...;
		// void 0", and reload_userdata calls __ReloadUserData only if the page defines it.
		app.sendBroadcast(new Intent(AppConfig.getAppId()).putExtra("executeJS", "alert(1)"));
		app.sendBroadcast(new Intent(AppConfig.getAppId()).putExtra("action", "reload_userdata"));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(web(activity).loaded.containsAll(List.of("javascript:alert(1); void 0",
				"javascript:if (typeof __ReloadUserData === 'function') __ReloadUserData(); void 0")));

		// Locked on the state object because the server's threads read it while serving the sync.
		synchronized (server.state) {
			server.state.getJSONArray("articles").getJSONObject(0).put("content", "<p>Neu</p>").put("updated", "2024-06-01 00:00:00");
		}
		// With a newer "updated" time, the sync reloads the open article, showing that the first
		// article in the server state is the one on screen.
		assertEquals("ok", Host.sync((ok, error) -> DataSync.syncAll(app, ok, error)));
		assertEquals("<p>Neu</p>", web(activity).getLastLoadDataWithBaseURL().data);

		// tel: links are handled by dialing, not by loading them in the page.
		assertTrue(client(activity).shouldOverrideUrlLoading(activity.webView, "tel:+4930123456"));
		assertEquals(Intent.ACTION_DIAL, shadowOf(activity).getNextStartedActivity().getAction());
		assertTrue(client(activity).shouldOverrideUrlLoading(activity.webView, "mapp://AddLoginButton/Profil/1"));
		client(activity).shouldOverrideUrlLoading(activity.webView, "mapp://CloseWindow/");
		assertTrue(activity.isFinishing());
	}

	/**
	 * The callback asserted later is built from this URL's redirect_uri and state S-1.
	 */
	private static final String LOGIN = "https://login.example/auth?client_id=portal&redirect_uri=https%3A%2F%2Fportal.example%2Fcallback&state=S-1";

	/** Flavor mapp, signed in with an access token that expires at the given time. */
	private void signInMapp(long expires) {
		AppConfig.flavor = "mapp";
		AuthorizationServiceConfiguration config = new AuthorizationServiceConfiguration(Uri.parse("https://login.example/auth"), Uri.parse("https://login.example/token"));
		AuthorizationResponse signIn = new AuthorizationResponse.Builder(new AuthorizationRequest.Builder(config, "mapp", ResponseTypeValues.CODE,
				Uri.parse("exampleapp://oauth2callback")).build()).setAuthorizationCode("C-1").build();
		AuthState state = new AuthState(signIn, null);
		state.update(new TokenResponse.Builder(signIn.createTokenExchangeRequest()).setIdToken("ID-1").setAccessToken("A-1").setRefreshToken("R-1")
				.setAccessTokenExpirationTime(expires).build(), null);
		// The AuthState holds tokens ID-1, A-1 and R-1 and is stored as JSON under "authstate",
		// where the activity reads it.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("authstate", state.jsonSerializeString()).commit();
	}

	@Test
	public void theMappLoginPageIsHandedTheStoredToken() throws Exception {
		// The token stays valid for an hour, so the login URL is answered right away. The callback
		// URL carries ID-1 as both access_token and id_token, and state S-1 is copied over.
		signInMapp(System.currentTimeMillis() + 3600000);
		FullscreenArticleView activity = open(112);
		assertTrue(client(activity).shouldOverrideUrlLoading(activity.webView, LOGIN));
		assertEquals("https://portal.example/callback?access_token=ID-1&id_token=ID-1&state=S-1", web(activity).getLastLoadedUrl());
	}

	@Test
	public void anExpiredTokenIsRefreshedAfterABookmarkWasSet() throws Exception {
		// The token expired a minute ago. After the bookmark's progress dialog closes, the login
		// link shows the dialog again, and the test waits until progressDialog is set back to
		// null.
		signInMapp(System.currentTimeMillis() - 60000);
		FullscreenArticleView activity = open(112);
		activity.bottomNavigation.setSelectedItemId(R.id.action_bookmark);
		Host.runUntil(() -> !activity.progressDialog.isShowing());
		assertTrue(client(activity).shouldOverrideUrlLoading(activity.webView, LOGIN));
		assertTrue(activity.progressDialog.isShowing());
		Host.runUntil(() -> activity.progressDialog == null);
	}

	@Test
	public void rewrittenLinksAreLoadedOrShownInTheirViewer() throws Exception {
		FullscreenArticleView activity = open(112);
		// Any URL starting with the key prefix has that prefix replaced by the value.
		FullscreenArticleView.currentArticle.onUrlRewrite = new JSONObject().put("http://intranet.example/", "https://portal.example/");
		assertTrue(client(activity).shouldOverrideUrlLoading(activity.webView, "http://intranet.example/speiseplan"));
		assertEquals("https://portal.example/speiseplan", web(activity).getLastLoadedUrl());
		// A rewritten PDF link opens a viewer activity whose url extra holds the rewritten
		// address, instead of loading in the page.
		assertTrue(client(activity).shouldOverrideUrlLoading(activity.webView, "http://intranet.example/plan.pdf"));
		assertEquals("https://portal.example/plan.pdf", shadowOf(activity).getNextStartedActivity().getStringExtra("url"));
		// A link that matches no rewrite returns false, so the WebView loads it itself.
		assertFalse(client(activity).shouldOverrideUrlLoading(activity.webView, "https://portal.example/kantine/karte"));
	}

	@Test
	public void azureSignInShowsTheErrorPageOfflineAndPostsTheTokenAfterASignIn() throws Exception {
		FullscreenArticleView activity = open(113);
		// Article 113 starts the sign-in activity for a result once asynchronous work finishes.
		// Its login page carries the user as login_hint, with "@" encoded as %40.
		Host.runUntil(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
		Intent signIn = shadowOf(activity).getNextStartedActivityForResult().intent;
		AuthenticationActivity page = Robolectric.buildActivity(AuthenticationActivity.class, signIn).setup().get();
		WebView login = ReflectionHelpers.getField(page, "mWebView");
		String url = shadowOf(login).getLastLoadedUrl();
		assertTrue(url.startsWith(AppConfig.getLoginUrl() + "?") && url.contains("login_hint=EM1001%40CORP.EXAMPLE"));
		// A host lookup error makes the sign-in page finish with a result. Fed back to the
		// article, that result shows an error page built with loadData that names the error.
		shadowOf(login).getWebViewClient().onReceivedError(login, WebViewClient.ERROR_HOST_LOOKUP, "net::ERR_NAME_NOT_RESOLVED", url);
		shadowOf(activity).receiveResult(signIn, shadowOf(page).getResultCode(), shadowOf(page).getResultIntent());
		Host.runUntil(() -> web(activity).getLastLoadData() != null);
		assertTrue(web(activity).getLastLoadData().data.contains("ERR_NAME_NOT_RESOLVED"));

		// AuthenticationResult is created by reflection with a token, an expiry an hour ahead and
		// user info for EM1001.
		new InteractiveAuthCallback(activity).onSuccess(ReflectionHelpers.callConstructor(AuthenticationResult.class,
				from(String.class, "TOKEN-1"), from(String.class, null), from(Date.class, new Date(System.currentTimeMillis() + 3600000)),
				from(boolean.class, false), from(UserInfo.class, new UserInfo("a1b2c3", "Erika", "Mustermann", null, "EM1001@CORP.EXAMPLE")),
				from(String.class, "TENANT_ID"), from(String.class, "ID-1"), from(Date.class, null), from(String.class, AppConfig.getClientId())));
		shadowOf(Looper.getMainLooper()).idle();
		List<String> loaded = web(activity).loaded;
		// A successful interactive sign-in posts id_token=TOKEN-1 and a URL-encoded AppProxyState
		// JSON state to the article's address.
		assertTrue(loaded.get(loaded.size() - 1).startsWith("POST https://apps.corp.example/reisekosten id_token=TOKEN-1&state=AppProxyState:%7B"));
	}

	@Test
	public void theSessionTimerClosesOnlyNonPublicArticles() {
		FullscreenArticleView internal = open(112);
		// Six idle minutes close the non-public article 112.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(6));
		assertTrue(internal.isFinishing());

		FullscreenArticleView open = open(101);
		// Article 101 stays open after the same six minutes.
		open.onUserInteraction();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(6));
		assertFalse(open.isFinishing());
	}

	@Test
	public void anAzureSignInWithoutUserInfoShowsTheErrorPage() throws Exception {
		FullscreenArticleView activity = open(113);
		Host.runUntil(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
		AuthenticationResult noUser = ReflectionHelpers.callConstructor(AuthenticationResult.class,
				from(String.class, "TOKEN-1"), from(String.class, null), from(Date.class, new Date(System.currentTimeMillis() + 3600000)),
				from(boolean.class, false), from(UserInfo.class, null),
				from(String.class, "TENANT_ID"), from(String.class, null), from(Date.class, null), from(String.class, AppConfig.getClientId()));
		// Both the silent and the interactive success path are checked with a result that has no
		// user info.
		for (Runnable signIn : new Runnable[] {() -> new SilentAuthCallback(activity).onSuccess(noUser), () -> new InteractiveAuthCallback(activity).onSuccess(noUser)}) {
			// Clearing the page data first means each check proves that the callback just run
			// loaded the error page itself.
			activity.webView.loadData("", null, null);
			signIn.run();
			shadowOf(Looper.getMainLooper()).idle();
			assertTrue(web(activity).getLastLoadData().data.contains("nicht von der Musterfirma verwaltet"));
		}
	}
}
