/*
 * Posts a suteki toggle for one chip and reports the new state. setParam names the chip, and
 * setSuteki the direction and id; exec sends all of them with the token under a tag. An ok reply
 * gives the caller's suteki id and the total, male and female counts to ResultOK; an ng reply such
 * as -703 or -701 is turned into text by ApiErrMsg and passed to ResultError.
 */
package com.minenia.lib;

import android.content.Context;

import com.android.volley.Request.Method;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.evrofen.lib.base.JSONUtils326;
import com.evrofen.lib.net.JsonBasicRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Gives (on) or takes back (off) the caller's suteki on a chip. ResultOK gets the caller's suteki
 * id (0 after taking it back) and the chip's counts. The server answers -703 when it is already
 * given and -701 when there is none to take back.
 */
public class ApiSuteki {
	private static final String CALL_CGI = "app_chip_suteki.php";
	private final String URL;
	private static final String F_BOOK_MINENIA_ID = "look_minenia_id";
	private static final String F_BOOK_ID = "book_id";
	private static final String F_CHIP_ID = "chip_id";
	private static final String F_SUTEKI_FLAG = "suteki_flag";
	private static final String F_SUTEKI_ID = "suteki_id";
	private static final String F_SUTEKI_COUNT = "suteki_num";
	private static final String F_MALE_COUNT = "male_num";
	private static final String F_FEMALE_COUNT = "female_num";

	/**
	 * Empty hooks; override them to receive the counts or the error.
	 */
	protected void ResultOK(String token, long sutekiId, int sutekiSum, int maleSum, int femaleSum) {};
	protected void ResultError(String token, int errCd, String errMsg) {};

	private Response.Listener<JSONObject> volleyOkListener =
		new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				String result = JSONUtils326.getString(response,"result");
				String token = JSONUtils326.getString(response,"token");
				if(result.equals("ok")){
					// All four numbers come from the top level of the reply.
					ResultOK(token, JSONUtils326.getLong(response, F_SUTEKI_ID),
							JSONUtils326.getInt(response, F_SUTEKI_COUNT),
							JSONUtils326.getInt(response, F_MALE_COUNT),
							JSONUtils326.getInt(response, F_FEMALE_COUNT));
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
				// A transport failure passes a null token.
				ResultError(null,errCd,errMsg);
			}
		};
	public ApiSuteki(Context context,int serverFlag) {
		mContext = context;

		String url = (serverFlag>0)?"http://apps.dev-server.example/web/php/":"https://apps.server.example/web/php/";
		// serverFlag > 0 picks the plain-HTTP base, otherwise HTTPS.
		URL = url + CALL_CGI;
	}
	/**
	 * Only stores the chip's location; setSuteki sets the direction separately.
	 */
	public ApiSuteki setParam(String MineniaId,int ThemeId,String OwnerId,int BookId,long ChipId){
		mMineniaId = MineniaId;
		mThemeId = ThemeId;
		mOwnerId = OwnerId;
		mBookId = BookId;
		mChipId = ChipId;
		return this;
	}
	/**
	 * On gives a suteki; off takes back the one with SutekiId.
	 */
	public ApiSuteki setSuteki(Boolean On,long SutekiId){
		// On must not be null: storing it in the boolean field unboxes it.
		mOn = On;
		mSutekiId = SutekiId;
		return this;
	}
	public void exec(RequestQueue queue,String token,String tag) {
		Map<String,String> params = new HashMap<String,String>();
		params.put("minenia_id", mMineniaId);
		params.put("theme_id", String.valueOf(mThemeId));
		params.put("token", token);
		params.put(F_BOOK_MINENIA_ID, mOwnerId);
		params.put(F_BOOK_ID, String.valueOf(mBookId));
		params.put(F_CHIP_ID, String.valueOf(mChipId));
		// The flag goes out as "1" for giving and "0" for taking back.
		params.put(F_SUTEKI_FLAG, mOn ? "1" : "0");
		// The id is sent in both directions; if setSuteki was never called, exec sends flag "0"
		// and id "0" from the field defaults.
		params.put(F_SUTEKI_ID, String.valueOf(mSutekiId));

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
	private boolean mOn;
	private long mSutekiId;
}
