// Stand-in for Crashlytics (com.crashlytics.sdk.android, not served here): logs what it is given and sends nothing.
package com.crashlytics.android;

import android.util.Log;

import com.crashlytics.android.core.CrashlyticsCore;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {

	public static void setUserIdentifier(String identifier) {
		Log.d("Crashlytics", "user " + identifier);
	}

	public static class Builder {

		/**
		 * The given core is ignored here; Fabric's Crashlytics builder uses it as the kit's core,
		 * for instance one built disabled.
		 */
		public Builder core(CrashlyticsCore core) {
			return this;
		}

		public Crashlytics build() {
			return new Crashlytics();
		}
	}
}
