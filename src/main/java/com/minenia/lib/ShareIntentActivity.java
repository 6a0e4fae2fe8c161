package com.minenia.lib;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.evrofen.lib.base.Log;

import java.io.File;

/**
 * Share-out screen: hands the picture and its text to another app through the system chooser,
 * then closes. Extras: URI (path of the image file to send), TITLE, TEXT and LINK; URL (the
 * network image) comes along but is not sent.
 */
public class ShareIntentActivity extends Activity {
	public static final String KEY_URI = "URI";
	public static final String KEY_TITLE = "TITLE";
	public static final String KEY_TEXT = "TEXT";
	public static final String KEY_LINK = "LINK";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent i = getIntent();
		String uri = i.getStringExtra(KEY_URI);
		String title = i.getStringExtra(KEY_TITLE);
		String text = i.getStringExtra(KEY_TEXT);
		String link = i.getStringExtra(KEY_LINK);

		// The text is followed by the link, each part only when present.
		StringBuilder sb = new StringBuilder();
		if (!TextUtils.isEmpty(text)) sb.append(text);
		if (!TextUtils.isEmpty(link)) sb.append(link);

		Intent send = new Intent(Intent.ACTION_SEND);
		if (!TextUtils.isEmpty(title)) send.putExtra(Intent.EXTRA_SUBJECT, title);
		send.putExtra(Intent.EXTRA_TEXT, sb.toString());
		if (!TextUtils.isEmpty(uri)) {
			send.setType("image/jpeg");
			send.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(uri)));
		} else {
			send.setType("text/plain");
		}
		Log.d("ShareIntentActivity", uri);
		startActivity(Intent.createChooser(send, title));
		finish();
	}
}
