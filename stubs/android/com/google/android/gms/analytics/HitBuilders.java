// Stand-in for Google Analytics HitBuilders: builds the parameter map of a hit for Tracker.send.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {

	/** A screen view hit. */
	public static class AppViewBuilder {
		private final Map<String, String> mParams = new HashMap<String, String>();

		public AppViewBuilder() {
			mParams.put("&t", "appview");
		}

		public Map<String, String> build() {
			return new HashMap<String, String>(mParams);
		}
	}
}
