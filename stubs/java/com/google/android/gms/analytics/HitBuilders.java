// Stand-in for Google Analytics' HitBuilders: a hit is a map of its parameters.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public final class HitBuilders {
	public static class ScreenViewBuilder {
		public Map<String, String> build() {
			Map<String, String> hit = new HashMap<>();
			// Keys are plain names here; Google Analytics' builders use its parameter keys, such
			// as "&t" for the hit type.
			hit.put("type", "screenview");
			return hit;
		}
	}

	public static class EventBuilder {
		private final Map<String, String> hit = new HashMap<>();

		public EventBuilder() {
			hit.put("type", "event");
		}

		public EventBuilder setAction(String action) {
			hit.put("action", action);
			return this;
		}

		public EventBuilder setLabel(String label) {
			hit.put("label", label);
			return this;
		}

		public Map<String, String> build() {
			return new HashMap<>(hit);
		}
	}
}
