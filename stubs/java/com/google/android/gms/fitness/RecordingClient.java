// Stand-in for Google Fit's RecordingClient: logs each subscription change and records nothing.
package com.google.android.gms.fitness;

import android.util.Log;

import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class RecordingClient {

	public Task<Void> subscribe(DataType dataType) {
		Log.i("Fitness", "subscribe " + dataType.getName());
		return Tasks.forResult(null);
	}

	public Task<Void> unsubscribe(DataType dataType) {
		Log.i("Fitness", "unsubscribe " + dataType.getName());
		return Tasks.forResult(null);
	}
}
