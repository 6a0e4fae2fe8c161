/*
 * Requests every location mark of the book in CruiseApp.lMarkBookId. It hands the reply's
 * chip_list array, unparsed, to ResultOK, or a code and message to ResultError. setParam must run
 * before exec. The request names its time offset as "+0:00", so dates in the marks come as UTC
 * strings that FormatUtils326.longDateUTC can read.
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

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fetches every location mark of the caller's location-mark book: chip_id, title, detail,
 * latitude, longitude, latitude1/longitude1 (south-west), latitude2/longitude2 (north-east),
 * memory_date and change_date of each.
 */
public class ApiLMList {
	private static final String CALL_CGI = "app_lmark_list.php";
	private final String URL;
	/**
	 * Key of the array of marks in the reply.
	 */
	private static final String F_CHIP_LIST = "chip_list";

	protected void ResultOK(String token, JSONArray lmarkList) {};
	protected void ResultError(String token, int errCd, String errMsg) {};

	private Response.Listener<JSONObject> volleyOkListener =
		new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				String result = JSONUtils326.getString(response,"result");
				String token = JSONUtils326.getString(response,"token");
				if(result.equals("ok")){
					// The array is null when chip_list is missing or is not an array, so overrides
					// of ResultOK need to check for null.
					ResultOK(token, JSONUtils326.getJSONArray(response, F_CHIP_LIST));
				}else{
					int errCd = JSONUtils326.getInt(response,"err");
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
				ResultError(null,errCd,errMsg);
			}
		};
	public ApiLMList(Context context,int serverFlag) {
		mContext = context;

		String url = (serverFlag>0)?"http://apps.dev-server.example/web/php/":"https://apps.server.example/web/php/";
		URL = url + CALL_CGI;
	}
	public ApiLMList setParam(String MineniaId,int ThemeId){
		mMineniaId = MineniaId;
		mThemeId = ThemeId;
		return this;
	}
	/**
	 * The book id is read here, so a change to CruiseApp.lMarkBookId after setParam still takes
	 * effect.
	 */
	public void exec(RequestQueue queue,String token,String tag) {
		Map<String,String> params = new HashMap<String,String>();
		params.put("minenia_id", mMineniaId);
		params.put("theme_id", String.valueOf(mThemeId));
		params.put("token", token);
		params.put(ApiLMCreate.F_BOOK_MINENIA_ID, mMineniaId);
		params.put(ApiLMCreate.F_BOOK_ID, String.valueOf(((CruiseApp)mContext.getApplicationContext()).lMarkBookId));
		// Asks for dates at zero offset, the same UTC form used when marks are created.
		params.put(ApiLMCreate.F_TIME_ZONE, "+0:00");

		JsonBasicRequest jsonRequest = new JsonBasicRequest( Method.POST,URL,params,volleyOkListener, volleyErrorListener);
		jsonRequest.setTag(tag);
		queue.add(jsonRequest);
	}
	private Context mContext;
	private String mMineniaId;
	private int mThemeId;
}
