/*
 * Drives the settings screen under Robolectric against a local ApiServer in which setUp registers
 * this device for person 1001. Each test builds the screen through settings(), which waits until
 * the device list has loaded. It taps entries by key or title prefix with tap() and checks each
 * screen the settings start through started(). Entries that need a password go through
 * passCheck(), which runs AuthorisationActivity with the seeded password and hands its result code
 * back, so the test sees what the settings do after a passed check. tearDown restores the static
 * flavor and closes the database, so no test leaks state into the next.
 */
package com.dalronia.mapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceManager;

import com.dalronia.mapp.authorisation.AuthorisationActivity;
import com.dalronia.mapp.authorisation.ChangeAuthorisationActivity;
import com.dalronia.mapp.data.DataSync;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowToast;

import apiserver.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	private ApiServer server;
	private MainApplication app;

	@Before
	public void setUp() throws Exception {
		app = (MainApplication) RuntimeEnvironment.getApplication();
		Host.start(app);
		server = Host.startServer();
		Host.register(app);
		// Adds this device to person 1001's devices under the same ANDROID_ID the app reports,
		// with a device type, so the device list treats it as this device; the edit is made while
		// holding server.state's monitor, as all edits to it in these tests are.
		synchronized (server.state) {
			server.state.getJSONObject("users").getJSONObject("1001").getJSONObject("devices").put(Host.ANDROID_ID, new JSONObject().put("devicetype", "Pixel 7"));
		}
	}

	@After
	public void tearDown() {
		// theMappFlavorShowsThePrivacyScreenAndLogsOut sets this static field, so it is reset here
		// or later tests would run in the wrong flavor.
		AppConfig.flavor = "meinenew";
		server.stop();
		app.closeDatabase();
	}

	/** The settings screen as the main screen starts it, once its device list has loaded. */
	private activity_settings_prefscreen settings() throws InterruptedException {
		activity_settings_prefscreen activity = Robolectric.buildActivity(activity_settings_prefscreen.class).setup().get();
		// The progress web view turns GONE once the device list has loaded; waiting for it keeps
		// taps and device assertions from racing that load.
		Host.runUntil(() -> activity.findViewById(R.id.progress_webview).getVisibility() == View.GONE);
		return activity;
	}

	/** Taps the entry with this key, or whose title starts with it, in the screen's list. */
	private static void tap(activity_settings_prefscreen activity, String keyOrTitle) {
		// Idles the main looper first, so pending list updates are applied before the adapter is
		// read.
		shadowOf(Looper.getMainLooper()).idle();
		ListView list = activity.getListView();
		ListAdapter adapter = list.getAdapter();
		// The adapter holds categories and entries as one flat list, so index i is the row that
		// gets clicked; the first match wins, so a title prefix shared by several entries selects
		// the topmost.
		for (int i = 0; i < adapter.getCount(); i++) {
			Preference p = (Preference) adapter.getItem(i);
			// String.valueOf turns a missing title into the text "null" instead of throwing.
			if (keyOrTitle.equals(p.getKey()) || String.valueOf(p.getTitle()).startsWith(keyOrTitle)) {
				list.performItemClick(null, i, adapter.getItemId(i));
				return;
			}
		}
		throw new AssertionError("no entry " + keyOrTitle);
	}

	private static Intent started(Activity activity, Class<?> screen, int requestCode) {
		// Takes the oldest recorded start-for-result, so successive calls check the starts in the
		// order the screen made them.
		ShadowActivity.IntentForResult next = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(screen.getName(), next.intent.getComponent().getClassName());
		assertEquals(requestCode, next.requestCode);
		return next.intent;
	}

	/** Runs the password screen the settings started and hands its result back. */
	private void passCheck(activity_settings_prefscreen settings, Intent check) throws InterruptedException {
		// Builds the password screen from the very intent the settings sent, so it runs with the
		// same extras.
		Activity activity = Robolectric.buildActivity(AuthorisationActivity.class, check).setup().get();
		((EditText) activity.findViewById(R.id.editTextAuthorisationPwd)).setText("geheim123");
		activity.findViewById(R.id.buttonAuthorisationPwd).performClick();
		// The password check may need a server round trip, so the activity finishes some time
		// after the click.
		Host.runUntil(activity::isFinishing);
		// Passing the same intent back lets Robolectric pair the result with the request code the
		// settings used; only the result code is returned, with no data intent.
		shadowOf(settings).receiveResult(check, shadowOf(activity).getResultCode(), null);
	}

	private static void confirm() throws InterruptedException {
		// Waits for the alert that the last tap raises, presses its positive button, then idles
		// the looper so the work that button posts runs before the next assertion.
		Host.runUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void entriesFollowTheStoredArticlesAndTheirVisibility() throws Exception {
		activity_settings_prefscreen activity = settings();
		assertEquals("Allgemein (V1.0)", activity.findPreference("prefcatallgemein").getTitle());
		assertNull(activity.findPreference("personalsettings"));
		assertNull(activity.findPreference("usefingerprint"));
		assertNull(activity.findPreference("logout"));
		// Without fingerprint hardware the entry is hidden, yet the store already holds "no" for
		// it.
		assertEquals("no", app.getDatabase().getSettingOrDefault("usefingerprint", ""));
		// With no articles synced yet, data protection has no article to open and only shows a
		// toast.
		tap(activity, "dataprotection");
		assertEquals(app.getString(R.string.entry_not_available), ShadowToast.getTextOfLatestToast());
		tap(activity, app.getString(R.string.change_pwd));
		// Change password opens its screen at once under request code 7, with no password check
		// first.
		started(activity, ChangeAuthorisationActivity.class, 7);

		assertEquals("ok", Host.sync((ok, error) -> DataSync.syncArticles(app, ok, error)));
		// A fresh screen is built after the sync, so its entries are read from the now filled
		// store.
		activity = settings();
		assertNull(activity.findPreference("vouchercode"));
		assertNull(activity.findPreference("newcardcode"));
		tap(activity, "dataprotection");
		assertEquals(6076, started(activity, FullscreenArticleView.class, 4).getLongExtra("id", 0));
		tap(activity, "personalsettings");
		// Without an active session, personal settings first asks for the password in check-only
		// mode and passes the article id along as openArticle.
		Intent check = started(activity, AuthorisationActivity.class, 1);
		assertTrue(check.getBooleanExtra("OnlyCheck", false));
		assertEquals(3408, check.getLongExtra("openArticle", 0));
		// With sessionActive set, the same tap skips the check and opens article 3408 directly.
		app.sessionActive = true;
		tap(activity, "personalsettings");
		assertEquals(3408, started(activity, FullscreenArticleView.class, 4).getLongExtra("id", 0));
	}

	@Test
	public void fingerprintUnlockIsSwitchedOnAfterAPasswordCheckAndOffAtOnce() throws Exception {
		// Granting the permission and reporting hardware makes the usefingerprint entry appear,
		// and it starts checked.
		shadowOf(app).grantPermissions(Manifest.permission.USE_FINGERPRINT);
		((ShadowFingerprintManager) Shadow.extract(app.getSystemService(FingerprintManager.class))).setIsHardwareDetected(true);
		activity_settings_prefscreen activity = settings();
		CheckBoxPreference box = (CheckBoxPreference) activity.findPreference("usefingerprint");
		assertTrue(box.isChecked());
		// Switching it off takes effect at once and is stored as "no".
		tap(activity, "usefingerprint");
		assertFalse(box.isChecked());
		assertEquals("no", app.getDatabase().getSettingOrDefault("usefingerprint", ""));

		// Switching it on instead asks for the password under request code 20, with UseBiometric
		// set to false; the box becomes checked and "yes" is stored only after the check passes.
		tap(activity, "usefingerprint");
		Intent check = started(activity, AuthorisationActivity.class, 20);
		assertFalse(check.getBooleanExtra("UseBiometric", true));
		passCheck(activity, check);
		assertTrue(box.isChecked());
		assertEquals("yes", app.getDatabase().getSettingOrDefault("usefingerprint", ""));
	}

	@Test
	public void theVoucherCodeIsEditedAfterAPasswordCheck() throws Exception {
		activity_settings_prefscreen activity = settings();
		tap(activity, "vouchercode");
		// The voucher entry needs a password check under request code 15. After the check, the
		// settings start the voucher screen with a plain startActivity, which
		// getNextStartedActivity reads.
		passCheck(activity, started(activity, AuthorisationActivity.class, 15));
		Activity voucher = Robolectric.buildActivity(activity_preference_vouchercode.class, shadowOf(activity).getNextStartedActivity()).setup().get();
		((EditText) voucher.findViewById(R.id.editTextVoucherCode)).setText(" abc-123 ");
		voucher.findViewById(R.id.preference_vouchercode_button_next).performClick();
		assertTrue(voucher.isFinishing());
		assertEquals("ABC-123", app.getDatabase().getSettingOrDefault("vouchercode", ""));
	}

	@Test
	public void theDeviceListMarksThisDeviceAndRemovesAnother() throws Exception {
		synchronized (server.state) {
			// With a limit of 2 and two devices registered, the list is full, so the title reads
			// 2/2 and no add-device entry is offered.
			server.state.getJSONObject("users").getJSONObject("1001").put("maxdevices", 2);
		}
		activity_settings_prefscreen activity = settings();
		PreferenceGroup devices = (PreferenceGroup) activity.findPreference(app.getString(R.string.prefcat));
		assertEquals("Geräte (2/2)", devices.getTitle());
		assertEquals(2, devices.getPreferenceCount());
		// The two rows may come in either position, so the row with order 0, which the screen
		// gives to this device, is picked.
		Preference first = devices.getPreference(0).getOrder() == 0 ? devices.getPreference(0) : devices.getPreference(1);
		assertEquals("Pixel 7 (dieses Gerät)", first.getTitle());
		assertNull(activity.findPreference(app.getString(R.string.adddevice)));
		// Removing another device asks for confirmation first.
		tap(activity, "Tablet im Büro");
		confirm();
		// The removal goes through the server, so the test waits for the title to count 1/2; after
		// that the server no longer holds the device and adding a device is offered again.
		Host.runUntil(() -> "Geräte (1/2)".equals(String.valueOf(devices.getTitle())));
		assertFalse(server.state.getJSONObject("users").getJSONObject("1001").getJSONObject("devices").has("tablet-0815"));
		assertNotNull(activity.findPreference(app.getString(R.string.adddevice)));
	}

	@Test
	public void aDeviceIsAddedWithACodeAfterTheServerChecksThePassword() throws Exception {
		activity_settings_prefscreen activity = settings();
		tap(activity, app.getString(R.string.adddevice));
		// Adding a device uses the full password check, with no OnlyCheck extra, and the check and
		// the add screen share request code 6.
		Intent check = started(activity, AuthorisationActivity.class, 6);
		assertFalse(check.hasExtra("OnlyCheck"));
		passCheck(activity, check);
		Activity add = Robolectric.buildActivity(activity_settings_adddevice.class, started(activity, activity_settings_adddevice.class, 6)).setup().get();
		TextView code = add.findViewById(R.id.textViewAddDeviceRegCode);
		// The registration code comes from the server, so the test waits for the text. It is a
		// 12-character key that the server's regcodes map to person 1001, and it is also drawn as
		// a 500-pixel-wide QR bitmap.
		Host.runUntil(() -> code.getText().length() > 0);
		assertEquals("1001", server.state.getJSONObject("regcodes").getString(code.getText().toString()));
		assertEquals(12, code.getText().length());
		ImageView qr = add.findViewById(R.id.imageView_adddevice_qrcode);
		assertEquals(500, ((BitmapDrawable) qr.getDrawable()).getBitmap().getWidth());
	}

	@Test
	public void theMappFlavorShowsThePrivacyScreenAndLogsOut() throws Exception {
		AppConfig.flavor = "mapp";
		activity_settings_prefscreen activity = settings();
		shadowOf(Looper.getMainLooper()).idle();
		// In the mapp flavor the screen shrinks to three rows.
		assertEquals(3, activity.getListView().getAdapter().getCount()); // the category, data protection and logout
		tap(activity, "dataprotection");
		Activity privacy = Robolectric.buildActivity(DatenschutzActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
		CheckBox tracking = privacy.findViewById(R.id.cbAnalytics);
		// The tracking checkbox stays hidden until the statement page reports it has loaded, which
		// the test triggers by calling the WebViewClient's onPageFinished directly.
		assertEquals(View.GONE, tracking.getVisibility());
		WebView statement = privacy.findViewById(R.id.tvDataprotectionStatement);
		assertTrue(shadowOf(statement).getLastLoadData().data.contains("Datenschutzerklärung"));
		shadowOf(statement).getWebViewClient().onPageFinished(statement, null);
		assertEquals(View.VISIBLE, tracking.getVisibility());
		// The box starts ticked, so one click stores false under tracking in the default shared
		// preferences.
		tracking.performClick();
		assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("tracking", true));

		// After confirming logout, the screen finishes with result code 4 for its caller.
		tap(activity, "logout");
		confirm();
		assertTrue(activity.isFinishing());
		assertEquals(4, shadowOf(activity).getResultCode());
	}
}
