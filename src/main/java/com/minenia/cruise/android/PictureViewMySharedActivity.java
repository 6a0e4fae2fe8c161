package com.minenia.cruise.android;

import android.app.Activity;
import android.app.FragmentManager;
import android.app.LoaderManager;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;

import com.minenia.lib.ApiGetChip;
import com.minenia.lib.ChipData;
import com.minenia.lib.ShareIntentActivity;
import com.evrofen.lib.base.JSONUtils326;
import com.evrofen.lib.base.Log;

/**
 * Pages through the user's own shares (shared_tbl) in the order of my page. Pages with a missing
 * image or position get the chip from the user's share book, and the missing images are saved
 * locally by PictureViewMySharedUpdater. Its menu edits (ShareActivity MODE 2) or deletes the share
 * shown.
 */
public class PictureViewMySharedActivity extends Activity
	implements LoaderManager.LoaderCallbacks<Cursor>, ViewPager.OnPageChangeListener,
		PictureViewMySharedPageAdapter.MySharedPageAdapterListener,
		PictureViewMySharedFragment.PictureViewMySharedFragmentListener {

	static final String KEY_SHARE_ID = "SHARE_ID";
	static final String KEY_POSITION = "POSITION";

	private static final String TAG_GET_SHARED_CHIP_INFO = "GET_SHARED_CHIP_INFO";

	/**
	 * The updater, address and address-saver loaders add the page position to their base, so
	 * page 3 uses 5, 10003 and 20003. The share loader takes 0, below every updater id.
	 */
	private static final int LOADER_SHARE_INTENT = 0;
	private static final int LOADER_SHARED_PICTURE = 1;
	private static final int LOADER_SHARED_UPDATER = 2;
	private static final int LOADER_ADDRESS = 10000;
	private static final int LOADER_ADDRESS_SAVER = 20000;

	private CruiseApp app;
	int mPos;

	private PictureViewMySharedPageAdapter mPageAdapter;
	private ViewPager mPager;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_picture_view);
		getActionBar().setHomeButtonEnabled(true);

		if(savedInstanceState==null){
			mPos = getIntent().getIntExtra(PictureViewMySharedPageAdapter.KEY_POS, PictureViewMySharedPageAdapter.POS_INI);
		}else{
			mPos = savedInstanceState.getInt(PictureViewMySharedPageAdapter.KEY_POS, PictureViewMySharedPageAdapter.POS_INI);
		}

		app = (CruiseApp)getApplication();

		FragmentManager fm = getFragmentManager();
		mPageAdapter = new PictureViewMySharedPageAdapter(fm, this);
		mPager = (ViewPager)findViewById(R.id.vpPictureView);
		mPager.setOnPageChangeListener(this);
		mPager.setAdapter(mPageAdapter);

		LoaderManager lm = getLoaderManager();
		lm.initLoader(LOADER_SHARED_PICTURE, null, this);

		// Registered up front, so a share load begun before the activity was recreated delivers
		// to the new instance.
		lm.initLoader(LOADER_SHARE_INTENT, null, ShareIntentLoaderCallbacks);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// The page on screen is what gets restored.
		outState.putInt(PictureViewMySharedPageAdapter.KEY_POS, mPager.getCurrentItem());
		super.onSaveInstanceState(outState);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.myshared_picture_view, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		// Edit and delete act on the page shown, once it shows a done share (up_status 0).
		PictureViewMySharedFragment fg = (PictureViewMySharedFragment)mPageAdapter.getFragment(mPager.getCurrentItem());
		if (fg != null && fg.mUpStatus == 0) {
			if (item.getItemId() == R.id.action_edit) {
				startActivity(ShareActivity.editIntent(this, fg.mShareId, fg.mCruiseChipId, fg.mMyChipId,
						fg.mDevSmallPath, fg.mMarkDate, fg.mComment, fg.mLatitude, fg.mLongitude));
				return true;
			} else if (item.getItemId() == R.id.action_delete) {
				// My page shows how the delete ends.
				ShareActivity.deletePicture(app, getContentResolver(), fg.mShareId, fg.mCruiseChipId);
				finish();
				return true;
			}
		}
		return super.onOptionsItemSelected(item);
	}


	/** implements LoaderCallbacks<Cursor> */
	@Override
	public Loader<Cursor> onCreateLoader(int loaderId, Bundle bundle) {
		Loader<Cursor> loader = null;
		if(loaderId==LOADER_SHARED_PICTURE){
			// The order is the one PictureViewMySharedPageAdapter.getItem reads by index.
			String[] projection = { "_id", "link_chip_id", "chip_id",
					"up_status", "mark_date", "comment",
					"dev_img_medium", "net_img_medium", "dev_img_src", "net_img_src",
					"view_count", "suteki_count", "suteki_myid",
					"latitude", "longitude", "dvt_img_thumbnail",
					"star", "address" };
			// Same order as my page, so a grid position is a page position.
			String order = "mark_date DESC";
			loader = new CursorLoader(this, SharedData.CONTENT_URI, projection, null, null, order);
		}
		return loader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		mPageAdapter.swapCursor(cursor);
		// The pager can move to mPos only once the adapter has that many pages.
		mPager.setCurrentItem(mPos);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		mPageAdapter.swapCursor(null);
		mPager.setCurrentItem(0);
	}
	/** end implements LoaderCallbacks<Cursor> */


	/** implements OnPageChangeListener */
	@Override
	public void onPageScrollStateChanged(int state) {
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageSelected(int pos) {
		// mPos is what onLoadFinished returns to when the cursor is reloaded.
		mPos = pos;
	}
	/** end implements OnPageChangeListener */


	/** implements PictureViewMySharedPageAdapter.MySharedPageAdapterListener */
	@Override
	public void onRequestInfoAndImage(final long shareId, final long myChipId, final int pagePosition,
			final String devSmall, final String devMedium, final String devSrc) {

		Log.d("onRequestInfoAndImage", "pos:"+pagePosition);

		// The cruise chip id, upload status, star and address are the row's own: the chip in the
		// share book does not carry them, and the updater writes status and address back unchanged.
		long linkChipId = 0;
		int upStatus = 0;
		int rowStar = 0;
		String address = null;
		Cursor c = mPageAdapter.getCursor();
		if (c != null && c.moveToPosition(pagePosition)) {
			linkChipId = c.getLong(1);
			upStatus = c.getInt(3);
			rowStar = c.getInt(16);
			address = c.getString(17);
		}
		final long cruiseChipId = linkChipId;
		final int status = upStatus;
		final int star = rowStar;
		final String addr = address;

		ApiGetChip apiGetChip = new ApiGetChip(app.getApplicationContext(), CruiseConfig.DEV_FLAG){
			@Override
			protected void ResultOK(String token, ChipData chipData) {
				app.saveToken(token, 0);

				SharedData sd = new SharedData();
				sd.mId = shareId;
				sd.mCruiseChipId = cruiseChipId;
				sd.mMyChipId = myChipId;
				sd.mUpStatus = status;
				sd.mMarkDate = chipData.mMarkingDate;
				sd.mComment = chipData.mDetail;
				sd.mNetThumbnailPath = JSONUtils326.getString(chipData.mThumbnail, CruiseConfig.THUMBNAIL_S);
				sd.mNetMediumPath = JSONUtils326.getString(chipData.mThumbnail, CruiseConfig.THUMBNAIL_M);
				sd.mNetSrcPath = JSONUtils326.getString(chipData.mThumbnail, CruiseConfig.PICT_ORIGINAL);
				// Local copies already saved are kept; the updater fetches only the missing ones.
				sd.mDevThumbnailPath = devSmall;
				sd.mDevMediumPath = devMedium;
				sd.mDevSrcPath = devSrc;
				sd.mLatitude = chipData.mLatitude;
				sd.mLongitude = chipData.mLongitude;
				sd.mSutekiCount = chipData.mSutekiCount;
				sd.mSutekiMyId = chipData.mSutekiMyId;
				sd.mViewCount = chipData.mViewCount;
				sd.mStar = star;
				sd.mAddress = addr;

				Bundle bundle = new Bundle();
				bundle.putParcelable(PictureViewMySharedUpdater.KEY_SHARE_DATA, sd);
				bundle.putString(PictureViewMySharedUpdater.KEY_SAVE_PATH, app.appPictDir.getPath());
				bundle.putInt(PictureViewMySharedUpdater.KEY_PAGE_POSITION, pagePosition);
				// One updater per page, so pages refresh independently. The address is asked for
				// when the updater is done, so its row write cannot undo the address saver's.
				getLoaderManager().restartLoader(pagePosition+LOADER_SHARED_UPDATER, bundle, PictureViewMySharedUpdaterCallbacks);
			}

			@Override
			protected void ResultError(String token, int errCd, String errMsg) {
				app.saveToken(token, errCd);

				// The page keeps its own values and shows the load error image.
				PictureViewMySharedFragment fg = (PictureViewMySharedFragment)mPageAdapter.getFragment(pagePosition);
				if (fg != null) {
					Bundle args = new Bundle(fg.getArguments());
					args.putInt(PictureViewMySharedFragment.KEY_UP_STATUS, -8);
					fg.viewupdate(args);
				}
			}
		};
		apiGetChip.setParam(app.mineniaId, app.themeId, app.mineniaId, app.shareBookId, myChipId, null)
			.exec(app.rqueue, app.token, TAG_GET_SHARED_CHIP_INFO);
	}


	////////////////////////////////////////////////////////////////////
	//  PictureViewMySharedUpdater
	////////////////////////////////////////////////////////////////////
	private final LoaderManager.LoaderCallbacks<Bundle> PictureViewMySharedUpdaterCallbacks
	= new LoaderManager.LoaderCallbacks<Bundle>(){

		@Override
		public Loader<Bundle> onCreateLoader(int id, Bundle args) {
			PictureViewMySharedUpdater updater =
					new PictureViewMySharedUpdater(PictureViewMySharedActivity.this, args);
			// The load is forced here so it starts as soon as the loader is created.
			updater.forceLoad();
			return updater;
		}

		@Override
		public void onLoadFinished(Loader<Bundle> loader, Bundle data) {
			SharedData sd = data.getParcelable(PictureViewMySharedUpdater.KEY_SHARE_DATA);
			int pos = data.getInt(PictureViewMySharedUpdater.KEY_PAGE_POSITION);

			updateView(sd, pos);

			if (TextUtils.isEmpty(sd.mAddress)) {
				onRequestAddress(sd.mId, sd.mLatitude, sd.mLongitude, pos);
			}

			getLoaderManager().destroyLoader(loader.getId());
		}

		@Override
		public void onLoaderReset(Loader<Bundle> loader) {
		}

	};

	/**
	 * Pushes sd to the page at pagePosition; a page no longer held drops the update.
	 */
	private void updateView(SharedData sd, int pagePosition) {

		Log.d("Fragment View Updater", "update pos:"+pagePosition);

		PictureViewMySharedFragment fg = (PictureViewMySharedFragment)mPageAdapter.getFragment(pagePosition);
		if (fg != null) {
			Bundle args = new Bundle();
			args.putLong(PictureViewMySharedFragment.KEY_SHARE_ID, sd.mId);
			args.putLong(PictureViewMySharedFragment.KEY_CRUISE_CHIP_ID, sd.mCruiseChipId);
			args.putLong(PictureViewMySharedFragment.KEY_MY_CHIP_ID, sd.mMyChipId);
			args.putInt(PictureViewMySharedFragment.KEY_UP_STATUS, sd.mUpStatus);
			args.putLong(PictureViewMySharedFragment.KEY_MARK_DATE, sd.mMarkDate);
			args.putString(PictureViewMySharedFragment.KEY_COMMENT, sd.mComment);
			args.putString(PictureViewMySharedFragment.KEY_DEV_SMALL_PATH, sd.mDevThumbnailPath);
			args.putString(PictureViewMySharedFragment.KEY_DEV_MED_PATH, sd.mDevMediumPath);
			args.putString(PictureViewMySharedFragment.KEY_DEV_SRC_PATH, sd.mDevSrcPath);
			args.putString(PictureViewMySharedFragment.KEY_NET_MED_PATH, sd.mNetMediumPath);
			args.putString(PictureViewMySharedFragment.KEY_NET_SRC_PATH, sd.mNetSrcPath);
			args.putLong(PictureViewMySharedFragment.KEY_VIEW_CNT, sd.mViewCount);
			args.putInt(PictureViewMySharedFragment.KEY_SUTEKI_CNT, sd.mSutekiCount);
			args.putLong(PictureViewMySharedFragment.KEY_SUTEKI_MY_ID, sd.mSutekiMyId);
			args.putDouble(PictureViewMySharedFragment.KEY_LATITUDE, sd.mLatitude);
			args.putDouble(PictureViewMySharedFragment.KEY_LONGITUDE, sd.mLongitude);
			args.putInt(PictureViewMySharedFragment.KEY_STAR, sd.mStar);
			args.putString(PictureViewMySharedFragment.KEY_ADDRESS, sd.mAddress);
			fg.viewupdate(args);
			Log.d("Fragment View Updater","update called");
		}
	}
	////////////////////////////////////////////////////////////////////
	//  end PictureViewMySharedUpdater
	////////////////////////////////////////////////////////////////////


	@Override
	public void onRequestAddress(long shareId, double lat, double lng, int pagePosition) {
		Bundle bundle = new Bundle();
		bundle.putLong(KEY_SHARE_ID, shareId);
		bundle.putInt(KEY_POSITION, pagePosition);
		bundle.putDouble(AddressPagerLoader.KEY_LATITUDE, lat);
		bundle.putDouble(AddressPagerLoader.KEY_LONGITUDE, lng);

		// A state error only drops the lookup; the page keeps the address it shows.
		try{
			getLoaderManager()
				.restartLoader(pagePosition + LOADER_ADDRESS, bundle, addressLoaderCallback)
				.forceLoad();
		} catch (IllegalStateException e){
			e.printStackTrace();
		}
	}
	/** end implements PictureViewMySharedPageAdapter.MySharedPageAdapterListener */

	private final LoaderManager.LoaderCallbacks<Bundle> addressLoaderCallback
	= new LoaderManager.LoaderCallbacks<Bundle>(){

		@Override
		public Loader<Bundle> onCreateLoader(int id, Bundle args) {
			return new AddressPagerLoader(PictureViewMySharedActivity.this, args);
		}

		@Override
		public void onLoadFinished(Loader<Bundle> loader, Bundle data) {
			Log.d("Loader ADDRESS CALLBACK", data);
			if (data != null) {
				int position = data.getInt(KEY_POSITION, -1);
				if (position >= 0) {
					String addr = data.getString(AddressPagerLoader.KEY_ADDRESS);

					PictureViewMySharedFragment fg = (PictureViewMySharedFragment)mPageAdapter.getFragment(position);
					if (fg != null) {
						fg.updateAddress(addr);
					}

					// The address is saved to the share's row.
					Bundle args = new Bundle();
					args.putLong(AddressSharedDbSaver.KEY_DB_ID, data.getLong(KEY_SHARE_ID, 0));
					args.putString(AddressSharedDbSaver.KEY_ADDRESS, addr);
					try{
						getLoaderManager()
							.restartLoader(position+LOADER_ADDRESS_SAVER, args, addressSaverCallback)
							.forceLoad();
					} catch (IllegalStateException e){
						e.printStackTrace();
					}

					getLoaderManager().destroyLoader(loader.getId());
				}
			}
		}

		@Override
		public void onLoaderReset(Loader<Bundle> loader) {
		}

	};

	private final LoaderManager.LoaderCallbacks<Bundle> addressSaverCallback
	= new LoaderManager.LoaderCallbacks<Bundle>(){

		@Override
		public Loader<Bundle> onCreateLoader(int id, Bundle args) {
			return new AddressSharedDbSaver(PictureViewMySharedActivity.this, args);
		}

		@Override
		public void onLoadFinished(Loader<Bundle> loader, Bundle data) {
			getLoaderManager().destroyLoader(loader.getId());
		}

		@Override
		public void onLoaderReset(Loader<Bundle> loader) {
		}

	};


	/** implements PictureViewMySharedFragment.PictureViewMySharedFragmentListener */
	@Override
	public void onShareClick(String imagePath, String imageUrl, String comment,
			String description, String link) {

		Bundle args = new Bundle();
		args.putString(ShareIntentLoader.KEY_IMAGE_PATH, imagePath);
		args.putString(ShareIntentLoader.KEY_IMAGE_NET, imageUrl);
		args.putString(ShareIntentLoader.KEY_TITLE, comment);
		args.putString(ShareIntentLoader.KEY_TEXT, description);
		args.putString(ShareIntentLoader.KEY_LINK, link);
		args.putString(ShareIntentLoader.KEY_SAVE_DIR, app.appPictDir.getPath());
		// The same id each time, so only the latest tap opens the share screen.
		getLoaderManager().restartLoader(LOADER_SHARE_INTENT, args, ShareIntentLoaderCallbacks).forceLoad();
	}

	private final LoaderManager.LoaderCallbacks<Bundle> ShareIntentLoaderCallbacks
	= new LoaderManager.LoaderCallbacks<Bundle>(){

		@Override
		public Loader<Bundle> onCreateLoader(int id, Bundle args) {
			return new ShareIntentLoader(PictureViewMySharedActivity.this, args);
		}

		@Override
		public void onLoadFinished(Loader<Bundle> loader, Bundle data) {
			// A null result opens no share screen.
			if (data != null) {
				Intent intent = new Intent(getApplicationContext(), ShareIntentActivity.class);
				intent.putExtra("URL", data.getString(ShareIntentLoader.KEY_IMAGE_NET));
				intent.putExtra("URI", data.getString(ShareIntentLoader.KEY_IMAGE_URI));
				intent.putExtra("TITLE", data.getString(ShareIntentLoader.KEY_TITLE));
				intent.putExtra("TEXT", data.getString(ShareIntentLoader.KEY_TEXT));
				intent.putExtra("LINK", data.getString(ShareIntentLoader.KEY_LINK));
				startActivity(intent);
			}
			// Destroyed once done, so a rotation does not deliver the result again and open the
			// share screen a second time.
			getLoaderManager().destroyLoader(loader.getId());
		}

		@Override
		public void onLoaderReset(Loader<Bundle> loader) {
		}

	};
	/** end implements PictureViewMySharedFragment.PictureViewMySharedFragmentListener */
}
