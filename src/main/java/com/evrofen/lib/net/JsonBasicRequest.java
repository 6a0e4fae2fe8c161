/*
 * Sends its params as a form-encoded request body. It turns the reply bytes into a JSONObject on
 * Volley's worker thread and passes it to the listener on delivery. A body that cannot be decoded,
 * or that is not a JSON object, ends as a ParseError on the error listener.
 */
package com.evrofen.lib.net;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.util.Map;

/**
 * Volley request that sends params form-encoded (application/x-www-form-urlencoded, UTF-8) and
 * hands the JSON object of the reply to the listener.
 */
public class JsonBasicRequest extends Request<JSONObject> {

	private final Response.Listener<JSONObject> mListener;
	private final Map<String, String> mParams;

	public JsonBasicRequest(int method, String url, Map<String, String> params,
			Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
		super(method, url, errorListener);
		mParams = params;
		mListener = listener;
	}

	// Volley's getBody() encodes these as the form body.
	@Override
	protected Map<String, String> getParams() {
		return mParams;
	}

	@Override
	protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
		try {
			// UTF-8 is used when the Content-Type header names no charset.
			String json = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "UTF-8"));
			// The cache entry comes from the reply's headers, so Volley's cache follows what the
			// server allows.
			return Response.success(new JSONObject(json), HttpHeaderParser.parseCacheHeaders(response));
		} catch (UnsupportedEncodingException e) {
			return Response.error(new ParseError(e));
		} catch (JSONException e) {
			return Response.error(new ParseError(e));
		}
	}

	@Override
	protected void deliverResponse(JSONObject response) {
		// A null listener simply drops the parsed reply.
		if (mListener != null)
			mListener.onResponse(response);
	}
}
