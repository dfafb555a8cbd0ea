// Stand-in for Google Fit's RecordingClient: there are no sensors here to record from; logs the data types it is
// asked to record and to stop recording.
package com.google.android.gms.fitness;

import android.util.Log;

import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class RecordingClient {
	private final String account;

	RecordingClient(String account) {
		this.account = account;
	}

	public Task<Void> subscribe(DataType dataType) {
		Log.i("Fitness", account + " records " + dataType.getName());
		return Tasks.forResult(null);
	}

	public Task<Void> unsubscribe(DataType dataType) {
		Log.i("Fitness", account + " stops recording " + dataType.getName());
		return Tasks.forResult(null);
	}
}
