// Stand-in for Crashlytics' core kit (com.crashlytics.sdk.android, not served here): keeps whether it is disabled.
package com.crashlytics.android.core;

import io.fabric.sdk.android.Kit;

public class CrashlyticsCore extends Kit {
	public final boolean disabled;

	CrashlyticsCore(boolean disabled) {
		this.disabled = disabled;
	}

	public static class Builder {
		private boolean disabled;

		public Builder disabled(boolean disabled) {
			this.disabled = disabled;
			return this;
		}

		public CrashlyticsCore build() {
			return new CrashlyticsCore(disabled);
		}
	}
}
