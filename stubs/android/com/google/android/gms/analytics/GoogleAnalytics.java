// Stand-in for Google Analytics (com.google.android.gms.analytics.GoogleAnalytics): makes Trackers that only log their hits.
package com.google.android.gms.analytics;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.util.Log;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;

public class GoogleAnalytics {
	static final String TAG = "GAv4";

	private static GoogleAnalytics sInstance;
	private final Context mContext;

	private GoogleAnalytics(Context context) {
		mContext = context;
	}

	/** One instance per application context (a new application, as in a new test, gets a new one). */
	public static synchronized GoogleAnalytics getInstance(Context context) {
		Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		if (sInstance == null || sInstance.mContext != app) {
			sInstance = new GoogleAnalytics(app);
		}
		return sInstance;
	}

	public Tracker newTracker(String trackingId) {
		return new Tracker(trackingId);
	}

	/**
	 * The tracking id is read from the <string name="ga_trackingId"> of the xml resource; without
	 * one the resource's entry name stands for it.
	 */
	public Tracker newTracker(int configResId) {
		String trackingId = null;
		XmlResourceParser parser = mContext.getResources().getXml(configResId);
		try {
			for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
				if (event == XmlPullParser.START_TAG && "string".equals(parser.getName())
						&& "ga_trackingId".equals(parser.getAttributeValue(null, "name"))) {
					trackingId = parser.nextText();
					break;
				}
			}
		} catch (XmlPullParserException | IOException e) {
			Log.w(TAG, "tracker config " + configResId + " unreadable", e);
		} finally {
			parser.close();
		}
		if (trackingId == null) {
			trackingId = mContext.getResources().getResourceEntryName(configResId);
		}
		return new Tracker(trackingId);
	}
}
