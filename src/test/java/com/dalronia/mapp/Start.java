/*
 * Sets up the app and server the way the tests do, optionally registers and runs a full sync, then
 * starts the launch intent through Host.launch. It lets the app run for three seconds of wall time
 * before reading the activity in front. The decor view is walked by printTexts, which prints shown
 * text and web page text, and is then drawn into a bitmap saved as a PNG. The server is stopped
 * only after both steps.
 */
package com.dalronia.mapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;

import com.dalronia.mapp.data.DataSync;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowWebView;

import apiserver.ApiServer;

/**
 * The start command (README): launches the app as the launcher does, with the stand-in API server
 * running, prints the activity in front and its visible texts and writes a screenshot to
 * target/start.png. -Dflavor=meinenew|mapp, -Dstate=new|registered (the seeded person 1001 with
 * password geheim123, whose device has synced once), -Ddrawer=open opens the drawer first.
 * Not part of the test suite (the name matches no test pattern).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi", shadows = Host.PlayServices.class, instrumentedPackages = "com.google.android.gms.common")
public class Start {

	@Test
	public void start() throws Exception {
		MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
		Host.start(app);
		ApiServer server = Host.startServer();
		// The flavor is set before anything is launched, so every screen started from here reads
		// the chosen one.
		AppConfig.flavor = System.getProperty("flavor", "meinenew");
		if ("registered".equals(System.getProperty("state"))) {
			Host.register(app);
			// Robolectric reports each broadcast that no activity hears yet on stderr.
			PrintStream err = System.err;
			System.setErr(new PrintStream(OutputStream.nullOutputStream()));
			Host.sync((ok, error) -> DataSync.syncAll(app, ok, error));
			// stderr is restored right after the sync, so errors from the launch and screenshot
			// still show.
			System.setErr(err);
		}

		Activity front = Host.launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
		long end = System.currentTimeMillis() + 3000;
		// A time-based condition keeps Host.runUntil going for three seconds of wall time, giving
		// delayed starts and server answers time to settle before the screen is read.
		Host.runUntil(() -> System.currentTimeMillis() > end);
		DrawerLayout drawer = front.findViewById(R.id.drawer_layout);
		if (drawer != null && "open".equals(System.getProperty("drawer"))) {
			drawer.openDrawer(Gravity.START, false);
			Host.runUntil(() -> true);
		}

		System.out.println("In front: " + front.getClass().getName() + " \"" + front.getTitle() + "\"");
		View root = front.getWindow().getDecorView();
		printTexts(root);
		// The bitmap takes the decor view's laid-out size, which the @Config qualifiers fix;
		// NATIVE graphics mode is what makes draw produce real pixels.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/start.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: target/start.png");
		server.stop();
	}

	private static void printTexts(View view) {
		// Skips whole subtrees that are not shown, so hidden screens and collapsed panels print
		// nothing.
		if (!view.isShown())
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			System.out.println("  " + ((TextView) view).getText());
		if (view instanceof WebView) {
			// A web view may have been filled by loadDataWithBaseURL or by loadData; the first is
			// preferred, and either HTML is turned into plain text with
			// MainApplication.htmlToText.
			ShadowWebView.LoadDataWithBaseURL page = shadowOf((WebView) view).getLastLoadDataWithBaseURL();
			String html = page != null ? page.data : shadowOf((WebView) view).getLastLoadData() != null ? shadowOf((WebView) view).getLastLoadData().data : null;
			if (html != null)
				System.out.println("  [web] " + MainApplication.htmlToText(html).trim());
		}
		// Recurses depth-first through the children, so texts print in layout order.
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				printTexts(((ViewGroup) view).getChildAt(i));
	}
}
