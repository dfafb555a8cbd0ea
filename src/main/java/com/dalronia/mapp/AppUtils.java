package com.dalronia.mapp;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import java.util.concurrent.Callable;

public final class AppUtils {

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
}
