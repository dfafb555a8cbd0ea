// Stand-in for Crashlytics' core kit (com.crashlytics.sdk.android, not served here): logs whether it is disabled.
package com.crashlytics.android.core;

import android.util.Log;

import io.fabric.sdk.android.Kit;

public class CrashlyticsCore extends Kit {

	public static class Builder {

		/**
		 * Only logged here; Fabric's builder makes a core that sends no crash reports when this is
		 * true.
		 */
		public Builder disabled(boolean disabled) {
			Log.d("Crashlytics", "core disabled " + disabled);
			return this;
		}

		public CrashlyticsCore build() {
			return new CrashlyticsCore();
		}
	}
}
