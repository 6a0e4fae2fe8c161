package com.minenia.cruise.android;

import android.app.Activity;
import android.app.LoaderManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.evrofen.lib.base.FormatUtils326;
import com.evrofen.lib.base.Log;

import java.util.ArrayList;

/**
 * The share screen: one picture, a comment field and send.
 * MODE 0 (from the device gallery): a MediaStore image under the TAG_* extras; send saves its
 * copies and row with ShareLocalSaver, uploads it with ApiCruiseShare and opens my page.
 * MODE 2 (editIntent, from the edit-retry dialog and my shared picture view): a share of my page
 * (SHARE_ID, CRUISE_CHIP_ID, MY_CHIP_ID, SMALL_PATH and the TAG_* values); send uploads the edited
 * comment for those chips.
 */
public class ShareActivity extends Activity {
	static final String KEY_MODE = "MODE";
	static final int MODE_GALLERY = 0;
	static final int MODE_EDIT = 2;
	static final String KEY_SHARE_ID = "SHARE_ID";
	static final String KEY_CRUISE_CHIP_ID = "CRUISE_CHIP_ID";
	static final String KEY_MY_CHIP_ID = "MY_CHIP_ID";
	static final String KEY_SMALL_PATH = "SMALL_PATH";

	private static final String TAG_API_CRUISE_DELETE = "API_CRUISE_DELETE";
	private static final int LOADER_FIT_IMAGE = 0;
	private static final int LOADER_SHARE_LOCAL_SAVER = 1;

	private CruiseApp app;
	private int mMode;
	// MODE 0
	private long mGalleryId;
	private int mRotate;
	// MODE 2
	private long mShareId;
	private long mCruiseChipId;
	private long mMyChipId;
	// both
	private long mDateTaken;
	private double mLatitude;
	private double mLongitude;

	private ImageView mImg;
	private EditText mEdtComment;
	private Button mBtnSend;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_share);
		app = (CruiseApp) getApplication();
		getActionBar().setHomeButtonEnabled(true);

		mImg = (ImageView) findViewById(R.id.imgSharePict);
		mEdtComment = (EditText) findViewById(R.id.edtShareComment);
		TextView txtInfo = (TextView) findViewById(R.id.txtShareInfo);
		mBtnSend = (Button) findViewById(R.id.btnShareSend);
		mBtnSend.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				send();
			}
		});

		Intent intent = getIntent();
		mMode = intent.getIntExtra(KEY_MODE, MODE_GALLERY);
		mDateTaken = intent.getLongExtra(getString(R.string.TAG_DATE_TAKEN), 0L);
		mLatitude = intent.getDoubleExtra(getString(R.string.TAG_LATITUDE), 0.0);
		mLongitude = intent.getDoubleExtra(getString(R.string.TAG_LONGITUDE), 0.0);
		String imgPath;
		if (mMode == MODE_EDIT) {
			setTitle(R.string.title_activity_share_edit);
			mShareId = intent.getLongExtra(KEY_SHARE_ID, 0L);
			mCruiseChipId = intent.getLongExtra(KEY_CRUISE_CHIP_ID, 0L);
			mMyChipId = intent.getLongExtra(KEY_MY_CHIP_ID, 0L);
			// the small copy is saved upright already
			imgPath = intent.getStringExtra(KEY_SMALL_PATH);
			if (savedInstanceState == null) {
				mEdtComment.setText(intent.getStringExtra(getString(R.string.TAG_COMMENT)));
			}
		} else {
			setTitle(R.string.title_activity_share);
			mGalleryId = intent.getLongExtra(getString(R.string.TAG_ID), 0L);
			mRotate = intent.getIntExtra(getString(R.string.TAG_ROTATE), 0);
			imgPath = galleryPath(mGalleryId);
		}

		if (mLatitude == 0.0 && mLongitude == 0.0) {
			txtInfo.setText(getString(R.string.value_share_info_no_pos,
					FormatUtils326.strMatchLongDateTime(mDateTaken)));
		} else {
			txtInfo.setText(getString(R.string.value_share_info,
					FormatUtils326.strMatchLongDateTime(mDateTaken),
					String.valueOf(mLatitude), String.valueOf(mLongitude)));
		}

		// The picture fills the screen's width once turned upright.
		Bundle args = new Bundle();
		args.putString(FitImageLoader.KEY_IMG_PATH, imgPath);
		if (mRotate % 180 == 0) {
			args.putInt(FitImageLoader.KEY_W_PX, app.displaySize.x);
		} else {
			args.putInt(FitImageLoader.KEY_H_PX, app.displaySize.x);
		}
		getLoaderManager().initLoader(LOADER_FIT_IMAGE, args, fitCallbacks);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = true;
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				break;
			default:
				ret = super.onOptionsItemSelected(item);
				break;
		}
		return ret;
	}

	// File of a MediaStore image, or null.
	private String galleryPath(long galleryId) {
		String path = null;
		Uri uri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, galleryId);
		Cursor c = getContentResolver().query(uri, new String[] { MediaStore.Images.Media.DATA }, null, null, null);
		if (c != null) {
			if (c.moveToFirst()) {
				path = c.getString(0);
			}
			c.close();
		}
		return path;
	}

	private void send() {
		mBtnSend.setEnabled(false);
		String comment = mEdtComment.getText().toString();
		if (mMode == MODE_EDIT) {
			sendEdit(comment);
		} else {
			SharedData sd = new SharedData();
			sd.mGalleryId = mGalleryId;
			sd.mMarkDate = mDateTaken;
			sd.mLatitude = mLatitude;
			sd.mLongitude = mLongitude;
			sd.mComment = comment;
			sd.mUpStatus = CruiseUploadService.STATUS_UPLOADING;
			ArrayList<SharedData> shareList = new ArrayList<SharedData>();
			shareList.add(sd);
			Bundle bundle = new Bundle();
			bundle.putInt(ShareLocalSaver.KEY_MODE, MODE_GALLERY);
			bundle.putString(ShareLocalSaver.KEY_SAVE_PATH, app.appPictDir.getPath());
			bundle.putParcelableArrayList(ShareLocalSaver.KEY_SHARE_LIST, shareList);
			getLoaderManager().restartLoader(LOADER_SHARE_LOCAL_SAVER, bundle, saverCallbacks);
		}
	}

	/**
	 * Marks the row as uploading with its new comment and sends the edit. ApiCruiseShare packs a
	 * share; an edit also names its two chips (my_chip_id &gt; 0 tells the server it is one), so
	 * they are added to the Intent on its way to CruiseUploadService. No files go with it.
	 */
	private void sendEdit(String comment) {
		Uri uri = ContentUris.withAppendedId(SharedData.CONTENT_URI, mShareId);
		long createDate = 0L;
		Cursor c = getContentResolver().query(uri, new String[] { "create_date" }, null, null, null);
		if (c != null) {
			if (c.moveToFirst()) {
				createDate = c.getLong(0);
			}
			c.close();
		}
		ContentValues values = new ContentValues();
		values.put("comment", comment);
		values.put("up_status", CruiseUploadService.STATUS_UPLOADING);
		getContentResolver().update(uri, values, null, null);

		Context context = new ContextWrapper(getApplicationContext()) {
			@Override
			public ComponentName startService(Intent service) {
				service.putExtra(ApiCruiseShare.F_MY_CHIP_ID, mMyChipId);
				service.putExtra(ApiCruiseShare.F_CRUISE_CHIP_ID, mCruiseChipId);
				return super.startService(service);
			}
		};
		new ApiCruiseShare(context, CruiseConfig.USER_AGENT, CruiseConfig.DEV_FLAG)
			.setAuth(app.mineniaId, app.themeId, app.token)
			.setData(mShareId, mDateTaken, comment, mLatitude, mLongitude, createDate)
			.setFilePath(null, null, null)
			.execute();
		setResult(RESULT_OK);
		finish();
	}

	/**
	 * Opens a share of my page for editing (MODE 2). The date, comment and position are forwarded
	 * under the shared string-resource keys so the editing screen starts from the stored values.
	 */
	static Intent editIntent(Context context, long shareId, long cruiseChipId, long myChipId, String smallPath,
			long dateTaken, String comment, double latitude, double longitude) {
		Intent intent = new Intent(context, ShareActivity.class);
		intent.putExtra(KEY_MODE, MODE_EDIT);
		intent.putExtra(KEY_SHARE_ID, shareId);
		intent.putExtra(KEY_CRUISE_CHIP_ID, cruiseChipId);
		intent.putExtra(KEY_MY_CHIP_ID, myChipId);
		intent.putExtra(KEY_SMALL_PATH, smallPath);
		intent.putExtra(context.getString(R.string.TAG_DATE_TAKEN), dateTaken);
		intent.putExtra(context.getString(R.string.TAG_COMMENT), comment);
		intent.putExtra(context.getString(R.string.TAG_LATITUDE), latitude);
		intent.putExtra(context.getString(R.string.TAG_LONGITUDE), longitude);
		return intent;
	}

	/**
	 * Deletes a share of my page: its chip in the cruise book (the server removes the linked chip
	 * of my share book with it). The row goes on success and gets up_status -3 (failed delete)
	 * otherwise.
	 */
	static void deletePicture(final CruiseApp app, final ContentResolver resolver, final long shareId, long cruiseChipId) {
		Log.d("ShareActivity deletePicture", shareId + " / " + cruiseChipId);
		final Uri uri = ContentUris.withAppendedId(SharedData.CONTENT_URI, shareId);
		new ApiCruiseDelete(app.getApplicationContext(), CruiseConfig.DEV_FLAG) {
			@Override
			protected void ResultOK(String token) {
				app.saveToken(token, 0);
				resolver.delete(uri, null, null);
			}

			@Override
			protected void ResultError(String token, int code, String msg) {
				app.saveToken(token, code);
				ContentValues values = new ContentValues();
				values.put("up_status", -3);
				resolver.update(uri, values, null, null);
			}
		}
		.setParam(app.mineniaId, app.themeId, CruiseConfig.CRUISE_BOOK_ID, cruiseChipId)
		.exec(app.rqueue, app.token, TAG_API_CRUISE_DELETE);
	}

	private final LoaderManager.LoaderCallbacks<Bitmap> fitCallbacks = new LoaderManager.LoaderCallbacks<Bitmap>() {
		@Override
		public Loader<Bitmap> onCreateLoader(int id, Bundle args) {
			Loader<Bitmap> loader = new FitImageLoader(ShareActivity.this, args);
			loader.forceLoad();
			return loader;
		}

		@Override
		public void onLoadFinished(Loader<Bitmap> loader, Bitmap bmp) {
			if (bmp == null) {
				return;
			}
			if (mRotate % 360 != 0) {
				Matrix m = new Matrix();
				m.postRotate(mRotate);
				bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), m, true);
			}
			mImg.setImageBitmap(bmp);
		}

		@Override
		public void onLoaderReset(Loader<Bitmap> loader) {
			mImg.setImageBitmap(null);
		}
	};

	// After the copies and the row are saved: upload the new row and open my page.
	private final LoaderManager.LoaderCallbacks<Bundle> saverCallbacks = new LoaderManager.LoaderCallbacks<Bundle>() {
		@Override
		public Loader<Bundle> onCreateLoader(int id, Bundle bundle) {
			Loader<Bundle> loader = new ShareLocalSaver(ShareActivity.this, bundle);
			loader.forceLoad();
			return loader;
		}

		@Override
		public void onLoadFinished(Loader<Bundle> loader, Bundle data) {
			ApiCruiseShare apiShare = new ApiCruiseShare(getApplicationContext(), CruiseConfig.USER_AGENT, CruiseConfig.DEV_FLAG);
			for (long shareId : data.getLongArray(ShareLocalSaver.KEY_IDS)) {
				Uri uri = ContentUris.withAppendedId(SharedData.CONTENT_SILENT_URI, shareId);
				Cursor c = getContentResolver().query(uri, new String[] {
						"mark_date",
						"comment",
						"latitude",
						"longitude",
						"dev_img_src",
						"dvt_img_thumbnail",
						"dev_img_medium",
						"create_date"
				}, null, null, null);
				if (c.moveToFirst()) {
					apiShare
						.setAuth(app.mineniaId, app.themeId, app.token)
						.setData(shareId, c.getLong(0), c.getString(1), c.getDouble(2), c.getDouble(3), c.getLong(7))
						.setFilePath(c.getString(4), c.getString(5), c.getString(6))
						.execute();
				}
				c.close();
			}
			Intent intent = new Intent(getApplicationContext(), MainActivity.class);
			intent.putExtra(MainActivity.KEY_MAIN_PAGE, MainActivity.PAGE_MYPAGE);
			startActivity(intent);
			finish();
		}

		@Override
		public void onLoaderReset(Loader<Bundle> loader) {
		}
	};
}
