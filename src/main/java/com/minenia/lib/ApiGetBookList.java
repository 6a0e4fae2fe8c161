/*
 * Posts a request for one owner's book list and hands back the owner's name with a BookData per
 * entry. setParam sets who asks, whose books and the theme; exec sends them with the token under a
 * tag. An ok reply is parsed into BookData objects, each carrying the book id and template id; an
 * ng reply or a transport failure goes to ResultError.
 */
package com.minenia.lib;

import android.content.Context;

import com.android.volley.Request.Method;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.evrofen.lib.base.JSONUtils326;
import com.evrofen.lib.net.JsonBasicRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fetches the books of one owner: the owner's name and each book's template id and book id.
 * Override ResultOK and ResultError to receive the outcome.
 */
public class ApiGetBookList {
	private static final String CALL_CGI = "app_book_list.php";
	private final String URL;
	private static final String F_BOOK_MINENIA_ID = "look_minenia_id";
	private static final String F_OWNER_NAME = "owner_name";
	private static final String F_BOOK_LIST = "book_list";
	private static final String F_BOOK_ID = "book_id";
	private static final String F_TEMPLATE_ID = "template_id";

	/**
	 * Empty hooks; subclasses override them to get the result.
	 */
	protected void ResultOK(String token, String bookOwnerName, List<BookData> bookDataList) {};
	protected void ResultError(String token, int errCd, String errMsg) {};

	private Response.Listener<JSONObject> volleyOkListener =
		new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				String result = JSONUtils326.getString(response,"result");
				String token = JSONUtils326.getString(response,"token");
				if(result.equals("ok")){
					List<BookData> list = new ArrayList<BookData>();
					JSONArray ja = JSONUtils326.getJSONArray(response, F_BOOK_LIST);
					// Without a book_list array the loop runs zero times and ResultOK gets an
					// empty list.
					int count = (ja != null) ? ja.length() : 0;
					for(int i=0; i<count; i++){
						JSONObject jo = JSONUtils326.getJSONObject(ja, i);
						BookData bd = new BookData();
						bd.mBookId = JSONUtils326.getInt(jo, F_BOOK_ID);
						bd.mBookTmplId = JSONUtils326.getString(jo, F_TEMPLATE_ID);
						list.add(bd);
					}
					// The owner name comes from the top level of the reply, not from the entries.
					ResultOK(token, JSONUtils326.getString(response, F_OWNER_NAME), list);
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
				// Transport failures carry no reply, so the token is null.
				ResultError(null,errCd,errMsg);
			}
		};
	public ApiGetBookList(Context context,int serverFlag) {
		mContext = context;

		// serverFlag > 0 picks the plain-HTTP base, otherwise the HTTPS base.
		String url = (serverFlag>0)?"http://apps.dev-server.example/web/php/":"https://apps.server.example/web/php/";
		URL = url + CALL_CGI;
	}
	/**
	 * Argument order differs from the other request classes here: the theme id comes third, after
	 * the owner id.
	 */
	public ApiGetBookList setParam(String MineniaId,String BookOwnerId,int ThemeId){
		mMineniaId = MineniaId;
		mBookOwnerId = BookOwnerId;
		mThemeId = ThemeId;
		return this;
	}
	public void exec(RequestQueue queue,String token,String tag) {
		Map<String,String> params = new HashMap<String,String>();
		params.put("minenia_id", mMineniaId);
		params.put("theme_id", String.valueOf(mThemeId));
		params.put("token", token);
		// The owner whose books are listed goes in look_minenia_id; the caller's own id is sent
		// separately as minenia_id.
		params.put(F_BOOK_MINENIA_ID, mBookOwnerId);

		JsonBasicRequest jsonRequest = new JsonBasicRequest( Method.POST,URL,params,volleyOkListener, volleyErrorListener);
		jsonRequest.setTag(tag);
		queue.add(jsonRequest);
	}
	private Context mContext;
	private String mMineniaId;
	private String mBookOwnerId;
	private int mThemeId;
}
