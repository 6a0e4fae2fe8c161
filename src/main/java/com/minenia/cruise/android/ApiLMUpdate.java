/*
 * Builds a POST that rewrites every field of one location mark, picked by chip id, in the book
 * held in CruiseApp.lMarkBookId. It sends the same set of fields as ApiLMCreate, plus chip_id. On
 * success it parses the server's change_date into epoch milliseconds for ResultOK; failures go to
 * ResultError. setParam and setData must both run before exec.
 */
package com.minenia.cruise.android;

import android.content.Context;

import com.android.volley.Request.Method;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.minenia.lib.ApiErrMsg;
import com.minenia.lib.VolleyErrMsg;
import com.evrofen.lib.base.FormatUtils326;
import com.evrofen.lib.base.JSONUtils326;
import com.evrofen.lib.net.JsonBasicRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Rewrites a location mark of the caller's location-mark book and reports the server's change
 * date. The server answers -501 when the mark is gone. Fields as ApiLMCreate.
 */
public class ApiLMUpdate {
	private static final String CALL_CGI = "app_lmark_update.php";
	private final String URL;
	/**
	 * Key of the reply's change date, in the API's UTC format.
	 */
	private static final String F_UPDATE = "change_date";

	protected void ResultOK(String token, long updateTime) {};
	protected void ResultError(String token, int errCd, String errMsg) {};

	private Response.Listener<JSONObject> volleyOkListener =
		new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				String result = JSONUtils326.getString(response,"result");
				String token = JSONUtils326.getString(response,"token");
				if(result.equals("ok")){
					// updateTime is 0 when change_date is missing, empty or not in "yyyy-MM-dd
					// HH:mm:ss" form.
					ResultOK(token, FormatUtils326.longDateUTC(JSONUtils326.getString(response, F_UPDATE)));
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
				// Codes and messages for network and HTTP failures come from VolleyErrMsg, not
				// from a server reply.
				int errCd = VolleyErrMsg.getErrCd(error);
				String errMsg = VolleyErrMsg.getErrMsg(mContext,error);
				ResultError(null,errCd,errMsg);
			}
		};
	public ApiLMUpdate(Context context,int serverFlag) {
		mContext = context;

		String url = (serverFlag>0)?"http://apps.dev-server.example/web/php/":"https://apps.server.example/web/php/";
		URL = url + CALL_CGI;
	}
	public ApiLMUpdate setParam(String MineniaId,int ThemeId){
		mMineniaId = MineniaId;
		mThemeId = ThemeId;
		return this;
	}
	/**
	 * ChipId picks the mark; every other value replaces what the server stores, so a field the
	 * caller leaves unchanged still has to be passed again.
	 */
	public ApiLMUpdate setData(long ChipId,long LastDate,String Title,double CenterLat,double CenterLng,
			double SouthLat,double WestLng,double NorthLat,double EastLng,String Address){
		mChipId = ChipId;
		mLastDate = LastDate;
		mTitle = Title;
		mCenterLat = CenterLat;
		mCenterLng = CenterLng;
		mSouthLat = SouthLat;
		mWestLng = WestLng;
		mNorthLat = NorthLat;
		mEastLng = EastLng;
		mAddress = Address;
		return this;
	}
	public void exec(RequestQueue queue,String token,String tag) {
		Map<String,String> params = new HashMap<String,String>();
		params.put("minenia_id", mMineniaId);
		params.put("theme_id", String.valueOf(mThemeId));
		params.put("token", token);
		params.put(ApiLMCreate.F_BOOK_MINENIA_ID, mMineniaId);
		params.put(ApiLMCreate.F_BOOK_ID, String.valueOf(((CruiseApp)mContext.getApplicationContext()).lMarkBookId));
		// Unlike ApiLMCreate, the chip id is sent so the server knows which mark to overwrite.
		params.put(ApiLMCreate.F_CHIP_ID, String.valueOf(mChipId));
		// Epoch milliseconds turned into a UTC string, the same as in ApiLMCreate.
		params.put(ApiLMCreate.F_MARK_DATE, FormatUtils326.stringDateUTC(mLastDate));
		// A null title or address travels as an empty value.
		params.put(ApiLMCreate.F_TITLE, (mTitle != null) ? mTitle : "");
		params.put(ApiLMCreate.F_DETAIL, (mAddress != null) ? mAddress : "");
		params.put(ApiLMCreate.F_LATITUDE, String.valueOf(mCenterLat));
		params.put(ApiLMCreate.F_LONGITUDE, String.valueOf(mCenterLng));
		params.put(ApiLMCreate.F_LATITUDE_1, String.valueOf(mSouthLat));
		params.put(ApiLMCreate.F_LONGITUDE_1, String.valueOf(mWestLng));
		params.put(ApiLMCreate.F_LATITUDE_2, String.valueOf(mNorthLat));
		params.put(ApiLMCreate.F_LONGITUDE_2, String.valueOf(mEastLng));
		params.put(ApiLMCreate.F_TIME_ZONE, "+0:00");

		JsonBasicRequest jsonRequest = new JsonBasicRequest( Method.POST,URL,params,volleyOkListener, volleyErrorListener);
		jsonRequest.setTag(tag);
		queue.add(jsonRequest);
	}
	private Context mContext;
	private String mMineniaId;
	private int mThemeId;
	private long mChipId;
	private long mLastDate;
	private String mTitle;
	private double mCenterLat,mCenterLng,mSouthLat,mWestLng,mNorthLat,mEastLng;
	private String mAddress;
}
