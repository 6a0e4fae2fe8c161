/*
 * Posts a request that creates one book and reports its ids through overridable hooks. setParam
 * fills the fields, then exec copies all six into the POST parameters together with the token and
 * sends them under the given tag. The reply goes to ResultOK with the template id and new book id
 * when result is "ok", otherwise to ResultError with a mapped code.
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
 * Creates a book from a template in the caller's own books and reports the template id and the
 * new book id. Override ResultOK and ResultError to receive the outcome.
 */
public class ApiCreateBook {
	private static final String CALL_CGI = "app_book_regist.php";
	private final String URL;
	private static final String F_TEMPLATE_ID = "template_id";
	private static final String F_OPEN_LEVEL = "open_level";
	private static final String F_TITLE = "title";
	private static final String F_DESCRIPTION = "description";
	private static final String F_BOOK_ID = "book_id";

	/**
	 * No-op hooks; override them, or the outcome is lost.
	 */
	protected void ResultOK(String token, String bookTemplateId, int bookId) {};
	protected void ResultError(String token, int errCd, String errMsg) {};

	private Response.Listener<JSONObject> volleyOkListener =
		new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				String result = JSONUtils326.getString(response,"result");
				String token = JSONUtils326.getString(response,"token");
				if(result.equals("ok")){
					// The template id is read as a string and the new book id as an int, both from
					// the top level of the reply.
					ResultOK(token, JSONUtils326.getString(response, F_TEMPLATE_ID),
							JSONUtils326.getInt(response, F_BOOK_ID));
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
				// Network failures carry no reply, so the token is null here.
				ResultError(null,errCd,errMsg);
			}
		};
	public ApiCreateBook(Context context,int serverFlag) {
		mContext = context;

		// serverFlag > 0 selects the plain-HTTP base, otherwise the HTTPS one.
		String url = (serverFlag>0)?"http://apps.dev-server.example/web/php/":"https://apps.server.example/web/php/";
		URL = url + CALL_CGI;
	}
	/**
	 * openLevel is the book's publishing level as the server keeps it (the app creates its books
	 * with 3).
	 */
	public ApiCreateBook setParam(String MineniaId,int ThemeId,String TemplateId,int OpenLevel,String Title,String Description){
		mMineniaId = MineniaId;
		mThemeId = ThemeId;
		mTemplateId = TemplateId;
		mOpenLevel = OpenLevel;
		mTitle = Title;
		mDescription = Description;
		return this;
	}
	/**
	 * Every setParam value is put in the map even when null, so calling exec before setParam sends
	 * nulls and zeros.
	 */
	public void exec(RequestQueue queue,String token,String tag) {
		Map<String,String> params = new HashMap<String,String>();
		params.put("minenia_id", mMineniaId);
		params.put("theme_id", String.valueOf(mThemeId));
		params.put("token", token);
		params.put(F_TEMPLATE_ID, mTemplateId);
		// The open level is sent as its decimal string, e.g. 3 becomes "3".
		params.put(F_OPEN_LEVEL, String.valueOf(mOpenLevel));
		params.put(F_TITLE, mTitle);
		params.put(F_DESCRIPTION, mDescription);

		JsonBasicRequest jsonRequest = new JsonBasicRequest( Method.POST,URL,params,volleyOkListener, volleyErrorListener);
		jsonRequest.setTag(tag);
		queue.add(jsonRequest);
	}
	private Context mContext;
	private String mMineniaId;
	private int mThemeId;
	private String mTemplateId;
	private int mOpenLevel;
	private String mTitle;
	private String mDescription;
}
