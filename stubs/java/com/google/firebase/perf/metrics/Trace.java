// Stand-in for Firebase Performance's Trace: logs when it is started and stopped, and sends nothing.
package com.google.firebase.perf.metrics;

import android.util.Log;

public final class Trace {
	private final String name;

	public Trace(String name) {
		this.name = name;
	}

	public void start() {
		Log.i("FirebasePerformance", "start " + name);
	}

	public void stop() {
		Log.i("FirebasePerformance", "stop " + name);
	}
}
