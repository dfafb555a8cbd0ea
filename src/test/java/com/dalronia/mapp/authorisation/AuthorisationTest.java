/*
 * Exercises AuthorisationActivity and ChangeAuthorisationActivity against the server, with persid
 * 1001 in the default preferences. Tests type through submit(), which clicks only an enabled
 * button, so input that is too short or does not match shows as a disabled button and no request.
 * Failures are read through dialogMessage(). Successes are read from the result code, the salted
 * hash kept under pwd and the requests the server logged. In check-only mode with a stored hash,
 * the password or fingerprint is accepted without any server request. A pass marks the session
 * active, starts the session timer and opens the article passed in.
 */
package com.dalronia.mapp.authorisation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.hardware.fingerprint.FingerprintManager;
import android.os.CountDownTimer;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceManager;

import com.dalronia.mapp.AppUtils;
import com.dalronia.mapp.FullscreenArticleView;
import com.dalronia.mapp.Host;
import com.dalronia.mapp.MainApplication;
import com.dalronia.mapp.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowFingerprintManager;

import apiserver.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class AuthorisationTest {
	private ApiServer server;
	private MainApplication app;

	@Before
	public void setUp() throws Exception {
		app = (MainApplication) RuntimeEnvironment.getApplication();
		Host.start(app);
		server = Host.startServer();
		// commit() writes synchronously, so persid is in place before any activity is built.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("persid", "1001").commit();
	}

	@After
	public void tearDown() {
		server.stop();
		app.closeDatabase();
	}

	private String storedPwd() {
		return app.getDatabase().getSettingOrDefault("pwd", "");
	}

	/** The message of the alert shown last, once one is shown. */
	static String dialogMessage() throws InterruptedException {
		// Waits until an AlertDialog is showing, then dismisses it, so the next call waits for a
		// new alert rather than returning this one again.
		Host.runUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
		Dialog dialog = ShadowDialog.getLatestDialog();
		String message = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
		dialog.dismiss();
		return message;
	}

	static void submit(Activity activity, int field, String text, int button) {
		((EditText) activity.findViewById(field)).setText(text);
		View submit = activity.findViewById(button);
		// A disabled button is left unclicked, and the caller asserts that it stayed disabled.
		if (submit.isEnabled())
			submit.performClick();
	}

	private static Intent check(long openArticle) {
		// OnlyCheck with an article id is the same request the settings screen sends for personal
		// settings.
		return new Intent(RuntimeEnvironment.getApplication(), AuthorisationActivity.class).putExtra("OnlyCheck", true).putExtra("openArticle", openArticle);
	}

	private void assertUnlocked(Activity activity, CountDownTimer timer, long article) {
		assertTrue(activity.isFinishing());
		assertEquals(13, shadowOf(activity).getResultCode());
		assertTrue(app.sessionActive);
		assertTrue(shadowOf(timer).hasStarted());
		Intent opened = shadowOf(activity).getNextStartedActivity();
		assertEquals(FullscreenArticleView.class.getName(), opened.getComponent().getClassName());
		assertEquals(article, opened.getLongExtra("id", 0));
	}

	private CountDownTimer freshTimer() {
		// Installs a new, unstarted timer as app.sessionTimer, so hasStarted() in assertUnlocked
		// proves the unlock started it.
		return app.sessionTimer = new CountDownTimer(1000, 1000) {
			public void onTick(long millisUntilFinished) {
			}

			public void onFinish() {
			}
		};
	}

	@Test
	public void theServerChecksThePasswordAndOnlyTheRightOneIsStored() throws Exception {
		AuthorisationActivity activity = Robolectric.buildActivity(AuthorisationActivity.class, new Intent(app, AuthorisationActivity.class)).setup().get();
		// A five-character password leaves the button disabled, so no request reaches the server.
		submit(activity, R.id.editTextAuthorisationPwd, "gehei", R.id.buttonAuthorisationPwd);
		assertFalse(activity.findViewById(R.id.buttonAuthorisationPwd).isEnabled());
		assertTrue(server.requests.isEmpty());

		// A wrong password shows error_pwd, clears the field and stores no hash.
		submit(activity, R.id.editTextAuthorisationPwd, "falsch123", R.id.buttonAuthorisationPwd);
		assertEquals(app.getString(R.string.error_pwd), dialogMessage());
		assertEquals("", ((EditText) activity.findViewById(R.id.editTextAuthorisationPwd)).getText().toString());
		assertEquals("", storedPwd());

		submit(activity, R.id.editTextAuthorisationPwd, "geheim123", R.id.buttonAuthorisationPwd);
		// The right password finishes with result code 2 and stores its salted SHA-256. Its check
		// request is at index 1, after the failed attempt's, and carries that hash as pwd rather
		// than the plain text.
		Host.runUntil(activity::isFinishing);
		assertEquals(2, shadowOf(activity).getResultCode());
		assertEquals(AppUtils.sha256WithSalt("geheim123"), storedPwd());
		JSONObject request = server.requests.get(1);
		assertEquals("chkpwd", request.getString("get"));
		assertEquals(storedPwd(), request.getString("pwd"));
	}

	@Test
	public void theLocalCheckUnlocksTheSessionAndOpensTheArticle() throws Exception {
		// With a hash already stored, check-only mode accepts the password without any server
		// request.
		app.getDatabase().setSettings("pwd", AppUtils.sha256WithSalt("geheim123"));
		CountDownTimer timer = freshTimer();
		AuthorisationActivity activity = Robolectric.buildActivity(AuthorisationActivity.class, check(103)).setup().get();
		submit(activity, R.id.editTextAuthorisationPwd, "falsch123", R.id.buttonAuthorisationPwd);
		assertEquals(app.getString(R.string.error_pwd), dialogMessage());
		assertFalse(activity.isFinishing());
		assertFalse(app.sessionActive);

		submit(activity, R.id.editTextAuthorisationPwd, "geheim123", R.id.buttonAuthorisationPwd);
		assertUnlocked(activity, timer, 103);
		assertTrue(server.requests.isEmpty());
	}

	@Test
	public void aFingerprintUnlocksLikeThePassword() throws Exception {
		shadowOf(app).grantPermissions(Manifest.permission.USE_FINGERPRINT);
		ActivityController<AuthorisationActivity> controller = Robolectric.buildActivity(AuthorisationActivity.class, check(103));
		// Both the app's and the activity's FingerprintManager are set up with hardware and one
		// enrolled fingerprint, since each context can hand out its own instance.
		for (FingerprintManager manager : new FingerprintManager[] {app.getSystemService(FingerprintManager.class), controller.get().getSystemService(FingerprintManager.class)}) {
			ShadowFingerprintManager shadow = Shadow.extract(manager);
			shadow.setIsHardwareDetected(true);
			shadow.setDefaultFingerprints(1);
		}
		CountDownTimer timer = freshTimer();
		AuthorisationActivity activity = controller.setup().get();
		// The fingerprint dialog is shown once the activity is created; its status view is kept to
		// be checked after the scan.
		TextView status = activity.fingerprintDialog.getDialog().findViewById(R.id.fingerprint_status);
		assertFalse(activity.isFinishing());
		((ShadowFingerprintManager) Shadow.extract(activity.getSystemService(FingerprintManager.class))).authenticationSucceeds();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(app.getString(R.string.fingerprint_success), status.getText().toString());
		assertFalse(activity.fingerprintDialog.isAdded());
		assertUnlocked(activity, timer, 103);
	}

	@Test
	public void theFirstPasswordIsSetWithoutTheOldOne() throws Exception {
		synchronized (server.state) {
			// An empty pwdhash on the server, together with the registrationcode extra, gives the
			// first-password form, in which the old-password field is hidden.
			server.state.getJSONObject("users").getJSONObject("1001").put("pwdhash", "");
		}
		Intent intent = new Intent(app, ChangeAuthorisationActivity.class).putExtra("registrationcode", "#");
		ChangeAuthorisationActivity activity = Robolectric.buildActivity(ChangeAuthorisationActivity.class, intent).setup().get();
		assertEquals(View.GONE, activity.findViewById(R.id.editTextAuthorisationOldPwd).getVisibility());
		((EditText) activity.findViewById(R.id.editTextAuthorisationNewPwd)).setText("neues123");
		// Entries that differ, and a five-character pair, both keep the button disabled and send
		// nothing.
		submit(activity, R.id.editTextAuthorisationNewPwd2, "neues124", R.id.buttonAuthorisationSetPwd);
		assertFalse(activity.findViewById(R.id.buttonAuthorisationSetPwd).isEnabled());
		((EditText) activity.findViewById(R.id.editTextAuthorisationNewPwd)).setText("neu12");
		submit(activity, R.id.editTextAuthorisationNewPwd2, "neu12", R.id.buttonAuthorisationSetPwd);
		assertFalse(activity.findViewById(R.id.buttonAuthorisationSetPwd).isEnabled());
		assertTrue(server.requests.isEmpty());

		((EditText) activity.findViewById(R.id.editTextAuthorisationNewPwd)).setText("neues123");
		submit(activity, R.id.editTextAuthorisationNewPwd2, "neues123", R.id.buttonAuthorisationSetPwd);
		// Matching entries finish with result code 8 and store the new salted hash.
		Host.runUntil(activity::isFinishing);
		assertEquals(8, shadowOf(activity).getResultCode());
		assertEquals(AppUtils.sha256WithSalt("neues123"), storedPwd());
	}

	@Test
	public void changingThePasswordNeedsTheOldOne() throws Exception {
		ChangeAuthorisationActivity activity = Robolectric.buildActivity(ChangeAuthorisationActivity.class, new Intent(app, ChangeAuthorisationActivity.class)).setup().get();
		((EditText) activity.findViewById(R.id.editTextAuthorisationNewPwd)).setText("neues123");
		((EditText) activity.findViewById(R.id.editTextAuthorisationNewPwd2)).setText("neues123");
		// A wrong old password shows this message and leaves the screen open.
		submit(activity, R.id.editTextAuthorisationOldPwd, "falsch123", R.id.buttonAuthorisationSetPwd);
		assertEquals("Das alte Passwort ist falsch", dialogMessage());
		assertFalse(activity.isFinishing());

		// With the right old password, the new one is stored and the screen finishes with result
		// code 8.
		submit(activity, R.id.editTextAuthorisationOldPwd, "geheim123", R.id.buttonAuthorisationSetPwd);
		Host.runUntil(activity::isFinishing);
		assertEquals(8, shadowOf(activity).getResultCode());
		assertEquals(AppUtils.sha256WithSalt("neues123"), storedPwd());
	}
}
