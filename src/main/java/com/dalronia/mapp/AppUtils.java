package com.dalronia.mapp;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.view.WindowManager;
import android.widget.Toast;

import java.util.concurrent.Callable;

public final class AppUtils {

	/**
	 * Hands a base64 PDF on to ActivityPDF.
	 */
	public static String appFlavor;

	/**
	 * Runs the callback if there is one; what it throws is logged and goes no further.
	 */
	public static void callQuietly(Callable callable) {
		if (callable == null)
			return;
		try {
			callable.call();
		} catch (Exception e) {
			AppLog.logException(e);
		}
	}

	public static String getAndroidId(Context context) {
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	/**
	 * True when the app runs under Robolectric rather than on a device.
	 */
	public static boolean isTestEnvironment() {
		return "robolectric".equals(Build.FINGERPRINT);
	}

	/**
	 * True when USB debugging is on and the stored profile does not allow it.
	 */
	public static boolean isUsbDebuggingBlocked(Context context) {
		boolean adbEnabled = Settings.Global.getInt(context.getContentResolver(), Settings.Global.ADB_ENABLED, 0) == 1;
		return adbEnabled && !"1".equals(((MainApplication) context.getApplicationContext()).getDatabase().getSettingOrDefault("profile_debuggingallowed", "0"));
	}

	/**
	 * When USB debugging is blocked, says so and, with finish set, closes the activity. The
	 * caller goes no further when this returns true.
	 */
	public static boolean enforceNoUsbDebugging(Activity activity, boolean finish) {
		if (!isUsbDebuggingBlocked(activity))
			return false;
		Toast.makeText(activity, R.string.usb_debugging_blocked, Toast.LENGTH_LONG).show();
		if (finish)
			activity.finish();
		return true;
	}

	/**
	 * Screenshots and screen recording are allowed only when the stored profile allows them.
	 */
	public static void applyScreenshotPolicy(Activity activity) {
		if ("1".equals(((MainApplication) activity.getApplicationContext()).getDatabase().getSettingOrDefault("profile_screenshotallowed", "0")))
			activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
		else
			activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
	}

	/**
	 * Gets an activity ready when it resumes: the USB-debugging gate of enforceNoUsbDebugging.
	 */
	public static boolean prepareActivity(Activity activity, boolean finish) {
		return enforceNoUsbDebugging(activity, finish);
	}
}
