package com.dalronia.mapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import com.dalronia.mapp.data.DataSync;

import java.io.File;
import java.nio.file.Files;
import java.util.Base64;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import apiserver.ApiServer;

/** The pages of an article that reach a device or a viewer: image, PDF, camera, QR code, Google Fit and NFC. */
@RunWith(RobolectricTestRunner.class)
public class ArticleDevicePagesTest {
	private ApiServer server;
	private MainApplication app;
	private FullscreenArticleView article;

	@Before
	public void setUp() throws Exception {
		app = (MainApplication) RuntimeEnvironment.getApplication();
		Host.start(app);
		server = ApiServer.start();
		System.setProperty("mapp.api.url", server.baseUrl());
		shadowOf(app).grantPermissions(Manifest.permission.INTERNET);
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("persid", "1001").commit();
		app.getDatabase().setSettings("pwd", AppUtils.sha256WithSalt("geheim123"));
		assertEquals("ok", Host.sync((ok, error) -> DataSync.syncAll(app, ok, error)));
		article = Robolectric.buildActivity(FullscreenArticleView.class,
				new Intent(app, FullscreenArticleView.class).putExtra("id", 101L)).setup().get();
	}

	@After
	public void tearDown() {
		server.stop();
		app.closeDatabase();
	}

	/** The page navigates to url, as the WebView asks its client. */
	private void navigate(String url) {
		shadowOf(article.webView).getWebViewClient().shouldOverrideUrlLoading(article.webView, url);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private String page() {
		return shadowOf(article.webView).getLastLoadedUrl();
	}

	private <T extends Activity> T started(Class<T> type) {
		Intent intent = shadowOf(article).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** Builds the activity started for a result, runs it through done, and hands its result back to the article. */
	private <T extends Activity> void forResult(Class<T> type, int requestCode, java.util.function.Consumer<T> done) throws Exception {
		IntentForResult request = shadowOf(article).getNextStartedActivityForResult();
		assertEquals(type.getName(), request.intent.getComponent().getClassName());
		assertEquals(requestCode, request.requestCode);
		T activity = Robolectric.buildActivity(type, request.intent).setup().get();
		done.accept(activity);
		Host.runUntil(activity::isFinishing);
		article.onActivityResult(requestCode, shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
	}

	private byte[] urlFile(int index) throws Exception {
		synchronized (server.state) {
			return Base64.getDecoder().decode(server.state.getJSONArray("urlfiles").getJSONObject(index).getString("rawdata"));
		}
	}

	@Test
	public void imagesFromTheServerAndInlineAreShown() throws Exception {
		navigate(server.baseUrl() + "/static/bild.png");
		ActivityImageViewer viewer = started(ActivityImageViewer.class);
		ZoomableWebView view = viewer.findViewById(R.id.img_page_container);
		Host.runUntil(() -> shadowOf(view).getLastLoadDataWithBaseURL() != null);
		File saved = new File(app.getCacheDir(), "image.tmp");
		assertTrue(shadowOf(view).getLastLoadDataWithBaseURL().data.contains("src=\"file://" + saved + "\""));
		assertArrayEquals(urlFile(2), Files.readAllBytes(saved.toPath()));

		String inline = "data:image/png;base64," + Base64.getEncoder().encodeToString(urlFile(2));
		navigate(inline);
		ZoomableWebView inlineView = started(ActivityImageViewer.class).findViewById(R.id.img_page_container);
		assertTrue(shadowOf(inlineView).getLastLoadDataWithBaseURL().data.contains("src=\"" + inline + "\""));
	}

	@Test
	public void pdfsFromTheServerAndInlineShowTheirPageCount() throws Exception {
		navigate(server.baseUrl() + "/static/dokument.pdf");
		ActivityPDF viewer = started(ActivityPDF.class);
		TextView indicator = viewer.findViewById(R.id.text_page_indicator);
		Host.runUntil(() -> indicator.getText().length() > 0);
		assertEquals("Seite 1 von 2", indicator.getText().toString());

		navigate("data:application/pdf;base64," + Base64.getEncoder().encodeToString(urlFile(3)));
		assertEquals("Seite 1 von 2", ((TextView) started(ActivityPDF.class).findViewById(R.id.text_page_indicator)).getText().toString());
	}

	private static void grantCamera(ActivityCamera camera) {
		shadowOf(camera.getApplication()).grantPermissions(Manifest.permission.CAMERA);
		camera.onRequestPermissionsResult(18, new String[] {Manifest.permission.CAMERA}, new int[] {PackageManager.PERMISSION_GRANTED});
	}

	@Test
	public void aPictureGoesBackToThePageUnfilteredOrAfterItsChecksFailed() throws Exception {
		navigate("mapp://GetPicture/{\"id\":7}");
		forResult(ActivityCamera.class, 2002, camera -> {
			grantCamera(camera);
			camera.findViewById(R.id.fab).performClick();
		});
		assertTrue(page(), page().startsWith("javascript:if (typeof __getPicture === 'function') __getPicture(7, '/9j/"));
		assertTrue(page(), page().endsWith("', '{}'); void 0"));

		navigate("mapp://GetPicture/{\"id\":8,\"contains\":[\"Ausweis\"],\"triesBeforeSend\":1,\"errorTitle\":\"Kein Ausweis\"}");
		forResult(ActivityCamera.class, 2002, camera -> {
			grantCamera(camera);
			camera.findViewById(R.id.fab).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals("Kein Ausweis", shadowOf(org.robolectric.shadows.ShadowDialog.getLatestDialog()).getTitle());
			camera.findViewById(R.id.fab).performClick();
		});
		assertTrue(page(), page().startsWith("javascript:if (typeof __getPicture === 'function') __getPicture(8, '/9j/"));
		assertTrue(page(), page().endsWith("', '{\"lines\":[],\"elements\":[],\"requireCheck\":true}'); void 0"));
	}
}
