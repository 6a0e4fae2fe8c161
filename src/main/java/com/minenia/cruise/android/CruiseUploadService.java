package com.minenia.cruise.android;

import android.app.IntentService;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.evrofen.lib.base.FormatUtils326;
import com.evrofen.lib.base.JSONUtils326;
import com.evrofen.lib.base.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;

/**
 * Posts one share, as ApiCruiseShare packed it into the Intent, to app_cruise_chip_regist.php as
 * multipart/form-data: every server field of the extras plus the photo and its two thumbnails as
 * files. Intents are handled one at a time on the worker thread. The shared_tbl row
 * (KEY_DB_SHARED_ID) gets up_status 0 and the server's ids and image urls on success, -1 on
 * failure (-2 for an edit, my_chip_id &gt; 0), -9 on a time-out. Each status is broadcast to
 * MainActivity, which hands it to MySharedGalleryFragment.uploadProgress.
 */
public class CruiseUploadService extends IntentService {
	static final String ACTION_UPLOAD_PROGRESS = "com.minenia.cruise.android.UPLOAD_PROGRESS";

	static final int STATUS_UPLOADING = 1;
	static final int STATUS_DONE = 0;
	static final int STATUS_ERROR_ADD = -1;
	static final int STATUS_ERROR_EDIT = -2;
	static final int STATUS_TIMEOUT = -9;

	private static final int CONNECT_TIMEOUT = 30 * 1000;
	private static final int READ_TIMEOUT = 60 * 1000;
	private static final String BOUNDARY = "----CruiseUpload7d4a6d158c9";
	private static final String CRLF = "\r\n";

	public CruiseUploadService() {
		super("CruiseUploadService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null || intent.getData() == null) {
			return;
		}
		Bundle extras = intent.getExtras();
		long sharedId = extras.getLong(ApiCruiseShare.KEY_DB_SHARED_ID);
		boolean edit = extras.getLong(ApiCruiseShare.F_MY_CHIP_ID) > 0;
		Log.d("CruiseUploadService", "upload " + sharedId + (edit ? " (edit)" : ""));
		// the row shows as uploading while it is sent, also on a resend of a failed one
		setStatus(sharedId, STATUS_UPLOADING);

		int status;
		try {
			JSONObject response = post(intent.getData().toString(), extras);
			status = saveResult(sharedId, response) ? STATUS_DONE : (edit ? STATUS_ERROR_EDIT : STATUS_ERROR_ADD);
		} catch (SocketTimeoutException e) {
			e.printStackTrace();
			status = STATUS_TIMEOUT;
		} catch (IOException e) {
			e.printStackTrace();
			status = edit ? STATUS_ERROR_EDIT : STATUS_ERROR_ADD;
		} catch (JSONException e) {
			e.printStackTrace();
			status = edit ? STATUS_ERROR_EDIT : STATUS_ERROR_ADD;
		}
		if (status != STATUS_DONE) {
			setStatus(sharedId, status);
		} else {
			broadcastStatus(sharedId, status);
		}
	}

	private void setStatus(long sharedId, int status) {
		ContentValues values = new ContentValues();
		values.put("up_status", status);
		getContentResolver().update(ContentUris.withAppendedId(SharedData.CONTENT_URI, sharedId),
				values, null, null);
		broadcastStatus(sharedId, status);
	}

	/**
	 * Writes the reply into the row when it is "ok" and keeps its token. Returns whether it was.
	 */
	private boolean saveResult(long sharedId, JSONObject response) {
		CruiseApp app = (CruiseApp) getApplication();
		String result = JSONUtils326.getString(response, "result");
		String token = JSONUtils326.getString(response, "token");
		if (!result.equals("ok")) {
			int errCd = JSONUtils326.getInt(response, "err");
			Log.d("CruiseUploadService", "ng " + errCd);
			app.saveToken(token, errCd);
			return false;
		}
		app.saveToken(token, 0);
		ContentValues values = new ContentValues();
		values.put("up_status", STATUS_DONE);
		// chip_id of the reply is the copy in the cruise book; my_chip_id the chip in my share book
		values.put("link_chip_id", JSONUtils326.getLong(response, "chip_id"));
		values.put("chip_id", JSONUtils326.getLong(response, "my_chip_id"));
		JSONObject thumbnail = response.optJSONObject("thumbnail");
		if (thumbnail != null) {
			values.put("net_img_thumbnail", JSONUtils326.getString(thumbnail, CruiseConfig.THUMBNAIL_S));
			values.put("net_img_medium", JSONUtils326.getString(thumbnail, CruiseConfig.THUMBNAIL_M));
			values.put("net_img_src", JSONUtils326.getString(thumbnail, CruiseConfig.PICT_ORIGINAL));
		}
		Uri uri = ContentUris.withAppendedId(SharedData.CONTENT_URI, sharedId);
		getContentResolver().update(uri, values, null, null);
		return true;
	}

	/**
	 * Sends the form and returns the parsed reply. The local keys (user agent, row id, file
	 * paths) stay out of the form; the dates go as the API's UTC strings.
	 */
	private JSONObject post(String url, Bundle extras) throws IOException, JSONException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			conn.setConnectTimeout(CONNECT_TIMEOUT);
			conn.setReadTimeout(READ_TIMEOUT);
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			conn.setRequestMethod("POST");
			conn.setChunkedStreamingMode(0);
			conn.setRequestProperty("User-Agent", extras.getString(ApiCruiseShare.KEY_UA));
			conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);

			DataOutputStream out = new DataOutputStream(conn.getOutputStream());
			for (String key : extras.keySet()) {
				if (key.equals(ApiCruiseShare.KEY_UA) || key.equals(ApiCruiseShare.KEY_DB_SHARED_ID)
						|| key.equals(ApiCruiseShare.KEY_DB_SMALL_PATH) || key.equals(ApiCruiseShare.KEY_DB_MIDEUM_PATH)
						|| key.equals(ApiCruiseShare.F_PHOTO)) {
					continue;
				}
				Object value = extras.get(key);
				if (value == null) {
					continue;
				}
				if (key.equals(ApiCruiseShare.F_MARKING_DATE) || key.equals(ApiCruiseShare.F_SEND_DATE)) {
					value = FormatUtils326.stringDateUTC((Long) value);
				}
				writeField(out, key, String.valueOf(value));
			}
			writeFile(out, ApiCruiseShare.F_PHOTO, extras.getString(ApiCruiseShare.F_PHOTO));
			writeFile(out, ApiCruiseShare.F_THUMBNAIL1, extras.getString(ApiCruiseShare.KEY_DB_SMALL_PATH));
			writeFile(out, ApiCruiseShare.F_THUMBNAIL2, extras.getString(ApiCruiseShare.KEY_DB_MIDEUM_PATH));
			out.writeBytes("--" + BOUNDARY + "--" + CRLF);
			out.flush();
			out.close();

			int code = conn.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + code);
			}
			return new JSONObject(readAll(conn.getInputStream()));
		} finally {
			conn.disconnect();
		}
	}

	private static void writeField(DataOutputStream out, String name, String value) throws IOException {
		out.writeBytes("--" + BOUNDARY + CRLF);
		out.writeBytes("Content-Disposition: form-data; name=\"" + name + "\"" + CRLF);
		out.writeBytes("Content-Type: text/plain; charset=UTF-8" + CRLF + CRLF);
		out.write(value.getBytes("UTF-8"));
		out.writeBytes(CRLF);
	}

	// A missing path (an edit sends none) leaves the part out.
	private static void writeFile(DataOutputStream out, String name, String path) throws IOException {
		if (TextUtils.isEmpty(path)) {
			return;
		}
		File file = new File(path);
		out.writeBytes("--" + BOUNDARY + CRLF);
		out.writeBytes("Content-Disposition: form-data; name=\"" + name + "\"; filename=\"" + file.getName() + "\"" + CRLF);
		out.writeBytes("Content-Type: image/jpeg" + CRLF + CRLF);
		InputStream in = new FileInputStream(file);
		try {
			byte[] buffer = new byte[8192];
			int len;
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
		} finally {
			in.close();
		}
		out.writeBytes(CRLF);
	}

	private static String readAll(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int len;
			while ((len = in.read(buffer)) != -1) {
				bos.write(buffer, 0, len);
			}
			return bos.toString("UTF-8");
		} finally {
			in.close();
		}
	}

	private void broadcastStatus(long sharedId, int status) {
		Intent intent = new Intent(ACTION_UPLOAD_PROGRESS);
		intent.setPackage(getPackageName());
		intent.putExtra("tag", sharedId);
		intent.putExtra("status", status);
		sendBroadcast(intent);
	}
}
