package com.evrofen.lib.base;

import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Date and phone number formatting.
 */
public final class FormatUtils326 {

	/** Date format of the API, always in UTC. */
	private static final String API_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

	private FormatUtils326() {
	}

	/**
	 * Date and time for display, in the default locale and time zone.
	 */
	public static String strMatchLongDateTime(long time) {
		DateFormat df = DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.SHORT, Locale.getDefault());
		return df.format(new Date(time));
	}

	/**
	 * Date for display, in the default locale and time zone.
	 */
	public static String strMatchLongDate(long time) {
		DateFormat df = DateFormat.getDateInstance(DateFormat.LONG, Locale.getDefault());
		return df.format(new Date(time));
	}

	/**
	 * Epoch millis to the API's "yyyy-MM-dd HH:mm:ss" in UTC.
	 */
	public static String stringDateUTC(long time) {
		return apiFormat().format(new Date(time));
	}

	/**
	 * The API's "yyyy-MM-dd HH:mm:ss" in UTC to epoch millis; 0 when empty or not in that form.
	 */
	public static long longDateUTC(String date) {
		if (TextUtils.isEmpty(date))
			return 0;
		try {
			return apiFormat().parse(date).getTime();
		} catch (ParseException e) {
			Log.d("FormatUtils326", "bad date: " + date);
			return 0;
		}
	}

	// SimpleDateFormat is not thread safe, so each call gets its own.
	private static SimpleDateFormat apiFormat() {
		SimpleDateFormat sdf = new SimpleDateFormat(API_DATE_FORMAT, Locale.US);
		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
		sdf.setLenient(false);
		return sdf;
	}

	/**
	 * An E.164 number ("+81...") as a formatted national number of the given country (ISO
	 * 3166 code such as "JP"). Null when the number does not belong to that country or can't be
	 * read.
	 */
	public static String e164toPhoneNo(String e164, String countryIso) {
		if (TextUtils.isEmpty(e164) || TextUtils.isEmpty(countryIso) || e164.charAt(0) != '+')
			return null;
		String digits = e164.substring(1);
		// Country calling codes have 1 to 3 digits. The national number is the rest, dialled
		// with the trunk prefix "0" in most countries, or without one.
		for (int ccLen = 1; ccLen <= 3 && ccLen < digits.length(); ccLen++) {
			String national = digits.substring(ccLen);
			String[] candidates = {"0" + national, national};
			for (String candidate : candidates) {
				String back = PhoneNumberUtils.formatNumberToE164(candidate, countryIso);
				if (e164.equals(back)) {
					return PhoneNumberUtils.formatNumber(candidate, countryIso);
				}
			}
		}
		return null;
	}
}
