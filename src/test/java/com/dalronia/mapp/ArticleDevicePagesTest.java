package com.dalronia.mapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.nfc.INfcTag;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;


import com.dalronia.mapp.data.DataSync;
import com.dalronia.mapp.nfc.ActivityNFCAuth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.internal.Storage;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.CompoundBarcodeView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import org.altbeacon.beacon.Beacon;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import apiserver.ApiServer;

/** The pages of an article that reach a device or a viewer: image, PDF, camera, QR code, Google Fit and NFC. */
@RunWith(RobolectricTestRunner.class)
public class ArticleDevicePagesTest {
	/**
	 * Started fresh for each test. Its state holds the synced data, including the files the pages
	 * show.
	 */
	private ApiServer server;
	private MainApplication app;
	/**
	 * Article 101, taken through onCreate to onResume by setup().
	 */
	private FullscreenArticleView article;

	@Before
	public void setUp() throws Exception {
		app = (MainApplication) RuntimeEnvironment.getApplication();
		Host.start(app);
		server = Host.startServer();
		// The network permission is granted before registration and sync contact the server.
		shadowOf(app).grantPermissions(Manifest.permission.INTERNET);
		Host.register(app);
		// Every test needs a full sync first; any answer other than "ok" fails setUp.
		assertEquals("ok", Host.sync((ok, error) -> DataSync.syncAll(app, ok, error)));
		// The extra "id" selects the article that the activity shows.
		article = Robolectric.buildActivity(FullscreenArticleView.class,
				new Intent(app, FullscreenArticleView.class).putExtra("id", 101L)).setup().get();
	}

	@After
	public void tearDown() {
		// Stops the server and closes the database, so the next test's setUp opens them again.
		server.stop();
		app.closeDatabase();
	}

	/** The page navigates to url, as the WebView asks its client. */
	private void navigate(String url) {
		// Calls the client the way the WebView would for a link, so the article's command handling
		// runs without a real page.
		shadowOf(article.webView).getWebViewClient().shouldOverrideUrlLoading(article.webView, url);
		// Idling the main looper runs whatever the command posted, such as loading a javascript:
		// URL.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private String page() {
		// The last loaded javascript: URL is how each command answers the page.
		return shadowOf(article.webView).getLastLoadedUrl();
	}

	private <T extends Activity> T started(Class<T> type) {
		// Takes the next activity the article started, and fails if it is of another class.
		Intent intent = shadowOf(article).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		// Built from the intent the article sent, so its extras arrive as they would in the app.
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** Builds the activity started for a result, runs it through done, and hands its result back to the article. */
	private <T extends Activity> void forResult(Class<T> type, int requestCode, Consumer<T> done) throws Exception {
		// Fails unless the next activity started for a result has the expected class and request
		// code.
		IntentForResult request = shadowOf(article).getNextStartedActivityForResult();
		assertEquals(type.getName(), request.intent.getComponent().getClassName());
		assertEquals(requestCode, request.requestCode);
		T activity = Robolectric.buildActivity(type, request.intent).setup().get();
		done.accept(activity);
		// Carries on only once the activity is finishing, so its result is set before it is passed
		// on.
		Host.runUntil(activity::isFinishing);
		// The result code and intent the activity set are given to the article's onActivityResult
		// directly, as the system would deliver them.
		article.onActivityResult(requestCode, shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
	}

	private byte[] urlFile(int index) throws Exception {
		// Reads under the server's lock, since the server may change its state from its own
		// thread.
		synchronized (server.state) {
			// Each entry's rawdata is base64. In the tests below, index 2 is the image and index 3
			// the PDF.
			return Base64.getDecoder().decode(server.state.getJSONArray("urlfiles").getJSONObject(index).getString("rawdata"));
		}
	}

	@Test
	public void imagesFromTheServerAndInlineAreShown() throws Exception {
		// A plain link to a PNG opens ActivityImageViewer instead of loading in the article.
		navigate(server.baseUrl() + "/static/bild.png");
		ActivityImageViewer viewer = started(ActivityImageViewer.class);
		ZoomableWebView view = viewer.findViewById(R.id.img_page_container);
		Host.runUntil(() -> shadowOf(view).getLastLoadDataWithBaseURL() != null);
		File saved = new File(app.getCacheDir(), "image.tmp");
		assertTrue(shadowOf(view).getLastLoadDataWithBaseURL().data.contains("src=\"file://" + saved + "\""));
		assertEquals("file://" + saved, shadowOf(view).getLastLoadDataWithBaseURL().baseUrl);
		// The saved bytes must equal the server's file exactly.
		assertArrayEquals(urlFile(2), Files.readAllBytes(saved.toPath()));

		// The FullscreenImage command with the same URL leads to the same saved file.
		navigate("mapp://FullscreenImage/" + server.baseUrl() + "/static/bild.png");
		ZoomableWebView commanded = started(ActivityImageViewer.class).findViewById(R.id.img_page_container);
		Host.runUntil(() -> shadowOf(commanded).getLastLoadDataWithBaseURL() != null);
		assertTrue(shadowOf(commanded).getLastLoadDataWithBaseURL().data.contains("src=\"file://" + saved + "\""));

		// A data: URL is shown inline with nothing downloaded, so the page source holds the data
		// URL itself.
		String inline = "data:image/png;base64," + Base64.getEncoder().encodeToString(urlFile(2));
		navigate(inline);
		ZoomableWebView inlineView = started(ActivityImageViewer.class).findViewById(R.id.img_page_container);
		assertTrue(shadowOf(inlineView).getLastLoadDataWithBaseURL().data.contains("src=\"" + inline + "\""));
	}

	@Test
	public void pdfsFromTheServerAndInlineShowTheirPageCount() throws Exception {
		// A PDF link opens ActivityPDF, which shows "Seite 1 von 2" for the server's two-page file
		// once it has loaded.
		navigate(server.baseUrl() + "/static/dokument.pdf");
		ActivityPDF viewer = started(ActivityPDF.class);
		TextView indicator = viewer.findViewById(R.id.text_page_indicator);
		Host.runUntil(() -> indicator.getText().length() > 0);
		assertEquals("Seite 1 von 2", indicator.getText().toString());

		// The same PDF as inline base64 is checked at once, with no waiting.
		navigate("data:application/pdf;base64," + Base64.getEncoder().encodeToString(urlFile(3)));
		assertEquals("Seite 1 von 2", ((TextView) started(ActivityPDF.class).findViewById(R.id.text_page_indicator)).getText().toString());
	}

	/**
	 * Grants the permission, then delivers the answer under request code 18.
	 */
	private static void grantCamera(ActivityCamera camera) {
		shadowOf(camera.getApplication()).grantPermissions(Manifest.permission.CAMERA);
		camera.onRequestPermissionsResult(18, new String[] {Manifest.permission.CAMERA}, new int[] {PackageManager.PERMISSION_GRANTED});
	}

	@Test
	public void aPictureGoesBackToThePageUnfilteredOrAfterItsChecksFailed() throws Exception {
		// With only an id, the picture goes back unchecked and the last argument is the empty
		// object.
		navigate("mapp://GetPicture/{\"id\":7}");
		forResult(ActivityCamera.class, 2002, camera -> {
			grantCamera(camera);
			camera.findViewById(R.id.fab).performClick();
		});
		// Base64 of a JPEG begins with "/9j/", so this shows that a JPEG went back with id 7.
		assertTrue(page(), page().startsWith("javascript:if (typeof __getPicture === 'function') __getPicture(7, '/9j/"));
		assertTrue(page(), page().endsWith("', '{}'); void 0"));

		// With contains and triesBeforeSend 1, the first picture fails its check and shows
		// errorTitle. The second picture goes back with requireCheck set.
		navigate("mapp://GetPicture/{\"id\":8,\"contains\":[\"Ausweis\"],\"triesBeforeSend\":1,\"errorTitle\":\"Kein Ausweis\"}");
		forResult(ActivityCamera.class, 2002, camera -> {
			grantCamera(camera);
			camera.findViewById(R.id.fab).performClick();
			// Idling lets the check's dialog appear before its title is read.
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals("Kein Ausweis", shadowOf(ShadowDialog.getLatestDialog()).getTitle());
			camera.findViewById(R.id.fab).performClick();
		});
		assertTrue(page(), page().startsWith("javascript:if (typeof __getPicture === 'function') __getPicture(8, '/9j/"));
		// No recognizer text was set in this test, so lines and elements are empty.
		assertTrue(page(), page().endsWith("', '{\"lines\":[],\"elements\":[],\"requireCheck\":true}'); void 0"));
	}

	@Test
	public void aScannedQrCodeGoesBackToThePage() throws Exception {
		// ScanQRCode starts qrscan for a result with request code 21.
		navigate("mapp://ScanQRCode/ausweis");
		forResult(qrscan.class, 21, scanner -> {
			// what the scanner's camera decodes
			BarcodeCallback decoded = ReflectionHelpers.getField(((CompoundBarcodeView) scanner.findViewById(R.id.barcode_scanner)).getBarcodeView(), "callback");
			// The callback is read from the inner barcode view by reflection, and the result is
			// delivered through it.
			decoded.barcodeResult(new BarcodeResult(new Result("MA-4711", null, null, BarcodeFormat.QR_CODE), null));
		});
		// The scanned text goes back to __QRCodeResponse as a quoted JSON string.
		assertEquals("javascript:if (typeof __QRCodeResponse === 'function') __QRCodeResponse(\"MA-4711\"); void 0", page());
	}

	@Test
	public void fitnessStepsAndMetersAreRecordedAndReadBackSummed() throws Exception {
		// the device's signed-in Google account, without the Fit scopes yet
		Storage.getInstance(app).saveDefaultGoogleSignInAccount(GoogleSignInAccount.createDefault(), GoogleSignInOptions.DEFAULT_SIGN_IN);

		// StartFitness asks for sign-in first, with request code 26.
		navigate("mapp://StartFitness");
		assertEquals(26, shadowOf(article).getNextStartedActivityForResult().requestCode);
		article.onActivityResult(26, Activity.RESULT_OK, null); // the sign-in screen's answer
		shadowOf(Looper.getMainLooper()).idle();
		// After sign-in, the page is told that recording started.
		assertEquals("javascript:if (typeof __setStepStart === 'function') __setStepStart(true); void 0", page());

		// Each insert gives a leading number, a type and a value. The step values 1200 and 800 sum
		// to 2000, and the meters stay 950.5.
		for (String insert : new String[] {"30/steps/1200", "20/meters/950.5", "10/steps/800"}) {
			navigate("mapp://InsertFitness/" + insert);
			assertEquals("javascript:if (typeof __addStepCount === 'function') __addStepCount(true); void 0", page());
		}
		long now = System.currentTimeMillis();
		// The window runs from 86400000 ms (one day) before now to one minute after it.
		navigate("mapp://GetFitness/" + new JSONObject().put("startTime", now - 86400000L).put("endTime", now + 60000));
		// The answer carries summed steps, summed meters, and 0 as the third value.
		assertEquals("javascript:if (typeof __setFitnessCount === 'function') __setFitnessCount(2000, 950.5, 0); void 0", page());

		navigate("mapp://StopFitness");
		// StopFitness answers __setStepStop with true.
		assertEquals("javascript:if (typeof __setStepStop === 'function') __setStepStop(true); void 0", page());
	}

	/** An NFC tag (a device): keeps the NDEF message written to it and shows it to the phone on each tap. */
	private static final class NfcTag extends INfcTag.Default {
		/**
		 * Null until something is written, so the first tap shows a blank tag.
		 */
		private NdefMessage message;

		/**
		 * These overrides make the tag always present and NDEF, and accept every write.
		 */
		@Override public boolean isPresent(int handle) { return true; }
		@Override public boolean isNdef(int handle) { return true; }
		@Override public boolean isTagUpToDate(long cookie) { return true; }
		/**
		 * A write keeps the message and returns 0 as its status.
		 */
		@Override public int ndefWrite(int handle, NdefMessage message) { this.message = message; return 0; }

		Intent tap(PendingIntent dispatch) {
			// Starts from the intent the activity put into its foreground-dispatch PendingIntent,
			// as the system does on a tap.
			return tap(shadowOf(dispatch).getSavedIntent());
		}

		Intent tap(Intent to) {
			Bundle ndef = new Bundle();
			ndef.putParcelable(Ndef.EXTRA_NDEF_MSG, message);
			ndef.putInt(Ndef.EXTRA_NDEF_CARDSTATE, Ndef.NDEF_MODE_READ_WRITE);
			ndef.putInt(Ndef.EXTRA_NDEF_MAXLENGTH, 144);
			// Each tap builds a new Tag around this same object, so a written message persists
			// across taps. The NDEF extras describe a read-write tag with a maximum length of 144.
			Tag tag = new Tag(new byte[] {4, -89, 21}, new int[] {TagTechnology.NDEF}, new Bundle[] {ndef}, 1, 0, this);
			tag.setConnectedTechnology(TagTechnology.NDEF); // Robolectric's Ndef.connect() does not reach the tag
			// A tag holding a message arrives as NDEF_DISCOVERED, a blank one as TAG_DISCOVERED.
			return new Intent(to).putExtra(NfcAdapter.EXTRA_TAG, tag)
					.setAction(message == null ? NfcAdapter.ACTION_TAG_DISCOVERED : NfcAdapter.ACTION_NDEF_DISCOVERED);
		}
	}

	@Test
	public void anNfcTagIsWrittenAndVerifiedAndTheParameterGoesBackToThePage() throws Exception {
		// Location permissions and an enabled NFC adapter are set up before the page starts.
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
		shadowOf(NfcAdapter.getDefaultAdapter(app)).setEnabled(true);
		// BluetoothDeveloper starts ActivityNFCAuth for a result with request code 2003 and the
		// text dev-42.
		navigate("mapp://BluetoothDeveloper/dev-42");
		forResult(ActivityNFCAuth.class, 2003, nfc -> {
			NfcTag tag = new NfcTag();
			PendingIntent dispatch = shadowOf(NfcAdapter.getDefaultAdapter(nfc)).getIntent();
			// The first tap writes to the blank tag, and the screen then asks for a second tap.
			nfc.onNewIntent(tag.tap(dispatch));
			assertEquals(nfc.getString(R.string.nfc_auth_2), ((TextView) nfc.findViewById(R.id.text_nfc)).getText().toString());
			// The second tap reads the written message back.
			nfc.onNewIntent(tag.tap(dispatch));
			shadowOf(Looper.getMainLooper()).idle();
			// what the beacon service reports in range
			nfc.didRangeBeaconsInRegion(List.of(beacon("00:11:22:33:44:55")), null);
		});
		// The parameter holds the tag's text and id, and the manufacturer and address of the
		// beacon built below.
		assertTrue(page(), page().startsWith("javascript:if (typeof __setNEWParameter === 'function') __setNEWParameter('{\"nfc\":{\"text\":\"dev-42\",\"id\":\"4-8921\"},\"bluetooth\":{\"manufacturer\":280,\"address\":\"00:11:22:33:44:55\""));
		// The JSON ends with a hash of 32 lowercase hex digits.
		assertTrue(page(), page().matches(".*\"hash\":\"[0-9a-f]{32}\"}'\\); void 0"));
	}

	/** ActivityNFCAuth as the system starts it for a tag that holds this text. */
	private ActivityController<ActivityNFCAuth> tagRead(String text) {
		// The tag already holds a text record, so the activity starts from an NDEF_DISCOVERED
		// intent.
		NfcTag tag = new NfcTag();
		tag.message = new NdefMessage(NdefRecord.createTextRecord("en", text));
		return Robolectric.buildActivity(ActivityNFCAuth.class, tag.tap(new Intent(app, ActivityNFCAuth.class))).setup();
	}

	private static Beacon beacon(String address) {
		// Every field but the address is fixed, so the tests tell beacons apart by address alone.
		return new Beacon.Builder().setServiceUuid(0xfeaa).setBeaconTypeCode(0x10).setManufacturer(0x0118).setBluetoothAddress(address).setId1("0x036d617070").build();
	}

	@Test
	public void aSignInTagOpensItsArticleOnceAfterThePermissionAndTwoBeaconsInRange() throws Exception {
		// The expected parameter below holds the text after the "mappauth:" prefix.
		ActivityController<ActivityNFCAuth> controller = tagRead("mappauth:karte-7");
		ActivityNFCAuth nfc = controller.get();
		// Without location permission, the permission layout is shown first.
		assertEquals(View.VISIBLE, nfc.findViewById(R.id.layout_permission).getVisibility());
		// the system's permission dialog covers the screen while the user grants it
		controller.pause();
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		nfc.onRequestPermissionsResult(0, new String[] {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
				new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
		controller.resume();
		// Two beacons are reported in range in one callback.
		nfc.didRangeBeaconsInRegion(List.of(beacon("00:11:22:33:44:55"), beacon("00:11:22:33:44:66")), null);
		// Idles the main looper for 16 seconds so that work the activity delayed can run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16));
		Intent opened = shadowOf(nfc).getNextStartedActivity();
		// The opened article has id 2466 and carries the tag text in its parameter.
		assertEquals(2466L, opened.getLongExtra("id", 0));
		assertTrue(opened.getStringExtra("parameter").contains("\"text\":\"karte-7\""));
		// Nothing else starts: the article opens only once although two beacons were seen.
		assertNull(shadowOf(nfc).getNextStartedActivity());
	}

	@Test
	public void withoutNfcTheDeveloperPageEndsAndATagOfAnotherAppLeavesBluetoothOn() throws Exception {
		// Without the NFC feature, the activity shows the nfc_support message, and its positive
		// button ends the page.
		navigate("mapp://BluetoothDeveloper/dev-42");
		forResult(ActivityNFCAuth.class, 2003, nfc -> {
			assertEquals(nfc.getString(R.string.nfc_support), ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
			ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
		});

		// Bluetooth is switched on first, so the test can check that the tag read leaves it on.
		BluetoothAdapter.getDefaultAdapter().enable();
		// A tag text without the "mappauth:" prefix still opens article 2466.
		ActivityNFCAuth nfc = tagRead("dienstplan").get();
		assertEquals(2466L, shadowOf(nfc).getNextStartedActivity().getLongExtra("id", 0));
		assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
	}

	/** The user takes a picture in which the text recognizer reads this text. */
	private static void takePicture(ActivityCamera camera, String text) {
		// The property is cleared in finally, so a failing click cannot leave the text set for
		// later tests.
		System.setProperty("firebasevision.text", text);
		try {
			camera.findViewById(R.id.fab).performClick();
			shadowOf(Looper.getMainLooper()).idle();
		} finally {
			System.clearProperty("firebasevision.text");
		}
	}

	@Test
	public void aPictureGoesBackWhenItsTextHoldsAllWordsAndMarkedWhenItsTypeIsNotSeen() throws Exception {
		// The first text lacks "4711" and "Nr" and fails the check. The second holds all four
		// words, and the picture goes back with its lines and its single words.
		navigate("mapp://GetPicture/{\"id\":9,\"contains_all\":[\"Dienstausweis\",\"4711\"],\"equals_all\":[\"Erika\",\"Nr\"]}");
		forResult(ActivityCamera.class, 2002, camera -> {
			grantCamera(camera);
			takePicture(camera, "Dienstausweis Erika Mustermann");
			assertEquals("Fehlerhafte Überprüfung", shadowOf(ShadowDialog.getLatestDialog()).getTitle());
			takePicture(camera, "Dienstausweis Erika Mustermann\nNr 4711");
		});
		assertTrue(page(), page().endsWith("', '{\"lines\":[\"Dienstausweis Erika Mustermann\",\"Nr 4711\"],"
				+ "\"elements\":[\"Dienstausweis\",\"Erika\",\"Mustermann\",\"Nr\",\"4711\"]}'); void 0"));

		// With type Ausweis, the text "Dienstausweis" fails once. With triesBeforeSend 1, the
		// second picture goes back with requireCheck set.
		navigate("mapp://GetPicture/{\"id\":10,\"type\":[\"Ausweis\"],\"triesBeforeSend\":1}");
		forResult(ActivityCamera.class, 2002, camera -> {
			grantCamera(camera);
			takePicture(camera, "Dienstausweis");
			assertEquals("Fehlerhafte Überprüfung", shadowOf(ShadowDialog.getLatestDialog()).getTitle());
			takePicture(camera, "Dienstausweis");
		});
		// The answer keeps requireCheck ahead of the recognized lines and elements.
		assertTrue(page(), page().endsWith("', '{\"requireCheck\":true,\"lines\":[\"Dienstausweis\"],\"elements\":[\"Dienstausweis\"]}'); void 0"));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE) // decodes files as a device does
	public void aGalleryImageWithoutAFileLeavesTheCameraToTakeThePicture() throws Exception {
		// storage true lets the camera page take a picture from the gallery.
		navigate("mapp://GetPicture/{\"id\":11,\"storage\":true}");
		// on a device, an exception on any thread ends the app
		List<Throwable> crashes = new CopyOnWriteArrayList<>();
		Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
		// Exceptions on any thread are collected instead of ending the run, and the previous
		// handler is restored in finally.
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
		try {
			forResult(ActivityCamera.class, 2002, camera -> {
				grantCamera(camera);
				Uri picked = Uri.parse("content://gallery.example/images/5");
				// the gallery's row of an image kept only online: no file path
				shadowOf(app.getContentResolver()).setCursor(picked, new BaseCursor() {
					@Override public boolean moveToFirst() { return true; }
					@Override public int getColumnIndex(String column) { return 0; }
					@Override public String getString(int column) { return null; }
					@Override public void close() {}
				});
				// Delivers the gallery's answer to the camera activity as the result of its pick.
				camera.onActivityResult(0, Activity.RESULT_OK, new Intent().setData(picked));
				// With no readable file, pressing the button still takes the picture with the
				// camera.
				camera.findViewById(R.id.fab).performClick();
			});
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(handler);
		}
		// Nothing may have crashed on any thread.
		assertEquals(List.of(), crashes);
		assertTrue(page(), page().startsWith("javascript:if (typeof __getPicture === 'function') __getPicture(11, '/9j/"));
	}

	@Test
	public void theDeveloperPageWritesAnUnformattedTagAndEndsOnABlankOne() throws Exception {
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
		shadowOf(NfcAdapter.getDefaultAdapter(app)).setEnabled(true);
		navigate("mapp://BluetoothDeveloper/dev-42");
		forResult(ActivityNFCAuth.class, 2003, nfc -> {
			PendingIntent dispatch = shadowOf(NfcAdapter.getDefaultAdapter(nfc)).getIntent();
			// a new tag, not yet formatted for NDEF
			Tag unformatted = new Tag(new byte[] {4, -89, 22}, new int[] {TagTechnology.NDEF_FORMATABLE}, new Bundle[] {new Bundle()}, 1, 0, new NfcTag());
			unformatted.setConnectedTechnology(TagTechnology.NDEF_FORMATABLE); // as in NfcTag.tap
			nfc.onNewIntent(new Intent(shadowOf(dispatch).getSavedIntent()).putExtra(NfcAdapter.EXTRA_TAG, unformatted).setAction(NfcAdapter.ACTION_TAG_DISCOVERED));
			// After the formatted write, the screen moves on to its second step.
			assertEquals(nfc.getString(R.string.nfc_auth_2), ((TextView) nfc.findViewById(R.id.text_nfc)).getText().toString());
			// a blank tag: formatted, with no message on it
			nfc.onNewIntent(new NfcTag().tap(dispatch));
		});
		// A blank tag at the second step ends the page with a bluetooth error and an empty hash.
		assertEquals("javascript:if (typeof __setNEWParameter === 'function') __setNEWParameter('{\"bluetooth\":{\"error\":true},\"hash\":\"\"}'); void 0", page());
	}
}
