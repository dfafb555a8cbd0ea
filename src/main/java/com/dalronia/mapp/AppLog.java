/*
 * Thin static wrappers over android.util.Log that send debug messages, integers and exceptions to
 * logcat under one shared tag. String.valueOf turns a null argument into the text "null", so no
 * call fails on null.
 */
package com.dalronia.mapp;

import android.util.Log;

/**
 * The app's log, written to logcat under one tag. Callers pass messages that may be null.
 */
public final class AppLog {

	private static final String TAG = "mapp";

	public static void logMessage(String message) {
		Log.d(TAG, String.valueOf(message));
	}

	public static void logException(Throwable throwable) {
		Log.e(TAG, String.valueOf(throwable), throwable);
	}

	public static void logInt(int value) {
		Log.d(TAG, String.valueOf(value));
	}
}
