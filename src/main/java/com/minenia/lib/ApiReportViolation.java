/*
 * Posts a violation report for one chip and signals only success or failure. setParam sets the
 * caller, theme, chip owner, chip, title and reported user name; exec sends them with the token
 * under a tag. An ok reply reaches ResultOK with just the token; anything else reaches
 * ResultError.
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
 * Reports a chip of an owner as a violation, with a title and the reported user's name.
 * Override ResultOK and ResultError to receive the outcome.
 */
public class ApiReportViolation {
	private static final String CALL_CGI = "app_report_violation.php";
	private final String URL;
	private static final String F_BOOK_MINENIA_ID = "look_minenia_id";
	private static final String F_CHIP_ID = "chip_id";
	private static final String F_TITLE = "title";
	private static final String F_REPORT_USER = "report_user";

	/**
	 * Empty hooks; override them to learn how the report went.
	 */
	protected void ResultOK(String token) {};
	protected void ResultError(String token, int errCd, String errMsg) {};

	private Response.Listener<JSONObject> volleyOkListener =
		new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				String result = JSONUtils326.getString(response,"result");
				String token = JSONUtils326.getString(response,"token");
				if(result.equals("ok")){
					// Nothing beyond the token is read from an ok reply.
					ResultOK(token);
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
				// There is no reply on a transport failure, hence the null token.
				ResultError(null,errCd,errMsg);
			}
		};
	public ApiReportViolation(Context context,int serverFlag) {
		mContext = context;

		// serverFlag > 0 picks the plain-HTTP base, else the HTTPS base.
		String url = (serverFlag>0)?"http://apps.dev-server.example/web/php/":"https://apps.server.example/web/php/";
		URL = url + CALL_CGI;
	}
	/**
	 * Only stores the values; nothing is sent until exec.
	 */
	public ApiReportViolation setParam(String MineniaId,int ThemeId,String OwnerId,long ChipId,String Title,String ReportUser){
		mMineniaId = MineniaId;
		mThemeId = ThemeId;
		mOwnerId = OwnerId;
		mChipId = ChipId;
		mTitle = Title;
		mReportUser = ReportUser;
		return this;
	}
	public void exec(RequestQueue queue,String token,String tag) {
		Map<String,String> params = new HashMap<String,String>();
		params.put("minenia_id", mMineniaId);
		params.put("theme_id", String.valueOf(mThemeId));
		params.put("token", token);
		// Chip owner and chip id identify the chip; no book id is sent, unlike ApiGetChip.
		params.put(F_BOOK_MINENIA_ID, mOwnerId);
		params.put(F_CHIP_ID, String.valueOf(mChipId));
		// Title and reported user name are put in even when null.
		params.put(F_TITLE, mTitle);
		params.put(F_REPORT_USER, mReportUser);

		JsonBasicRequest jsonRequest = new JsonBasicRequest( Method.POST,URL,params,volleyOkListener, volleyErrorListener);
		jsonRequest.setTag(tag);
		queue.add(jsonRequest);
	}
	private Context mContext;
	private String mMineniaId;
	private int mThemeId;
	private String mOwnerId;
	private long mChipId;
	private String mTitle;
	private String mReportUser;
}
