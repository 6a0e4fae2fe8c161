package com.evrofen.lib.base;

import com.minenia.cruise.android.BuildConfig;

/**
 * Debug log through android.util.Log. Quiet in release builds (BuildConfig.DEBUG false).
 */
public final class Log {

	private Log() {
	}

	/**
	 * Logs any value (String, number, Uri, Bundle...) by its String.valueOf form.
	 */
	public static void d(String tag, Object value) {
		if (BuildConfig.DEBUG) {
			android.util.Log.d(tag, String.valueOf(value));
		}
	}
}
