package com.minenia.cruise.android;

import android.app.Activity;
import android.app.LoaderManager;
import android.content.AsyncTaskLoader;
import android.content.Context;
import android.content.Intent;
import android.content.Loader;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.minenia.lib.ApiGetChip;
import com.minenia.lib.ChipData;
import com.evrofen.lib.base.JSONUtils326;
import com.evrofen.lib.base.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Shows one picture fitted to the screen with its message, and saves it into the public
 * pictures folder when DL_STATUS allows: -1 no download, 0 (below the bronze medal) the medium
 * picture, 1 (medal reached) and 2 (my own) the original.
 */
public class FullPictureActivity extends Activity {

	static final String KEY_DL_STATUS = "DL_STATUS";
	static final String KEY_CRUISE_CHIP_ID = "CRUISE_CHIP_ID";
	static final String KEY_MED_NET_PATH = "MED_NET_PATH";
	static final String KEY_FULL_IMG_PATH = "FULL_IMG_PATH";
	static final String KEY_MED_IMG_PATH = "MED_IMG_PATH";
	static final String KEY_FULL_NET_PATH = "FULL_NET_PATH";
	static final String KEY_MSG = "MSG";

	private static final String TAG_GET_ORIGINAL = "GET_ORIGINAL";

	private static final int LOADER_FIT_IMAGE = 1;
	private static final int LOADER_DOWNLOAD = 2;

	private CruiseApp app;
	private ImageView mImageView;

	private int mDlStatus;
	private long mCruiseChipId;
	private String mMedNetPath;
	private String mFullImgPath;
	private String mMedImgPath;
	private String mFullNetPath;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_full_picture);
		getActionBar().setHomeButtonEnabled(true);

		app = (CruiseApp)getApplication();

		Intent i = getIntent();
		mDlStatus = i.getIntExtra(KEY_DL_STATUS, -1);
		mCruiseChipId = i.getLongExtra(KEY_CRUISE_CHIP_ID, 0);
		mMedNetPath = i.getStringExtra(KEY_MED_NET_PATH);
		mFullImgPath = i.getStringExtra(KEY_FULL_IMG_PATH);
		mMedImgPath = i.getStringExtra(KEY_MED_IMG_PATH);
		mFullNetPath = i.getStringExtra(KEY_FULL_NET_PATH);

		TextView txMsg = (TextView)findViewById(R.id.txFullPictureMsg);
		txMsg.setText(i.getStringExtra(KEY_MSG));

		mImageView = (ImageView)findViewById(R.id.imgFullPicture);
		mImageView.setImageResource(R.drawable.loading_msg);

		// The largest local picture wins over the network ones.
		String localPath = existingFile(mFullImgPath);
		if (localPath == null) localPath = existingFile(mMedImgPath);
		String netPath = TextUtils.isEmpty(mFullNetPath) ? mMedNetPath : mFullNetPath;

		Bundle args = new Bundle();
		args.putString(FitImageLoader.KEY_IMG_PATH, localPath);
		args.putString(FitImageLoader.KEY_NET_PATH, netPath);
		args.putInt(FitImageLoader.KEY_W_PX, app.displaySize.x);
		args.putInt(FitImageLoader.KEY_H_PX, app.displaySize.y);
		getLoaderManager().initLoader(LOADER_FIT_IMAGE, args, fitImageCallbacks);
		// Registered up front, so a save begun before the activity was recreated delivers to the
		// new instance.
		getLoaderManager().initLoader(LOADER_DOWNLOAD, null, downloadCallbacks);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// -1 offers no download.
		if (mDlStatus >= 0) {
			getMenuInflater().inflate(R.menu.full_picture, menu);
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				break;

			case R.id.action_download:
				download();
				break;

			default:
				result = super.onOptionsItemSelected(item);
				break;
		}
		return result;
	}

	/** Returns path when it names an existing file, else null. */
	private static String existingFile(String path) {
		return (!TextUtils.isEmpty(path) && new File(path).isFile()) ? path : null;
	}

	/**
	 * Below the medal the medium picture is saved as CRUISE_MEDIUM_PREFIX + chip id; otherwise the
	 * original as CRUISE_ORG_PREFIX + chip id. A local copy is used before the network one, and an
	 * original with no known address is asked of the cruise book first.
	 */
	private void download() {
		StringBuilder sb = new StringBuilder();
		sb.append(app.pubPictDir.getPath()).append(File.separator);
		if (mDlStatus == 0) {
			sb.append(CruiseConfig.CRUISE_MEDIUM_PREFIX).append(mCruiseChipId).append(".jpg");
			String src = existingFile(mMedImgPath);
			startDownload(src != null ? src : mMedNetPath, sb.toString());
		} else if (mDlStatus > 0) {
			sb.append(CruiseConfig.CRUISE_ORG_PREFIX).append(mCruiseChipId).append(".jpg");
			final String dest = sb.toString();
			String src = existingFile(mFullImgPath);
			if (src == null) src = mFullNetPath;
			if (!TextUtils.isEmpty(src)) {
				startDownload(src, dest);
			} else {
				ApiGetChip apiGetChip = new ApiGetChip(app.getApplicationContext(), CruiseConfig.DEV_FLAG){
					@Override
					protected void ResultOK(String token, ChipData chipData) {
						app.saveToken(token, 0);
						mFullNetPath = JSONUtils326.getString(chipData.mThumbnail, CruiseConfig.PICT_ORIGINAL);
						startDownload(mFullNetPath, dest);
					}

					@Override
					protected void ResultError(String token, int errCd, String errMsg) {
						app.saveToken(token, errCd);
						Toast.makeText(getApplicationContext(), errMsg, Toast.LENGTH_LONG).show();
					}
				};
				apiGetChip.setParam(app.mineniaId, app.themeId, CruiseConfig.CRUISE_MINENIA_ID, CruiseConfig.CRUISE_BOOK_ID, mCruiseChipId, null)
					.exec(app.rqueue, app.token, TAG_GET_ORIGINAL);
			}
		}
	}

	private void startDownload(String src, String dest) {
		Log.d("FullPicture download", src + " -> " + dest);
		Bundle args = new Bundle();
		args.putString(PictureSaver.KEY_SRC, src);
		args.putString(PictureSaver.KEY_DEST, dest);
		getLoaderManager().restartLoader(LOADER_DOWNLOAD, args, downloadCallbacks).forceLoad();
	}

	private final LoaderManager.LoaderCallbacks<Bitmap> fitImageCallbacks
	= new LoaderManager.LoaderCallbacks<Bitmap>(){

		@Override
		public Loader<Bitmap> onCreateLoader(int id, Bundle args) {
			FitImageLoader loader = new FitImageLoader(FullPictureActivity.this, args);
			// FitImageLoader does not start itself.
			loader.forceLoad();
			return loader;
		}

		@Override
		public void onLoadFinished(Loader<Bitmap> loader, Bitmap data) {
			if (data != null) {
				mImageView.setImageBitmap(data);
			} else {
				mImageView.setImageResource(R.drawable.load_err);
			}
		}

		@Override
		public void onLoaderReset(Loader<Bitmap> loader) {
		}
	};

	private final LoaderManager.LoaderCallbacks<String> downloadCallbacks
	= new LoaderManager.LoaderCallbacks<String>(){

		@Override
		public Loader<String> onCreateLoader(int id, Bundle args) {
			return new PictureSaver(FullPictureActivity.this, args);
		}

		@Override
		public void onLoadFinished(Loader<String> loader, String savedPath) {
			if (savedPath != null) {
				// Lets the gallery apps see the new picture.
				MediaScannerConnection.scanFile(getApplicationContext(), new String[] { savedPath }, null, null);
				Toast.makeText(getApplicationContext(), getString(R.string.msg_picture_saved, savedPath),
						Toast.LENGTH_LONG).show();
			} else {
				Toast.makeText(getApplicationContext(), R.string.msg_picture_save_error,
						Toast.LENGTH_LONG).show();
			}
			getLoaderManager().destroyLoader(loader.getId());
		}

		@Override
		public void onLoaderReset(Loader<String> loader) {
		}
	};

	/**
	 * Copies KEY_SRC (a local path or an http url) to the file KEY_DEST. Gives the saved path, or
	 * null when nothing was saved.
	 */
	static class PictureSaver extends AsyncTaskLoader<String> {
		static final String KEY_SRC = "src";
		static final String KEY_DEST = "dest";
		private String mSrc;
		private String mDest;

		PictureSaver(Context context, Bundle args) {
			super(context);
			if (args != null) {
				mSrc = args.getString(KEY_SRC);
				mDest = args.getString(KEY_DEST);
			}
		}

		@Override
		public String loadInBackground() {
			if (TextUtils.isEmpty(mSrc) || TextUtils.isEmpty(mDest)) return null;

			InputStream is = null;
			OutputStream os = null;
			boolean isSuccess = false;
			try {
				if (mSrc.startsWith("http")) {
					HttpURLConnection con = (HttpURLConnection)new URL(mSrc).openConnection();
					con.setRequestMethod("GET");
					con.connect();
					is = con.getInputStream();
				} else {
					is = new FileInputStream(mSrc);
				}
				os = new FileOutputStream(mDest);
				byte[] buffer = new byte[8192];
				int len;
				while ((len = is.read(buffer)) != -1) {
					os.write(buffer, 0, len);
				}
				os.flush();
				isSuccess = true;
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				if (os != null) {
					try {
						os.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				if (is != null) {
					try {
						is.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
			// A broken copy is not left behind.
			if (!isSuccess) new File(mDest).delete();
			return isSuccess ? mDest : null;
		}
	}
}
