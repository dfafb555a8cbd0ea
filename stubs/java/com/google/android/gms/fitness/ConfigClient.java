// Stand-in for Google Fit's ConfigClient: logs that Fit was to be disabled.
package com.google.android.gms.fitness;

import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class ConfigClient {

	public Task<Void> disableFit() {
		Log.i("Fitness", "disableFit");
		return Tasks.forResult(null);
	}
}
