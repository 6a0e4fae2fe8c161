/*
 * Builds a POST that adds one location mark to the book stored in CruiseApp.lMarkBookId, then
 * turns the reply into a call of ResultOK or ResultError. Call setParam and setData before exec;
 * exec reads the fields at that moment. The date goes as a UTC string and the centre and bounding
 * corners go as decimal text. The field-name constants here are shared by ApiLMDelete, ApiLMList
 * and ApiLMUpdate, so renaming one changes all four requests.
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
 * Adds a location mark to the caller's location-mark book (CruiseApp.lMarkBookId) and reports the
 * new mark's chip id. Override ResultOK and ResultError to receive the outcome.
 */
public class ApiLMCreate {
	private static final String CALL_CGI = "app_lmark_regist.php";
	/**
	 * Fixed in the constructor from serverFlag, so one instance always talks to the same server.
	 */
	private final String URL;
	static final String F_BOOK_MINENIA_ID = "look_minenia_id";
	static final String F_BOOK_ID = "book_id";
	static final String F_CHIP_ID = "chip_id";
	static final String F_MARK_DATE = "memory_date";
	static final String F_TITLE = "title";
	static final String F_DETAIL = "detail";
	static final String F_LATITUDE = "latitude";
	static final String F_LONGITUDE = "longitude";
	// 1:南西, 2:北東
	static final String F_LATITUDE_1 = "latitude1";
	static final String F_LONGITUDE_1 = "longitude1";
	static final String F_LATITUDE_2 = "latitude2";
	static final String F_LONGITUDE_2 = "longitude2";
	static final String F_TIME_ZONE = "time_diff";

	/**
	 * Empty hooks: without an override in a subclass, the outcome is lost.
	 */
	protected void ResultOK(String token, long chipId) {};
	protected void ResultError(String token, int errCd, String errMsg) {};

	private Response.Listener<JSONObject> volleyOkListener =
		new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				// A missing or null result reads as "", which goes down the error branch.
				String result = JSONUtils326.getString(response,"result");
				String token = JSONUtils326.getString(response,"token");
				if(result.equals("ok")){
					// A reply without chip_id reports chip id 0.
					ResultOK(token, JSONUtils326.getLong(response, F_CHIP_ID));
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
				// Transport failures carry no token, so ResultError gets null here.
				int errCd = VolleyErrMsg.getErrCd(error);
				String errMsg = VolleyErrMsg.getErrMsg(mContext,error);
				ResultError(null,errCd,errMsg);
			}
		};
	public ApiLMCreate(Context context,int serverFlag) {
		mContext = context;

		// Any serverFlag above 0 selects the development server; 0 or a negative value selects
		// production.
		String url = (serverFlag>0)?"http://apps.dev-server.example/web/php/":"https://apps.server.example/web/php/";
		URL = url + CALL_CGI;
	}
	public ApiLMCreate setParam(String MineniaId,int ThemeId){
		mMineniaId = MineniaId;
		mThemeId = ThemeId;
		return this;
	}
	/**
	 * LastDate goes as memory_date, Address as detail; the area's south-west corner as
	 * latitude1/longitude1 and its north-east corner as latitude2/longitude2.
	 */
	public ApiLMCreate setData(long LastDate,String Title,double CenterLat,double CenterLng,
			double SouthLat,double WestLng,double NorthLat,double EastLng,String Address){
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
		params.put(F_BOOK_MINENIA_ID, mMineniaId);
		// The application context has to be a CruiseApp, or the cast throws. The book id is taken
		// at send time, not when setParam runs.
		params.put(F_BOOK_ID, String.valueOf(((CruiseApp)mContext.getApplicationContext()).lMarkBookId));
		// LastDate is epoch milliseconds, written as "yyyy-MM-dd HH:mm:ss" in UTC.
		params.put(F_MARK_DATE, FormatUtils326.stringDateUTC(mLastDate));
		// A null title or address travels as an empty value.
		params.put(F_TITLE, (mTitle != null) ? mTitle : "");
		params.put(F_DETAIL, (mAddress != null) ? mAddress : "");
		params.put(F_LATITUDE, String.valueOf(mCenterLat));
		params.put(F_LONGITUDE, String.valueOf(mCenterLng));
		params.put(F_LATITUDE_1, String.valueOf(mSouthLat));
		params.put(F_LONGITUDE_1, String.valueOf(mWestLng));
		params.put(F_LATITUDE_2, String.valueOf(mNorthLat));
		params.put(F_LONGITUDE_2, String.valueOf(mEastLng));
		// Zero offset to go with the UTC date above.
		params.put(F_TIME_ZONE, "+0:00");

		JsonBasicRequest jsonRequest = new JsonBasicRequest( Method.POST,URL,params,volleyOkListener, volleyErrorListener);
		jsonRequest.setTag(tag);
		queue.add(jsonRequest);
	}
	private Context mContext;
	private String mMineniaId;
	private int mThemeId;
	private long mLastDate;
	private String mTitle;
	private double mCenterLat,mCenterLng,mSouthLat,mWestLng,mNorthLat,mEastLng;
	private String mAddress;
}
