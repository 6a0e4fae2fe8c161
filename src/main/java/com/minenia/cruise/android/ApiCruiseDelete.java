/*
 * Sends one POST through a Volley queue asking the server to delete a chip from the cruise book,
 * and reports the outcome through two overridable hooks. setParam stores the ids and exec builds
 * the form fields and queues the request. The response listener or the error listener then calls
 * ResultOK or ResultError.
 */
package com.minenia.cruise.android;

import android.content.Context;

import com.android.volley.Request.Method;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.minenia.lib.ApiErrMsg;
import com.minenia.lib.VolleyErrMsg;
import com.evrofen.lib.base.JSONUtils326;
import com.evrofen.lib.net.JsonBasicRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class ApiCruiseDelete {
	private static final String CALL_CGI = "app_cruise_chip_delete.php";
	private final String URL;
	private static final String F_CRUISE_MINENIA_ID = "look_minenia_id";
	private static final String F_CRUISE_BOOK_ID = "book_id";
	private static final String F_CRUISE_CHIP_ID = "chip_id";
	
	/**
	 * Both hooks are empty by default. Subclasses override them to get the outcome, and Volley's
	 * listeners call them when the response arrives.
	 */
	protected void ResultOK(String token) {};
	protected void ResultError(String token,int code,String msg) {};
	
	private Response.Listener<JSONObject> volleyOkListener =
		new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				String result = JSONUtils326.getString(response,"result");
				String token = JSONUtils326.getString(response,"token");
				if(result.equals("ok")){
					 ResultOK(token);
				}else{
					int errCd = JSONUtils326.getInt(response,"err");
					// An err of 0 becomes 808 before the message lookup, so a non-ok reply never
					// reaches ResultError with code 0.
					if(errCd==0) errCd = 808;
					String errMsg = ApiErrMsg.getErrMsg(mContext,errCd);
					ResultError(token,errCd,errMsg);
				}
			}
		};
	private Response.ErrorListener volleyErrorListener =
		new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				int errCd = VolleyErrMsg.getErrCd(error);
				String errMsg = VolleyErrMsg.getErrMsg(mContext,error);
				// A transport failure carries no server token, so null is passed in its place.
				ResultError(null,errCd,errMsg);
			}
		};
	public ApiCruiseDelete(Context context,int serverFlag) {
		mContext = context;
		
		// A positive serverFlag picks the plain-HTTP base and zero or a negative value picks the
		// HTTPS one. The script name is appended to either.
		String url = (serverFlag>0)?"http://apps.dev-server.example/web/php/":"https://apps.server.example/web/php/";
		URL = url + CALL_CGI;
	}
	/**
	 * Call this before exec. Otherwise minenia_id is sent as null and the numeric ids as 0.
	 */
	public ApiCruiseDelete setParam(String MineniaId,int ThemeId,int BookId,long ChipId){
		mMineniaId = MineniaId;
		mThemeId = ThemeId;
		mBookId = BookId;
		mChipId = ChipId;
		return this;
	}
	public void exec(RequestQueue queue,String token,String tag) {
		Map<String,String> params = new HashMap<String,String>();
		params.put("minenia_id", mMineniaId);
		params.put("theme_id", String.valueOf(mThemeId));
		params.put("token", token);
		params.put(F_CRUISE_MINENIA_ID, CruiseConfig.CRUISE_MINENIA_ID);
		params.put(F_CRUISE_BOOK_ID, String.valueOf(mBookId));
		params.put(F_CRUISE_CHIP_ID, String.valueOf(mChipId));
		
		JsonBasicRequest jsonRequest = new JsonBasicRequest( Method.POST,URL,params,volleyOkListener, volleyErrorListener);
		// The tag lets the caller cancel this request through the queue's cancelAll(tag).
		jsonRequest.setTag(tag);
		queue.add(jsonRequest);
	}
	private Context mContext;
	private String mMineniaId;
	private int mThemeId;
	private int mBookId;
	private long mChipId;
}
