// Stand-in for Google Fit (play-services-fitness, not served here): hands out the clients of the signed-in account's
// store.
package com.google.android.gms.fitness;

import android.content.Context;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

public final class Fitness {

	public static HistoryClient getHistoryClient(Context context, GoogleSignInAccount account) {
		return new HistoryClient(account.getEmail());
	}

	public static RecordingClient getRecordingClient(Context context, GoogleSignInAccount account) {
		return new RecordingClient(account.getEmail());
	}

	public static ConfigClient getConfigClient(Context context, GoogleSignInAccount account) {
		return new ConfigClient();
	}
}
