// Stand-in for Firebase Performance (firebase-perf, not served here): hands out traces that log their start and stop.
package com.google.firebase.perf;

import com.google.firebase.perf.metrics.Trace;

public final class FirebasePerformance {
	private static final FirebasePerformance INSTANCE = new FirebasePerformance();

	public static FirebasePerformance getInstance() {
		return INSTANCE;
	}

	public Trace newTrace(String name) {
		return new Trace(name);
	}
}
