/*
 * Posts a request for one page of a book's chips through a Volley queue and turns the JSON reply
 * into ChipListData objects. Callers chain setBasicParam and optionally setModeUpdate, then call
 * exec, which reads every field into the POST parameters. The reply comes back to
 * volleyOkListener, which branches on "result", or to volleyErrorListener on a transport failure;
 * both end in ResultOK or ResultError. ApiErrMsg and VolleyErrMsg turn the codes into user text.
 */
package com.minenia.lib;

import android.content.Context;

import com.android.volley.Request.Method;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.evrofen.lib.base.FormatUtils326;
import com.evrofen.lib.base.JSONUtils326;
import com.evrofen.lib.net.JsonBasicRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fetches a page of the chips of one book as ChipListData. ResultOK always gets an ArrayList.
 * Override ResultOK and ResultError to receive the outcome.
 */
public class ApiChipList {
	private static final String CALL_CGI = "app_chip_list.php";
	/**
	 * Set once in the constructor from serverFlag; every exec posts to it.
	 */
	private final String URL;
	private static final String F_BOOK_MINENIA_ID = "look_minenia_id";
	private static final String F_BOOK_ID = "book_id";
	private static final String F_THUMBNAIL_TYPE = "thumbnail_kind";
	private static final String F_LIST_ORDER = "order";
	private static final String F_LIST_VECTOR = "before_flag";
	private static final String F_LIST_INDEX = "no";
	private static final String F_LIST_COUNT = "num";
	private static final String F_TIME_ZONE = "time_diff";
	private static final String F_CHIP_LIST = "chip_list";
	private static final String F_CHIP_ID = "chip_id";
	private static final String F_LINK_CHIP_ID = "link_chip_id";
	private static final String F_MARK_DATE = "memory_date";
	private static final String F_CREATE_DATE = "regist_date";
	private static final String F_UPDATE = "change_date";
	private static final String F_DETAIL = "detail";
	private static final String F_THUMBNAIL = "thumbnail";
	private static final String F_LATITUDE = "latitude";
	private static final String F_LONGITUDE = "longitude";
	private static final String F_SUTEKI_COUNT = "suteki_num";
	private static final String F_SUTEKI_MY_ID = "suteki_my_id";
	private static final String F_VIEW_COUNT = "view_count";
	private static final String F_STAR = "star";
	// 画像の種類(CruiseConfigと同じ値)
	private static final String THUMBNAIL_S = "0015small";
	/**
	 * Keys inside each chip's thumbnail object: the small and medium kinds and the original
	 * picture, read into the three thumbnail fields.
	 */
	private static final String THUMBNAIL_M = "0015medium";
	private static final String PICT_ORIGINAL = "original";
	/**
	 * Sent as before_flag; the field defaults to it and setModeUpdate sets it again, so every
	 * request built here asks for the descending order.
	 */
	private static final int VECTOR_DESC = 1;

	/**
	 * Empty hooks: an instance that does not override them drops the outcome.
	 */
	protected void ResultOK(String token, List<ChipListData> chipList) {};
	protected void ResultError(String token, int errCd, String errMsg) {};

	private Response.Listener<JSONObject> volleyOkListener =
		new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				String result = JSONUtils326.getString(response,"result");
				String token = JSONUtils326.getString(response,"token");
				// Any result other than "ok" is treated as a server error, and its err code is
				// turned into text.
				if(result.equals("ok")){
					ArrayList<ChipListData> list = new ArrayList<ChipListData>();
					JSONArray ja = JSONUtils326.getJSONArray(response, F_CHIP_LIST);
					// A missing chip_list gives count 0, so an ok reply without it still reaches
					// ResultOK with an empty list.
					int count = (ja != null) ? ja.length() : 0;
					for(int i=0; i<count; i++){
						JSONObject jo = JSONUtils326.getJSONObject(ja, i);
						// Unreadable entries are skipped, so the list can be shorter than the
						// array: 5 entries with one null give 4 chips.
						if(jo == null) continue;
						ChipListData cd = new ChipListData();
						cd.mChipId = JSONUtils326.getLong(jo, F_CHIP_ID);
						cd.mLinkChipId = JSONUtils326.getLong(jo, F_LINK_CHIP_ID);
						// Date strings become longs read as UTC.
						cd.mMarkingDate = FormatUtils326.longDateUTC(JSONUtils326.getString(jo, F_MARK_DATE));
						cd.mCreateDate = FormatUtils326.longDateUTC(JSONUtils326.getString(jo, F_CREATE_DATE));
						cd.mUpdate = FormatUtils326.longDateUTC(JSONUtils326.getString(jo, F_UPDATE));
						cd.mDetail = JSONUtils326.getString(jo, F_DETAIL);
						// optJSONObject yields null when thumbnail is absent or not an object; the
						// three thumbnail reads below then get null as their source.
						JSONObject thumb = jo.optJSONObject(F_THUMBNAIL);
						cd.mThumbnailSmall = JSONUtils326.getString(thumb, THUMBNAIL_S);
						cd.mThumbnailMedium = JSONUtils326.getString(thumb, THUMBNAIL_M);
						cd.mThumbnailOriginal = JSONUtils326.getString(thumb, PICT_ORIGINAL);
						cd.mLatitude = JSONUtils326.getDouble(jo, F_LATITUDE);
						cd.mLongitude = JSONUtils326.getDouble(jo, F_LONGITUDE);
						cd.mSutekiCount = JSONUtils326.getInt(jo, F_SUTEKI_COUNT);
						cd.mSutekiMyId = JSONUtils326.getLong(jo, F_SUTEKI_MY_ID);
						cd.mViewCount = JSONUtils326.getLong(jo, F_VIEW_COUNT);
						cd.mStar = JSONUtils326.getInt(jo, F_STAR);
						list.add(cd);
					}
					ResultOK(token, list);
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
				// A transport failure has no reply body, so no token is passed on; errCd and the
				// text come from VolleyErrMsg.
				ResultError(null,errCd,errMsg);
			}
		};
	public ApiChipList(Context context,int serverFlag) {
		mContext = context;

		// serverFlag > 0 selects the plain-HTTP base, anything else (0 or negative) the HTTPS one.
		String url = (serverFlag>0)?"http://apps.dev-server.example/web/php/":"https://apps.server.example/web/php/";
		URL = url + CALL_CGI;
	}
	/**
	 * OwnerId null means the caller's own book. ChangeDate ("yyyy-MM-dd HH:mm:ss" UTC) keeps only
	 * chips changed at or after it; null lists them all. Order is as ApiCruiseList's (1 memory
	 * date, 2 suteki count, 3 regist date, 4 view count).
	 */
	public ApiChipList setBasicParam(String MineniaId,int ThemeId,int BookId,String OwnerId,String ThumbnailType,String ChangeDate,int Order){
		mMineniaId = MineniaId;
		mThemeId = ThemeId;
		mBookId = BookId;
		mOwnerId = (OwnerId != null) ? OwnerId : MineniaId;
		mThumbnailType = ThumbnailType;
		mChangeDate = ChangeDate;
		mListOrder = Order;
		return this;
	}
	/**
	 * The whole book, newest first, from the 1-based index start, count chips.
	 */
	public ApiChipList setModeUpdate(int start,int count){
		mListVector = VECTOR_DESC;
		mListIndex = start;
		mListCount = count;
		return this;
	}
	public void exec(RequestQueue queue,String token,String tag) {
		Map<String,String> params = new HashMap<String,String>();
		params.put("minenia_id", mMineniaId);
		params.put("theme_id", String.valueOf(mThemeId));
		params.put("token", token);
		params.put(F_BOOK_MINENIA_ID, mOwnerId);
		params.put(F_BOOK_ID, String.valueOf(mBookId));
		// Thumbnail kind and change date are left out of the request entirely when null, rather
		// than sent empty.
		if(mThumbnailType != null)
		params.put(F_THUMBNAIL_TYPE, mThumbnailType);
		if(mChangeDate != null)
		params.put(F_UPDATE, mChangeDate);
		params.put(F_LIST_ORDER, String.valueOf(mListOrder));
		params.put(F_LIST_VECTOR, String.valueOf(mListVector));
		params.put(F_LIST_INDEX, String.valueOf(mListIndex));
		params.put(F_LIST_COUNT, String.valueOf(mListCount));
		// Fixed at +0:00, matching the UTC ChangeDate format and the longDateUTC parsing of the
		// reply's dates.
		params.put(F_TIME_ZONE, "+0:00");

		JsonBasicRequest jsonRequest = new JsonBasicRequest( Method.POST,URL,params,volleyOkListener, volleyErrorListener);
		// The tag lets the caller cancel this request through RequestQueue.cancelAll(tag).
		jsonRequest.setTag(tag);
		queue.add(jsonRequest);
	}
	private Context mContext;
	private String mMineniaId;
	private int mThemeId;
	private int mBookId;
	private String mOwnerId;
	private String mThumbnailType;
	private String mChangeDate;
	/**
	 * Defaults used when setModeUpdate is not called: order 1, index 1, 100 chips, descending.
	 */
	private int mListOrder = 1;
	private int mListVector = VECTOR_DESC;
	private int mListIndex = 1;
	private int mListCount = 100;
}
