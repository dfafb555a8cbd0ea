package com.dalronia.mapp.registration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.PendingIntent;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import androidx.preference.PreferenceManager;

import com.dalronia.mapp.AppConfig;
import com.dalronia.mapp.Host;
import com.dalronia.mapp.MainActivity;
import com.dalronia.mapp.MainApplication;
import com.dalronia.mapp.R;
import com.dalronia.mapp.data.DataSync;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;

import net.openid.appauth.AuthState;
import net.openid.appauth.AuthorizationException;
import net.openid.appauth.AuthorizationManagementActivity;
import net.openid.appauth.AuthorizationRequest;
import net.openid.appauth.AuthorizationService;
import net.openid.appauth.TokenRequest;
import net.openid.appauth.TokenResponse;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import apiserver.ApiServer;

/**
 * The OpenID sign-in of flavor "mapp". The provider is a sign-in service that is not rebuilt: its
 * token endpoint's answer is handed to AppAuth's token callback, which the shadow below keeps.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ActivityRegistrationTest.ShadowAuthorizationService.class, ActivityRegistrationTest.ShadowPendingResultActivity.class}, instrumentedPackages = "net.openid.appauth")
public class ActivityRegistrationTest {
	private ApiServer server;
	private MainApplication app;
	private ActivityRegistration activity;

	@Implements(AuthorizationService.class)
	public static class ShadowAuthorizationService {
		/**
		 * These fields are static and not reset between tests. A test must therefore run redirect,
		 * which stores a fresh request and callback, before calling tokens.
		 */
		static TokenRequest request;
		static AuthorizationService.TokenResponseCallback callback;

		@Implementation
		protected void performTokenRequest(TokenRequest request, AuthorizationService.TokenResponseCallback callback) {
			ShadowAuthorizationService.request = request;
			ShadowAuthorizationService.callback = callback;
		}
	}

	/** A device hands an activity a PendingIntent for its results (Robolectric gives null); here it is a broadcast. */
	@Implements(Activity.class)
	public static class ShadowPendingResultActivity extends ShadowActivity {
		@Implementation
		protected PendingIntent createPendingResult(int requestCode, Intent data, int flags) {
			// AppAuth fills in result extras when it sends this PendingIntent, which needs
			// FLAG_MUTABLE on recent Android versions.
			return PendingIntent.getBroadcast(RuntimeEnvironment.getApplication(), requestCode, data, flags | PendingIntent.FLAG_MUTABLE);
		}
	}

	@Before
	public void setUp() throws Exception {
		app = (MainApplication) RuntimeEnvironment.getApplication();
		Host.start(app);
		server = Host.startServer();
		// AppConfig.flavor is static, so tearDown puts its other value back for later tests.
		AppConfig.flavor = "mapp";
		shadowOf(app).grantPermissions(Manifest.permission.INTERNET);
		// A browser on the device, for AppAuth to open the provider's page in.
		PackageInfo browser = new PackageInfo();
		browser.packageName = "org.example.browser";
		browser.signatures = new Signature[] {new Signature("0102")};
		shadowOf(app.getPackageManager()).installPackage(browser);
		ComponentName browserActivity = new ComponentName(browser.packageName, browser.packageName + ".Main");
		IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
		filter.addCategory(Intent.CATEGORY_BROWSABLE);
		filter.addDataScheme("http");
		filter.addDataScheme("https");
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(browserActivity);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(browserActivity, filter);
		activity = Robolectric.buildActivity(ActivityRegistration.class).setup().get();
	}

	@After
	public void tearDown() {
		AppConfig.flavor = "meinenew";
		server.stop();
		app.closeDatabase();
	}

	/** Clicks a provider button and returns the start of the authorization request. */
	private Intent signIn(int button) throws Exception {
		activity.findViewById(button).performClick();
		// A click must start AppAuth's AuthorizationManagementActivity, whose authIntent opens the
		// provider's page with the app's redirect URI.
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(AuthorizationManagementActivity.class.getName(), started.getComponent().getClassName());
		Uri page = ((Intent) started.getParcelableExtra("authIntent")).getData();
		assertEquals("login.provider.example", page.getHost());
		assertEquals("exampleapp://oauth2callback", page.getQueryParameter("redirect_uri"));
		return started;
	}

	private static AuthorizationRequest request(Intent started) throws Exception {
		// The serialized request supplies the scope and the state that the redirect must echo.
		return AuthorizationRequest.jsonDeserialize(started.getStringExtra("authRequest"));
	}

	/**
	 * AppAuth opens the provider's page; the provider sends the browser back to the redirect URI
	 * with the given answer, and AppAuth's pending result reaches the activity.
	 */
	private void answer(Intent started, String query) throws Exception {
		ActivityController<AuthorizationManagementActivity> tab = Robolectric.buildActivity(AuthorizationManagementActivity.class, started).setup();
		// On start, the management activity opens exactly the page in authIntent.
		assertEquals(((Intent) started.getParcelableExtra("authIntent")).getData(), shadowOf(tab.get()).getNextStartedActivity().getData());
		// Pausing and handing in the redirect URI stands for the browser's return. The state is
		// copied from the request, as AppAuth matches it against the request.
		tab.pause().newIntent(AuthorizationManagementActivity.createResponseHandlingIntent(app,
				Uri.parse("exampleapp://oauth2callback?" + query + "&state=" + request(started).state))).resume();
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		// The last broadcast is the pending result created by ShadowPendingResultActivity. It is
		// passed on with request code 0.
		activity.onActivityResult(0, Activity.RESULT_OK, sent.get(sent.size() - 1));
	}

	/** The provider answers with a code. */
	private void redirect(Intent started) throws Exception {
		answer(started, "code=code-1");
		// The code from the redirect must reach the token request along with the same redirect
		// URI.
		assertEquals("code-1", ShadowAuthorizationService.request.authorizationCode);
		assertEquals("exampleapp://oauth2callback", ShadowAuthorizationService.request.redirectUri.toString());
	}

	private static String idToken(String sub) throws Exception {
		JSONObject claims = new JSONObject().put("sub", sub).put("name", "Erika").put("family_name", "Mustermann").put("email", "erika@example.com");
		Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
		// Builds a token in JWT form: URL-safe base64 without padding for a header and for claims
		// with sub, name, family_name and email. A fixed string sits in the signature position.
		return b64.encodeToString("{\"alg\":\"RS256\"}".getBytes(StandardCharsets.UTF_8)) + "." + b64.encodeToString(claims.toString().getBytes(StandardCharsets.UTF_8)) + ".c2ln";
	}

	private void tokens(String sub) throws Exception {
		ShadowAuthorizationService.callback.onTokenRequestCompleted(new TokenResponse.Builder(ShadowAuthorizationService.request)
				.setTokenType("Bearer").setAccessToken("access-1").setIdToken(idToken(sub)).build(), null);
		// Success finishes the activity, and a refusal shows an AlertDialog, so the wait stops on
		// whichever comes first.
		Host.runUntil(() -> activity.isFinishing() || ShadowDialog.getLatestDialog() instanceof androidx.appcompat.app.AlertDialog);
	}

	private String dialogMessage() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		// The latest dialog must still be showing, and its message is read from the standard
		// message view.
		assertTrue(dialog.isShowing());
		return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
	}

	@Test
	public void eachProviderButtonStartsTheAuthorizationRequestForItsProvider() throws Exception {
		int[] buttons = {R.id.btn_retry, R.id.btn_login_google, R.id.btn_login_microsoft, R.id.btn_login_facebook, R.id.btn_login_email};
		String[] scopes = {"", " signin_google", " signin_microsoft", " signin_facebook", " signin_email"};
		for (int i = 0; i < buttons.length; i++)
			assertEquals("profile email openid apps phone" + scopes[i], request(signIn(buttons[i])).scope);
	}

	@Test
	public void aCodeIsExchangedAndTheIdTokenRegistersTheDeviceWhichThenSyncs() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The main screen starts the registration wizard for a result, which is fed back to it
		// further down.
		Intent wizard = shadowOf(main).getNextStartedActivityForResult().intent;
		redirect(signIn(R.id.btn_login_google));
		tokens("1001");
		// Result code 1 marks a finished registration. The sub claim becomes persid, and the
		// AuthState keeps the same id token.
		assertEquals(1, shadowOf(activity).getResultCode());
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
		assertEquals("1001", prefs.getString("persid", null));
		assertEquals(idToken("1001"), AuthState.jsonDeserialize(prefs.getString("authstate", null)).getIdToken());
		JSONObject sent = server.requests.get(server.requests.size() - 1);
		assertEquals("newregistration", sent.getString("set"));
		// The display name sent is name and family_name joined by a space.
		assertEquals("Erika Mustermann", sent.getString("displayname"));
		assertEquals("erika@example.com", sent.getString("email"));
		assertEquals(idToken("1001"), sent.getString("id_token"));
		assertTrue(server.state.getJSONObject("users").getJSONObject("1001").getJSONObject("devices").has(Host.ANDROID_ID));

		// The main screen syncs the person's menus and articles, though this device has no app password.
		shadowOf(main).receiveResult(wizard, 1, null);
		// Returning result 1 to the main screen makes it sync. The wait ends when the list shows
		// three items, and all server menus are stored.
		Host.runUntil(() -> main.findViewById(R.id.recycler_view) != null && ((RecyclerView) main.findViewById(R.id.recycler_view)).getAdapter().getItemCount() == 3);
		assertEquals(server.state.getJSONArray("menu").length(), app.getDatabase().getMenus().size());
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "0f1e2d3c4b5a6978");
		// The server lists the device under Host.ANDROID_ID, and with a different id the profile
		// sync fails.
		assertEquals("error", Host.sync((ok, error) -> DataSync.syncProfile(app, ok, error)));
	}

	@Test
	public void aFailedExchangeShowsTheAuthorisationFailure() throws Exception {
		redirect(signIn(R.id.btn_login_email));
		// A failed exchange shows oauth_token_error and keeps the activity open. The positive
		// button closes the dialog.
		ShadowAuthorizationService.callback.onTokenRequestCompleted(null, AuthorizationException.GeneralErrors.NETWORK_ERROR);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(activity.getString(R.string.oauth_token_error), dialogMessage());
		assertFalse(activity.isFinishing());
		ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(ShadowDialog.getShownDialogs().stream().noneMatch(Dialog::isShowing));
	}

	@Test
	public void aSignInTheProviderRefusesLeavesNoDialogOpen() throws Exception {
		answer(signIn(R.id.btn_login_google), "error=access_denied");
		shadowOf(Looper.getMainLooper()).idle();
		// The provider's refusal opens a dialog but leaves none showing, and the activity stays
		// open.
		assertFalse(ShadowDialog.getShownDialogs().isEmpty());
		assertTrue(ShadowDialog.getShownDialogs().stream().noneMatch(Dialog::isShowing));
		assertFalse(activity.isFinishing());
	}

	@Test
	public void aRefusedRegistrationShowsTheServersMessageAndOffersALoginRetry() throws Exception {
		redirect(signIn(R.id.btn_login_microsoft));
		// The server knows no person 9999, so registration is refused. The server's own message is
		// shown, and the activity stays open.
		tokens("9999");
		assertFalse(activity.isFinishing());
		assertEquals("Registrierungscode oder Personalnummer unbekannt", dialogMessage());
		ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// After that dialog is confirmed, the retry button reads login_retry and a summary dialog
		// follows.
		assertEquals(activity.getString(R.string.login_retry), ((Button) activity.findViewById(R.id.btn_retry)).getText().toString());
		assertEquals(activity.getString(R.string.login_error_summary), dialogMessage());
	}
}
