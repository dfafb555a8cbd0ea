/*
 * Static helpers shared by the app's activities: guarded callbacks, device and test checks, window
 * and debugging rules taken from the stored profile settings, screenshots, the saved AppAuth
 * state, navigation badges, id_token claims, password hashing and raw resources. The profile
 * checks read settings through MainApplication's database, so the context's application must be a
 * MainApplication. No helper keeps state apart from the static pdfBase64 field. Most helpers log a
 * failure and then return null or an empty value instead of throwing.
 */
package com.dalronia.mapp;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.google.android.material.badge.BadgeDrawable;
import com.google.android.material.bottomnavigation.BottomNavigationItemView;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.Random;
import java.util.concurrent.Callable;

import net.openid.appauth.AuthState;

import org.json.JSONException;
import org.json.JSONObject;

public final class AppUtils {

	/**
	 * Hands a base64 PDF on to ActivityPDF.
	 */
	public static String pdfBase64;

	/**
	 * Runs the callback if there is one; what it throws is logged and goes no further.
	 */
	public static void callQuietly(Callable callable) {
		// A null callback does nothing rather than failing.
		if (callable == null)
			return;
		try {
			// The result is discarded; only the side effects of call() matter.
			callable.call();
		} catch (Exception e) {
			// Every checked or unchecked Exception ends here; Errors are not caught and still
			// propagate.
			AppLog.logException(e);
		}
	}

	/**
	 * ANDROID_ID as the system reports it for this app and user, read from Settings.Secure rather
	 * than from any value the app stores.
	 */
	public static String getAndroidId(Context context) {
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	/**
	 * A random delay of at least min and less than max milliseconds, so that devices do not retry all at once.
	 */
	public static long randomDelayMillis(int min, int max) {
		// nextInt(max - min) yields 0 to max - min - 1, so min 1000 and max 5000 give 1000 to
		// 4999. max must be greater than min, because nextInt throws IllegalArgumentException for
		// a bound of zero or less.
		return min + new Random().nextInt(max - min);
	}

	/**
	 * True when the app runs under Robolectric rather than on a device.
	 */
	public static boolean isTestEnvironment() {
		// Robolectric reports this fingerprint in place of a device's build fingerprint.
		return "robolectric".equals(Build.FINGERPRINT);
	}

	/**
	 * True when USB debugging is on and the stored profile does not allow it.
	 */
	public static boolean isUsbDebuggingBlocked(Context context) {
		// When ADB_ENABLED is not set at all, the default 0 counts as debugging off.
		boolean adbEnabled = Settings.Global.getInt(context.getContentResolver(), Settings.Global.ADB_ENABLED, 0) == 1;
		// Only the exact value "1" allows debugging. A missing setting falls back to "0", so with
		// debugging on and no profile setting the check blocks. The cast requires the application
		// to be a MainApplication.
		return adbEnabled && !"1".equals(((MainApplication) context.getApplicationContext()).getDatabase().getSettingOrDefault("profile_debuggingallowed", "0"));
	}

	/**
	 * When USB debugging is blocked, says so and, with finish set, closes the activity. The
	 * caller goes no further when this returns true.
	 */
	public static boolean enforceNoUsbDebugging(Activity activity, boolean finish) {
		// When debugging is off or allowed, nothing is shown and the caller carries on.
		if (!isUsbDebuggingBlocked(activity))
			return false;
		Toast.makeText(activity, R.string.usb_debugging_blocked, Toast.LENGTH_LONG).show();
		// With finish false the activity stays open and only the toast appears.
		if (finish)
			activity.finish();
		return true;
	}

	/**
	 * Screenshots and screen recording are allowed only when the stored profile allows them.
	 */
	public static void applyScreenshotPolicy(Activity activity) {
		// A missing setting counts as "0", so the window is secured by default. The other branch
		// clears the flag because an earlier call may already have secured the same window.
		if ("1".equals(((MainApplication) activity.getApplicationContext()).getDatabase().getSettingOrDefault("profile_screenshotallowed", "0")))
			activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
		else
			activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
	}

	/**
	 * The mapp:// commands of an article page that FullscreenArticleView does not handle itself.
	 * mapp://ScanQRCode/<scanCode> scans a QR code and hands it to the page's __QRCodeResponse.
	 */
	public static void handleWebCommand(FullscreenArticleView view, String url) {
		if (url.startsWith("mapp://ScanQRCode/")) {
			view.startQrScan(url.replace("mapp://ScanQRCode/", ""));
		} else {
			AppLog.logMessage("Unknown command: " + url);
		}
	}

	/**
	 * Draws the activity's window into a JPEG and returns it base64 encoded, or null if that fails.
	 */
	public static String captureScreenshotBase64(Activity activity) {
		try {
			View view = activity.getWindow().getDecorView();
			// The bitmap takes the decor view's current size. Before layout that size is 0, so
			// createBitmap throws and the method returns null.
			Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
			// Drawing the decor view renders the window's whole view tree into the bitmap.
			view.draw(new Canvas(bitmap));
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// Quality 50 of 100 keeps the encoded text small, at some cost in detail.
			bitmap.compress(Bitmap.CompressFormat.JPEG, 50, out);
			// NO_WRAP keeps the base64 on one line with no line breaks.
			return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
		} catch (Exception e) {
			AppLog.logException(e);
			return null;
		}
	}

	/**
	 * The stored AuthState ("authstate"), or null when there is none or it cannot be read.
	 */
	public static AuthState loadAuthState(SharedPreferences prefs) {
		// A missing key gives null, which TextUtils.isEmpty treats like an empty string.
		String json = prefs.getString("authstate", null);
		if (TextUtils.isEmpty(json))
			return null;
		try {
			// Malformed JSON also ends in null, the same result as having no stored state.
			return AuthState.jsonDeserialize(json);
		} catch (JSONException e) {
			return null;
		}
	}

	/**
	 * Shows count as a badge on the item's entry of bar, or hides the badge when count is 0 or less.
	 * color is an ARGB value, or the resource id R.color.NEW_Standard (MenuEntry's default).
	 */
	public static void updateBadge(BottomNavigationItemView item, int count, BottomNavigationView bar, int color) {
		// A null item leaves the bar unchanged.
		if (item == null)
			return;
		// Badges are addressed by the menu item id, not by the item view.
		int itemId = item.getItemData().getItemId();
		// A count of zero or less removes the badge entirely instead of showing 0.
		if (count <= 0) {
			bar.removeBadge(itemId);
			return;
		}
		// Reuses the badge already attached to this id, or creates one on first use.
		BadgeDrawable badge = bar.getOrCreateBadge(itemId);
		badge.setNumber(count);
		// Only that one resource id is resolved to its colour; any other int is used as the ARGB
		// colour itself, so 0xFFFF0000 gives opaque red.
		badge.setBackgroundColor(color == R.color.NEW_Standard ? ContextCompat.getColor(bar.getContext(), color) : color);
	}

	/**
	 * The height of the display in pixels.
	 */
	public static int getScreenHeight(Context context) {
		// Comes from the resources' display metrics, which follow the current orientation.
		return context.getResources().getDisplayMetrics().heightPixels;
	}

	/**
	 * The claims of an id_token (a JWT) as strings, or null when it cannot be read.
	 */
	public static Bundle parseIdTokenClaims(String idToken) {
		try {
			// A JWT is three base64url parts joined by dots, and index 1 is the payload. A token
			// without a dot throws here and ends in null.
			String payload = idToken.split("\\.")[1];
			// URL_SAFE with NO_PADDING matches the base64url encoding of JWT parts, which drops
			// the trailing = signs.
			JSONObject claims = new JSONObject(new String(Base64.decode(payload, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING), StandardCharsets.UTF_8));
			Bundle bundle = new Bundle();
			for (Iterator<String> it = claims.keys(); it.hasNext(); ) {
				String name = it.next();
				// optString turns numbers and booleans into text and nested objects or arrays into
				// their JSON, so every claim becomes a string; a numeric "exp" claim comes back as
				// its digits.
				bundle.putString(name, claims.optString(name));
			}
			return bundle;
		} catch (Exception e) {
			AppLog.logException(e);
			return null;
		}
	}

	/**
	 * Put in front of every password before hashing. Changing it changes every derived value, so a
	 * value stored earlier would no longer match.
	 */
	private static final String PASSWORD_SALT = "mapp-pwd:";

	/**
	 * The salted SHA-256 of a password: the only form in which the app stores or sends it.
	 */
	public static String sha256WithSalt(String password) {
		// For example, the password "abc" is hashed as the text "mapp-pwd:abc", which gives 64 hex
		// digits.
		return HashUtil.derivePassword(PASSWORD_SALT + password);
	}

	/**
	 * The text of a raw resource (UTF-8).
	 */
	public static String readRawResource(Context context, int resId) {
		// try-with-resources closes the stream on success and on failure alike.
		try (InputStream in = context.getResources().openRawResource(resId)) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			// read returns -1 at the end of the stream, which ends the loop.
			for (int n; (n = in.read(buffer)) > 0; )
				out.write(buffer, 0, n);
			// Decoding only after everything is read keeps multi-byte UTF-8 characters from being
			// split at a buffer boundary.
			return new String(out.toByteArray(), StandardCharsets.UTF_8);
		} catch (IOException e) {
			AppLog.logException(e);
			// A read failure is logged and yields an empty text, never null.
			return "";
		}
	}
}
