/*
 * Requests a page of cruise chips from the server in one Volley POST and hands the chip_list
 * array, or an error, to overridable hooks. Callers chain setBasicParam, optionally setArea, then
 * setListParam, and finally call exec. The setters only fill fields, and exec turns them into form
 * parameters. exec also records the cache flag, and setListParam derives a signed index. Both are
 * echoed back to the hooks unchanged.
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

import org.json.JSONArray;
import org.json.JSONObject;

public class ApiCruiseList {
	private static final String CGI = "app_gps_upload2.php";
	private final String URL;
	static final int MODE_VISIBLE=0;
	static final int MODE_CACHE=1;
	
/*
 * パラメータ
 * key="minenia_id"	→ value=<ログイン者のユーザーID>
 * key="theme_id"	→ value=<提供されたテーマID>
 * key="token"		→ value=<ウェブサービス実行トークン>
 * key="look_minenia_id" → value=<クルーズしたいID>
 * key="book_id"	→ value=<クルーズした冊子ID>
 * key="thumbnail_kind" → value=<h,m,s>
 * key="latitude1" → value=<最大:前端緯度
 * key="latitude2" → value=<最小:後端緯度 ex:latitude1>latitude2
 * key="longitude1" → value=<最小:左端経度 ex:longitude1<longitude2>
 * key="longitude2" → value=<最大:右端経度
 * key="order" → value=<1:登録日,2:スルーされた件数,3:投稿日,4:みた人>
 * key="memory_date" → value=<取得する開始
 * key="regist_date" → value=<取得する開始
 * 
 * key="before_flag" → value=<0:上,1:下
 * key="no" → value=<取得する先頭の番号>
 * key="num" → value=<取得する件数>
 * key="time_diff" → value=<+0:00:タイムゾーン 前にマイナス,後ろにプラス>
*/
	static final String F_SHAREUSER_ID = "minenia_id";
	static final String F_UPDATE = "change_date";
	static final String F_CREATE_DATE = "regist_date";
	static final String F_MARK_DATE = "memory_date";
	static final String F_THUMBNAIL = "thumbnail";
	static final String F_TITLE = "title";
	static final String F_DETAIL = "detail";
	static final String F_LATITUDE = "latitude";
	static final String F_LONGITUDE = "longitude";
	static final String F_SUTEKI_COUNT = "suteki_num";
	static final String F_CRUISE_CHIP_ID = "chip_id";
	static final String F_VIEW_COUNT = "view_count";
	private static final String F_CHIP_LIST = "chip_list";
	private static final String F_LIST_ORDER = "order";
	private static final String F_LIST_VECTOR = "before_flag";
	private static final String F_LIST_INDEX = "no";
	private static final String F_LIST_COUNT = "num";
	private static final String F_TIME_ZONE = "time_diff";
	private static final String F_THUMBNAIL_TYPE = "thumbnail_kind";
	private static final String F_LATITUDE_1= "latitude1";
	private static final String F_LONGITUDE_1 = "longitude1";
	private static final String F_LATITUDE_2 = "latitude2";
	private static final String F_LONGITUDE_2 = "longitude2";
	private static final String F_BOOK_ID = "book_id";
	
	private static final String F_CRUISE_MINENIA_ID = "look_minenia_id";
	
	static final int ORDER_TAKE = 1;	// 登録日
	static final int ORDER_SUTEKI = 2;	// スルーされた件数
	static final int ORDER_POST = 3;	// 投稿日
	static final int ORDER_VIEW = 4;	// みた人
	static final int VECTOR_ASC = 0;
	static final int VECTOR_DESC = 1;

	/**
	 * Empty hooks for subclasses. chipList is whatever JSONUtils326 returns for chip_list. cindex
	 * and cacheFlag are the values this instance holds when the response is handled.
	 */
	protected void ResultOK(String token, JSONArray chipList,int cindex,boolean cacheFlag) {};
	protected void ResultError(String token,boolean cacheFlag,int code,String msg) {};
	
	/**
	 * exec writes this and the listeners read it when the response arrives. If exec runs again
	 * before an earlier reply arrives, that reply reports the newer flag.
	 */
	private boolean mCacheFlag;
	private int mCindex;
	private Response.Listener<JSONObject> volleyOkListener =
		new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				String result = JSONUtils326.getString(response,"result");
				String token = JSONUtils326.getString(response,"token");
				if(result.equals("ok")){
					// アルバムデータ
					JSONArray ja = JSONUtils326.getJSONArray(response, F_CHIP_LIST);
					ResultOK(token,ja,mCindex,mCacheFlag);
				}else{
					int errCd = JSONUtils326.getInt(response,"err");
					String errMsg = ApiErrMsg.getErrMsg(mContext,errCd);
					ResultError( token,mCacheFlag,errCd, errMsg);
				}
			}
		};
	private Response.ErrorListener volleyErrorListener =
		new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				int errCd = VolleyErrMsg.getErrCd(error);
				String errMsg = VolleyErrMsg.getErrMsg(mContext,error);
				ResultError(null,mCacheFlag,errCd, errMsg);
			}
		};
	public ApiCruiseList(Context context,int serverFlag) {
		mContext = context;
		
		String url = (serverFlag>0)?"http://apps.dev-server.example/web/php/":"https://apps.server.example/web/php/";
		URL = url + CGI;
	}
	// キーなど設定
	public ApiCruiseList setBasicParam(String MineniaId,int ThemeId){
		mMineniaId = MineniaId;
		mThemeId = ThemeId;
		mOwnerId = CruiseConfig.CRUISE_MINENIA_ID;
		mBookId = CruiseConfig.CRUISE_BOOK_ID;
		mThumbnailType = CruiseConfig.THUMBNAIL_S;
		return this;
	}
	/**
	 * Parameters arrive as lat1, lng1, lat2, lng2 and go out under latitude1, longitude1,
	 * latitude2, longitude2. Per the parameter notes above, latitude1 is the larger bound and
	 * longitude1 the smaller.
	 */
	public ApiCruiseList setArea(double latitude_1,double longitude_1,double latitude_2,double longitude_2) {
		mLat1 = latitude_1;
		mLat2 = latitude_2;
		mLng1 = longitude_1;
		mLng2 = longitude_2;
		return this;
	}
	// リストデータ設定
	public ApiCruiseList setListParam(int order,long startdate,int vector,int index,int count) {
		mListOrder = order;
		mStartDate = startdate;
		mListVector = vector;
		mListIndex = index;
		mListCount = count;
		// This is the signed index passed back to ResultOK, and ascending requests negate it. For
		// example, index 5 gives -5 with VECTOR_ASC and 5 with VECTOR_DESC or any other vector
		// value.
		mCindex = (vector==VECTOR_ASC)?-index:index;
		return this;
	}
	public void exec(RequestQueue queue,String token,boolean cacheFlag,String tag) {
		mCacheFlag = cacheFlag;
		
		Map<String,String> params = new HashMap<String,String>();
		params.put("minenia_id", mMineniaId);
		params.put("theme_id", String.valueOf(mThemeId));
		params.put("token", token);
		params.put(F_CRUISE_MINENIA_ID, mOwnerId);
		params.put(F_BOOK_ID, String.valueOf(mBookId));
		params.put(F_THUMBNAIL_TYPE, mThumbnailType);
		// The area is sent only if some bound is non-zero. With all four at 0.0, as when setArea
		// was never called, no area parameters go out.
		if(mLat1!=0||mLat2!=0||mLng1!=0||mLng2!=0){
			params.put(F_LATITUDE_1,String.valueOf(mLat1));
			params.put(F_LONGITUDE_1,String.valueOf(mLng1));
			params.put(F_LATITUDE_2,String.valueOf(mLat2));
			params.put(F_LONGITUDE_2,String.valueOf(mLng2));
		}
		
		params.put(F_LIST_ORDER, String.valueOf(mListOrder));
		// Only the two date-based orders send a start date, under the field that matches the
		// order: memory_date for ORDER_TAKE and regist_date for ORDER_POST. Both are formatted as
		// UTC by FormatUtils326. Any other order value sends no date.
		switch(mListOrder){
		case ORDER_TAKE:
			params.put(F_MARK_DATE, FormatUtils326.stringDateUTC(mStartDate));
			break;
		case ORDER_POST:
			params.put(F_CREATE_DATE, FormatUtils326.stringDateUTC(mStartDate));
			break;
		case ORDER_SUTEKI:
		case ORDER_VIEW:
			break;
		}
		params.put(F_LIST_VECTOR, String.valueOf(mListVector));
		// Index and count are sent only when positive. They default to 1 and 100, and 0 or a
		// negative value leaves the field out.
		if(mListIndex>0)
		params.put(F_LIST_INDEX, String.valueOf(mListIndex));
		if(mListCount>0)
		params.put(F_LIST_COUNT, String.valueOf(mListCount));
		// The offset is fixed at +0:00, matching the UTC formatting of the start date.
		params.put(F_TIME_ZONE, "+0:00");
		
		JsonBasicRequest jsonRequest = new JsonBasicRequest( Method.POST,URL,params,volleyOkListener, volleyErrorListener);
		jsonRequest.setTag(tag);
		queue.add(jsonRequest);
	}
	private Context mContext;
	private String mMineniaId = "";
	private String mOwnerId = "";
	private int mThemeId;
	private String mThumbnailType = "";
	private int mBookId;
	
	/**
	 * All four default to 0.0, which exec treats as no area.
	 */
	private double mLat1,mLat2,mLng1,mLng2;
	
	/**
	 * Defaults when setListParam is not called: ORDER_TAKE, VECTOR_DESC, start date 0, index 1 and
	 * count 100.
	 */
	private int mListOrder = ORDER_TAKE;
	private int mListVector = VECTOR_DESC;
	private long mStartDate;
	private int mListIndex = 1;
	private int mListCount = 100;
}
