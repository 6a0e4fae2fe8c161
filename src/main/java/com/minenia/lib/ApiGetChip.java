/*
 * Posts a request for a single chip of a book and returns it as a ChipData. setParam names the
 * caller, theme, owner, book, chip and an optional thumbnail kind; exec sends them with the token
 * and tags the request. An ok reply's chip object is copied field by field into a fresh ChipData
 * for ResultOK; an ng reply or a transport failure goes to ResultError with text from ApiErrMsg or
 * VolleyErrMsg.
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

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Fetches one chip of an owner's book. The server counts the fetch as a view when the caller is
 * not the one who shared it. Override ResultOK and ResultError to receive the outcome.
 */
public class ApiGetChip {
	private static final String CALL_CGI = "app_chip_get.php";
	private final String URL;
	private static final String F_BOOK_MINENIA_ID = "look_minenia_id";
	private static final String F_BOOK_ID = "book_id";
	private static final String F_CHIP_ID = "chip_id";
	private static final String F_THUMBNAIL_TYPE = "thumbnail_kind";
	private static final String F_CHIP = "chip";
	/**
	 * Inside the reply's chip object, minenia_id names the user who shared it; the same key in the
	 * request carries the caller's id.
	 */
	private static final String F_SHAREUSER_ID = "minenia_id";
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

	/**
	 * Default hooks do nothing; override them to receive the chip or the error.
	 */
	protected void ResultOK(String token, ChipData chipData) {};
	protected void ResultError(String token, int errCd, String errMsg) {};

	private Response.Listener<JSONObject> volleyOkListener =
		new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				String result = JSONUtils326.getString(response,"result");
				String token = JSONUtils326.getString(response,"token");
				if(result.equals("ok")){
					// A missing or non-object chip gives jo == null; the reads below then take
					// null as their source, and the thumbnail is set to null explicitly.
					JSONObject jo = response.optJSONObject(F_CHIP);
					ChipData cd = new ChipData();
					cd.mChipId = JSONUtils326.getLong(jo, F_CHIP_ID);
					cd.mOwnerId = JSONUtils326.getString(jo, F_SHAREUSER_ID);
					// The three date strings become longs read as UTC; unlike ApiChipList, no
					// time_diff is sent with this request.
					cd.mMarkingDate = FormatUtils326.longDateUTC(JSONUtils326.getString(jo, F_MARK_DATE));
					cd.mCreateDate = FormatUtils326.longDateUTC(JSONUtils326.getString(jo, F_CREATE_DATE));
					cd.mUpdate = FormatUtils326.longDateUTC(JSONUtils326.getString(jo, F_UPDATE));
					cd.mDetail = JSONUtils326.getString(jo, F_DETAIL);
					// The thumbnail object is kept whole rather than split into kinds, so callers
					// pick the key they need.
					cd.mThumbnail = (jo != null) ? jo.optJSONObject(F_THUMBNAIL) : null;
					cd.mLatitude = JSONUtils326.getDouble(jo, F_LATITUDE);
					cd.mLongitude = JSONUtils326.getDouble(jo, F_LONGITUDE);
					cd.mSutekiCount = JSONUtils326.getInt(jo, F_SUTEKI_COUNT);
					cd.mSutekiMyId = JSONUtils326.getLong(jo, F_SUTEKI_MY_ID);
					cd.mViewCount = JSONUtils326.getLong(jo, F_VIEW_COUNT);
					cd.mStar = JSONUtils326.getInt(jo, F_STAR);
					ResultOK(token, cd);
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
				// Transport errors have no reply, so the token passed on is null.
				ResultError(null,errCd,errMsg);
			}
		};
	public ApiGetChip(Context context,int serverFlag) {
		mContext = context;

		// serverFlag > 0 selects the plain-HTTP base, otherwise the HTTPS one.
		String url = (serverFlag>0)?"http://apps.dev-server.example/web/php/":"https://apps.server.example/web/php/";
		URL = url + CALL_CGI;
	}
	/**
	 * ThumbnailType names one thumbnail kind to ask for; null leaves it out of the request.
	 */
	public ApiGetChip setParam(String MineniaId,int ThemeId,String OwnerId,int BookId,long ChipId,String ThumbnailType){
		mMineniaId = MineniaId;
		mThemeId = ThemeId;
		mOwnerId = OwnerId;
		mBookId = BookId;
		mChipId = ChipId;
		mThumbnailType = ThumbnailType;
		return this;
	}
	public void exec(RequestQueue queue,String token,String tag) {
		Map<String,String> params = new HashMap<String,String>();
		params.put("minenia_id", mMineniaId);
		params.put("theme_id", String.valueOf(mThemeId));
		params.put("token", token);
		// The book owner goes in look_minenia_id and the caller in minenia_id; they differ when
		// viewing someone else's book.
		params.put(F_BOOK_MINENIA_ID, mOwnerId);
		params.put(F_BOOK_ID, String.valueOf(mBookId));
		params.put(F_CHIP_ID, String.valueOf(mChipId));
		if(mThumbnailType != null)
		params.put(F_THUMBNAIL_TYPE, mThumbnailType);

		JsonBasicRequest jsonRequest = new JsonBasicRequest( Method.POST,URL,params,volleyOkListener, volleyErrorListener);
		jsonRequest.setTag(tag);
		queue.add(jsonRequest);
	}
	private Context mContext;
	private String mMineniaId;
	private int mThemeId;
	private String mOwnerId;
	private int mBookId;
	private long mChipId;
	private String mThumbnailType;
}
