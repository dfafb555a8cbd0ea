// Stand-in for Google Fit (play-services-fitness, not served here): hands out clients that log what they are given.
package com.google.android.gms.fitness;

import android.content.Context;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

public final class Fitness {

	public static HistoryClient getHistoryClient(Context context, GoogleSignInAccount account) {
		return new HistoryClient();
	}

	public static RecordingClient getRecordingClient(Context context, GoogleSignInAccount account) {
		return new RecordingClient();
	}

	public static ConfigClient getConfigClient(Context context, GoogleSignInAccount account) {
		return new ConfigClient();
	}
}
