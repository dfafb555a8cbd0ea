// Stand-in for Google Fit's HistoryClient: logs what it is given, stores nothing and reads no data.
package com.google.android.gms.fitness;

import android.util.Log;

import com.google.android.gms.fitness.request.DataReadRequest;
import com.google.android.gms.fitness.request.DataUpdateRequest;
import com.google.android.gms.fitness.result.DataReadResponse;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class HistoryClient {

	public Task<Void> updateData(DataUpdateRequest request) {
		Log.i("Fitness", "updateData " + request);
		return Tasks.forResult(null);
	}

	public Task<DataReadResponse> readData(DataReadRequest request) {
		Log.i("Fitness", "readData " + request);
		return Tasks.forResult(new DataReadResponse());
	}
}
