/*
 * Runs RegisterActivity's registration wizard under Robolectric against an ApiServer started
 * through Host, checking each step's fragment, when Next is enabled, the result code the activity
 * finishes with, the persid in the default shared preferences and the device entry in the server's
 * state. setUp starts Host and the server and grants INTERNET before building the activity, and
 * tearDown stops the server and closes the app's database after every test. All helpers act on
 * that one activity, and register is shared by the three tests that submit a code typed by hand.
 */
package com.dalronia.mapp.registration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.os.Looper;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import com.dalronia.mapp.Host;
import com.dalronia.mapp.MainApplication;
import com.dalronia.mapp.R;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.journeyapps.barcodescanner.BarcodeResult;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import apiserver.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class RegisterActivityTest {
	private ApiServer server;
	private MainApplication app;
	private RegisterActivity activity;

	@Before
	public void setUp() throws Exception {
		app = (MainApplication) RuntimeEnvironment.getApplication();
		Host.start(app);
		server = Host.startServer();
		shadowOf(app).grantPermissions(Manifest.permission.INTERNET);
		activity = Robolectric.buildActivity(RegisterActivity.class).setup().get();
	}

	@After
	public void tearDown() {
		server.stop();
		app.closeDatabase();
	}

	private Button button(int id) {
		return activity.findViewById(id);
	}

	/**
	 * Idling first matters: a click queues its fragment transaction on the main looper, so reading
	 * the container without it would still return the previous step.
	 */
	private Fragment step() {
		shadowOf(Looper.getMainLooper()).idle();
		return activity.getSupportFragmentManager().findFragmentById(R.id.registration_fragmentcontainer);
	}

	private void click(int id) {
		button(id).performClick();
		step();
	}

	/**
	 * Sets the text without idling the looper, yet the tests read Next's enabled state straight
	 * after, so they expect the screen to react to the change at once.
	 */
	private void type(int id, String text) {
		((TextView) activity.findViewById(id)).setText(text);
	}

	/**
	 * Takes the latest dialog Robolectric recorded and fails if it is no longer showing, so a
	 * dismissed dialog cannot pass as the current one.
	 */
	private String dialogMessage() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
	}

	/** Walks the wizard with Next (and one Prev) from the welcome step to the submission. */
	private void register(String code, String persid) throws Exception {
		assertTrue(step() instanceof StartFragment);
		click(R.id.registration_button_next);
		assertTrue(step() instanceof QrCodeFragment);
		// On the QR step Next carries the skip label, and pressing it leads to entering the code
		// by hand.
		assertEquals(activity.getString(R.string.skip), button(R.id.registration_button_next).getText().toString());
		click(R.id.registration_button_next);
		type(R.id.editTextRegistrationCode, code);
		click(R.id.registration_button_next);
		assertTrue(step() instanceof PrivacyStatementFragment);
		// Next stays off until the conditions checkbox is ticked; the Prev and Next round trip
		// below checks that the typed code survives going back.
		assertFalse(button(R.id.registration_button_next).isEnabled());
		click(R.id.registration_button_prev);
		assertEquals(code, ((TextView) activity.findViewById(R.id.editTextRegistrationCode)).getText().toString());
		click(R.id.registration_button_next);
		((CheckBox) activity.findViewById(R.id.checkBoxAcceptConditions)).setChecked(true);
		click(R.id.registration_button_next);
		assertTrue(step() instanceof PersIdFragment);
		type(R.id.editTextPersId, persid);
		click(R.id.registration_button_next);
		// Success finishes the activity and failure shows an AppCompat alert dialog, so waiting
		// for either lets each calling test read its outcome.
		Host.runUntil(() -> activity.isFinishing() || ShadowDialog.getLatestDialog() instanceof androidx.appcompat.app.AlertDialog);
	}

	private String storedPersid() {
		return PreferenceManager.getDefaultSharedPreferences(app).getString("persid", null);
	}

	@Test
	public void aCodeOfAPersonWithAPasswordRegistersAndEndsWithResult1() throws Exception {
		register("K7QM2XPA9RTE", "1001");
		assertEquals(1, shadowOf(activity).getResultCode());
		assertEquals("1001", storedPersid());
		// The registration must have put a device under user 1001 keyed by Host.ANDROID_ID, with a
		// non-empty device type.
		JSONObject device = server.state.getJSONObject("users").getJSONObject("1001").getJSONObject("devices").getJSONObject(Host.ANDROID_ID);
		assertFalse(device.getString("devicetype").isEmpty());
	}

	@Test
	public void aCodeOfAPersonWithoutPasswordEndsWithResult3AndTheCode() throws Exception {
		register("W4NB8ZLC3HUD", "1002");
		assertEquals(3, shadowOf(activity).getResultCode());
		// The code comes back in the result intent's "registrationcode" extra, and the persid is
		// stored all the same.
		assertEquals("W4NB8ZLC3HUD", shadowOf(activity).getResultIntent().getStringExtra("registrationcode"));
		assertEquals("1002", storedPersid());
	}

	@Test
	public void anUnknownCodeShowsTheServersMessageAndStays() throws Exception {
		register("ZZZZZZZZZZZZ", "1001");
		assertFalse(activity.isFinishing());
		assertEquals("Registrierungscode oder Personalnummer unbekannt", dialogMessage());
		assertTrue(step() instanceof PersIdFragment);
		assertEquals(null, storedPersid());
	}

	@Test
	public void backAtTheWelcomeStepEndsWithResult17() {
		// Back from the QR step returns to the welcome step; only a second back there finishes the
		// activity, with result 17.
		click(R.id.registration_button_next);
		activity.onBackPressed();
		assertTrue(step() instanceof StartFragment);
		assertFalse(activity.isFinishing());
		activity.onBackPressed();
		assertEquals(17, shadowOf(activity).getResultCode());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void nextWaitsForA12CharacterCodeAndAPersonalNumberOf4() {
		click(R.id.registration_button_next);
		click(R.id.registration_button_next);
		assertFalse(button(R.id.registration_button_next).isEnabled());
		type(R.id.editTextRegistrationCode, "K7QM2XPA9RT");
		assertFalse(button(R.id.registration_button_next).isEnabled());
		type(R.id.editTextRegistrationCode, "K7QM2XPA9RTE");
		assertTrue(button(R.id.registration_button_next).isEnabled());
		click(R.id.registration_button_next);
		((CheckBox) activity.findViewById(R.id.checkBoxAcceptConditions)).setChecked(true);
		click(R.id.registration_button_next);

		// Three digits show the pers_input_wrong error and disable Next; the fourth digit clears
		// the error to an empty text.
		type(R.id.editTextPersId, "100");
		assertEquals(activity.getString(R.string.pers_input_wrong), ((TextView) activity.findViewById(R.id.textViewError)).getText().toString());
		assertFalse(button(R.id.registration_button_next).isEnabled());
		type(R.id.editTextPersId, "1001");
		assertEquals("", ((TextView) activity.findViewById(R.id.textViewError)).getText().toString());
		assertTrue(button(R.id.registration_button_next).isEnabled());
	}

	/**
	 * Hands a zxing result straight to the fragment's barcodeCallback, bypassing the camera;
	 * step() is cast, so the QR step must be current, and the second step applies whatever the
	 * callback queued.
	 */
	private void scan(String text) {
		((QrCodeFragment) step()).barcodeCallback.barcodeResult(new BarcodeResult(new Result(text, null, null, BarcodeFormat.QR_CODE), null));
		step();
	}

	@Test
	public void aScannedRegistrationCodeLeadsOnAndOneWithPersidRegisters() throws Exception {
		click(R.id.registration_button_next);
		// Text without the MAPPREGCODE prefix shows qr_error_long; clicking the dialog's positive
		// button (button1) dismisses it before the next scan.
		scan("https://example.org/kein-code");
		assertEquals(activity.getString(R.string.qr_error_long), dialogMessage());
		ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();

		// The prefix plus a 12-character code fills in the code and moves on to the privacy step;
		// two Prev clicks then return to the QR step.
		scan("MAPPREGCODEK7QM2XPA9RTE");
		assertTrue(step() instanceof PrivacyStatementFragment);
		click(R.id.registration_button_prev);
		assertEquals("K7QM2XPA9RTE", ((TextView) activity.findViewById(R.id.editTextRegistrationCode)).getText().toString());
		click(R.id.registration_button_prev);

		// Appending ";1001" also supplies the personal number, so the wizard registers with no
		// further input and finishes with result 1.
		scan("MAPPREGCODEK7QM2XPA9RTE;1001");
		Host.runUntil(activity::isFinishing);
		assertEquals(1, shadowOf(activity).getResultCode());
		assertEquals("1001", storedPersid());
	}
}
