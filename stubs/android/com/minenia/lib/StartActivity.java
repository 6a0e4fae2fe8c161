// Stand-in for the Minenia sign-in screen (com.minenia.lib.StartActivity of the Minenia library): a login id, OK and cancel.
package com.minenia.lib;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.Request.Method;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.evrofen.lib.base.JSONUtils326;
import com.evrofen.lib.base.Log;
import com.evrofen.lib.net.JsonBasicRequest;
import com.minenia.cruise.android.R;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * OK posts the login id to the server's app_login.php (with the caller's account when it has
 * one: a valid account gets the login id and an empty one is refused, as from Settings (KEY_MODE
 * 8); otherwise the server makes a new account, with no login id when it is empty) and answers
 * RESULT_OK with KEY_MINENIA_ID, KEY_THEME_ID, KEY_TOKEN and KEY_LOGIN_ID. Cancel or back answers
 * RESULT_CANCELED with no data. Extras read: KEY_APP_ID, KEY_MINENIA_ID, KEY_THEME_ID, KEY_TOKEN,
 * KEY_DEV_FLAG.
 */
public class StartActivity extends Activity {
	private static final String CALL_CGI = "app_login.php";
	private static final String TAG_LOGIN = "standin_login";

	private EditText mEdtLoginId;
	private TextView mTxtMsg;
	private Button mBtnOk;
	private RequestQueue mQueue;
	private String mUrl;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent in = getIntent();
		String url = (in.getIntExtra("KEY_DEV_FLAG", 0) > 0) ? "http://apps.dev-server.example/web/php/" : "https://apps.server.example/web/php/";
		mUrl = url + CALL_CGI;

		int pad = (int)(16 * getResources().getDisplayMetrics().density);
		LinearLayout lo = new LinearLayout(this);
		lo.setOrientation(LinearLayout.VERTICAL);
		lo.setPadding(pad, pad, pad, pad);

		TextView title = new TextView(this);
		title.setText(R.string.start_standin_title);
		title.setTextSize(20);
		lo.addView(title);

		mEdtLoginId = new EditText(this);
		mEdtLoginId.setId(R.id.edtStandinLoginId);
		mEdtLoginId.setHint(R.string.start_standin_login_id);
		mEdtLoginId.setInputType(InputType.TYPE_CLASS_PHONE);
		lo.addView(mEdtLoginId);

		mTxtMsg = new TextView(this);
		mTxtMsg.setId(R.id.txtStandinMsg);
		lo.addView(mTxtMsg);

		LinearLayout buttons = new LinearLayout(this);
		buttons.setOrientation(LinearLayout.HORIZONTAL);
		Button cancel = new Button(this);
		cancel.setId(R.id.btnStandinCancel);
		cancel.setText(R.string.cancel);
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});
		buttons.addView(cancel, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		mBtnOk = new Button(this);
		mBtnOk.setId(R.id.btnStandinOk);
		mBtnOk.setText(R.string.ok);
		mBtnOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				login();
			}
		});
		buttons.addView(mBtnOk, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		lo.addView(buttons);

		setContentView(lo);
		mQueue = Volley.newRequestQueue(getApplicationContext());
	}

	@Override
	protected void onDestroy() {
		mQueue.cancelAll(TAG_LOGIN);
		mQueue.stop();
		super.onDestroy();
	}

	private void login() {
		Intent in = getIntent();
		Map<String,String> params = new HashMap<String,String>();
		if (in.getStringExtra("KEY_APP_ID") != null)
			params.put("app_id", in.getStringExtra("KEY_APP_ID"));
		params.put("login_id", mEdtLoginId.getText().toString().trim());
		// The caller's account, if it has one, gets the login id.
		String mineniaId = in.getStringExtra("KEY_MINENIA_ID");
		String token = in.getStringExtra("KEY_TOKEN");
		if (mineniaId != null && token != null) {
			params.put("minenia_id", mineniaId);
			params.put("theme_id", String.valueOf(in.getIntExtra("KEY_THEME_ID", 0)));
			params.put("token", token);
		}
		mBtnOk.setEnabled(false);
		mTxtMsg.setText(R.string.start_standin_wait);

		JsonBasicRequest req = new JsonBasicRequest(Method.POST, mUrl, params,
			new Response.Listener<JSONObject>() {
				@Override
				public void onResponse(JSONObject response) {
					if ("ok".equals(JSONUtils326.getString(response, "result"))) {
						Intent data = new Intent();
						data.putExtra("KEY_MINENIA_ID", JSONUtils326.getString(response, "minenia_id"));
						data.putExtra("KEY_THEME_ID", JSONUtils326.getInt(response, "theme_id"));
						data.putExtra("KEY_TOKEN", JSONUtils326.getString(response, "token"));
						data.putExtra("KEY_LOGIN_ID", JSONUtils326.getString(response, "login_id"));
						Log.d("StartActivity", data.getExtras());
						setResult(RESULT_OK, data);
						finish();
					} else {
						mBtnOk.setEnabled(true);
						mTxtMsg.setText(ApiErrMsg.getErrMsg(StartActivity.this, JSONUtils326.getInt(response, "err")));
					}
				}
			},
			new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					mBtnOk.setEnabled(true);
					mTxtMsg.setText(VolleyErrMsg.getErrMsg(StartActivity.this, error));
				}
			});
		req.setTag(TAG_LOGIN);
		mQueue.add(req);
	}
}
