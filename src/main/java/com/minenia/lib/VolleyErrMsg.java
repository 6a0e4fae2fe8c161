package com.minenia.lib;

import android.content.Context;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.minenia.cruise.android.R;

/**
 * Code and text of a transport failure (no reply to read). The codes are positive, apart from
 * the server's negative ones: 901 no connection, 902 time-out, 903 refused (401/403), 904 server
 * error status, 905 unreadable reply, 906 other network error, 900 anything else.
 */
public class VolleyErrMsg {

	private static final int ERR_OTHER = 900;
	private static final int ERR_NO_CONNECTION = 901;
	private static final int ERR_TIMEOUT = 902;
	private static final int ERR_AUTH = 903;
	private static final int ERR_SERVER = 904;
	private static final int ERR_PARSE = 905;
	private static final int ERR_NETWORK = 906;

	private VolleyErrMsg() {
	}

	public static int getErrCd(VolleyError error) {
		// NoConnectionError is a NetworkError, so it is tested first.
		if (error instanceof TimeoutError) return ERR_TIMEOUT;
		if (error instanceof NoConnectionError) return ERR_NO_CONNECTION;
		if (error instanceof AuthFailureError) return ERR_AUTH;
		if (error instanceof ServerError) return ERR_SERVER;
		if (error instanceof ParseError) return ERR_PARSE;
		if (error instanceof NetworkError) return ERR_NETWORK;
		return ERR_OTHER;
	}

	public static String getErrMsg(Context context, VolleyError error) {
		int errCd = getErrCd(error);
		switch (errCd) {
		case ERR_NO_CONNECTION:
			return context.getString(R.string.volley_err_no_connection);
		case ERR_TIMEOUT:
			return context.getString(R.string.volley_err_timeout);
		case ERR_AUTH:
		case ERR_SERVER:
			// HTTP状態を添える
			int status = (error.networkResponse != null) ? error.networkResponse.statusCode : 0;
			return context.getString(R.string.volley_err_server, status);
		case ERR_PARSE:
			return context.getString(R.string.volley_err_parse);
		default:
			return context.getString(R.string.volley_err_network, errCd);
		}
	}
}
