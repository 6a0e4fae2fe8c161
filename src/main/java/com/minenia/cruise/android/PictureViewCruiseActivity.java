/*
 * Shows the cruise pictures from the local content provider as swipeable pages, ordered by the
 * mode passed in the launching intent, and refreshes each page's details from the server. A cursor
 * loader feeds the page adapter; when a page asks for chip info, the server result goes through a
 * per-page updater loader into that page's fragment. An address lookup loader then updates the
 * fragment, and a saver loader stores the address. Per-page loader ids are offset by page
 * position, so requests for different pages run side by side. Position, last-update time and mode
 * are kept across recreation through the saved state, and sharing and violation reports also start
 * here.
 */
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
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.minenia.lib.ApiGetChip;
import com.minenia.lib.ApiReportViolation;
import com.minenia.lib.ChipData;
import com.minenia.lib.ShareIntentActivity;
import com.evrofen.lib.base.JSONUtils326;
import com.evrofen.lib.base.Log;

public class PictureViewCruiseActivity extends Activity 
	implements LoaderManager.LoaderCallbacks<Cursor>, ViewPager.OnPageChangeListener, 
		PictureViewCruisePageAdapter.CruisePageAdapterListener,
		PictureViewCruiseFragment.PictureViewCruiseFragmentListener{
	
	/**
	 * These keys are used for both the intent extras and the saved-state bundle; KEY_CRUISE_ID and
	 * KEY_POSITION also label the bundles passed through the address loaders.
	 */
	static final String KEY_MODE = "mode";
	static final String KEY_CRUISE_ID = "CRUISE_ID";
	static final String KEY_POSITION = "POSITION";
	static final String KEY_LASTUPDATE = "lastUpdate";
	
	private static final String TAG_GET_CRUISE_CHIP_INFO = "GET_CRUISE_CHIP_INFO"; 
	private static final String TAG_REPORT_VIOLATION = "REPORT_VIOLATION";

	/**
	 * Per-page loader ids add the page position to a base value, so page 3 uses id 5 for its
	 * updater, 10003 for its address lookup and 20003 for its address save.
	 */
	private static final int LOADER_CRUISE_PICTURE = 1;
	private static final int LOADER_CRUISE_UPDATER = 2;
	private static final int LOADER_ADDRESS = 10000;
	private static final int LOADER_ADDRESS_SAVER = 20000;
	/**
	 * Every share uses this single id, so a new share restarts any share loader still pending.
	 */
	private static final int LOADER_SHARE_INTENT = 0;
	
	private CruiseApp app;
	private int mPvMode;
	/**
	 * mPos is the page shown whenever a cursor arrives, and it is kept current by onPageSelected.
	 */
	int mPos;
	/**
	 * mLastUpdate is read once in onCreate and then passed unchanged to the adapter and to every
	 * fragment update.
	 */
	long mLastUpdate;
	
	private PictureViewCruisePageAdapter mPageAdapter;
	private ViewPager mPager;

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_picture_view);
		getActionBar().setHomeButtonEnabled(true);
		
		// A first launch reads the intent; a recreated activity reads the bundle that
		// onSaveInstanceState wrote under the same keys.
		if(savedInstanceState==null){
			Intent i = getIntent();
			mPos = i.getIntExtra(PictureViewCruisePageAdapter.KEY_POS, PictureViewCruisePageAdapter.POS_INI);
			mLastUpdate = i.getLongExtra(KEY_LASTUPDATE, 0);
			// MODE_POST is the default and falls to create_date ordering in onCreateLoader.
			mPvMode = i.getIntExtra(KEY_MODE, CruiseGalleryFragment.MODE_POST);
		}else{
			mPos = savedInstanceState.getInt(PictureViewCruisePageAdapter.KEY_POS, PictureViewCruisePageAdapter.POS_INI);
			mLastUpdate = savedInstanceState.getLong(KEY_LASTUPDATE, 0);
			mPvMode = savedInstanceState.getInt(KEY_MODE, CruiseGalleryFragment.MODE_POST);
		}

		app = (CruiseApp)getApplication();

		FragmentManager fm  = getFragmentManager();
		mPageAdapter = new PictureViewCruisePageAdapter(fm, this, mLastUpdate); 
		mPager = (ViewPager)findViewById(R.id.vpPictureView);
		mPager.setOnPageChangeListener(this);
		mPager.setAdapter(mPageAdapter);
		
		LoaderManager lm = getLoaderManager();
		// initLoader reuses a loader that survived recreation, so the existing cursor is delivered
		// again and onLoadFinished restores mPos.
		lm.initLoader(LOADER_CRUISE_PICTURE, null, this);
		
		// Registering the share callbacks here reattaches them to a share loader that was still
		// running before recreation.
		lm.initLoader(LOADER_SHARE_INTENT,null,ShareIntentLoaderCallbacks);

	}
	
	@Override
	protected void onStart() {
		super.onStart();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		// The pages write cruise_tbl silently so this view's cursor keeps its order; leaving the
		// view, one change notice tells the gallery, which reloads when it is shown again.
		if (isFinishing()) getContentResolver().notifyChange(CruiseData.CONTENT_URI, null);
		super.onDestroy();
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// The position is read from the pager itself, so the saved value is the page on screen.
		outState.putInt(PictureViewCruisePageAdapter.KEY_POS, mPager.getCurrentItem());
		outState.putLong(KEY_LASTUPDATE, mLastUpdate);
		outState.putInt(KEY_MODE, mPvMode);
		super.onSaveInstanceState(outState);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.cruise_picture_view, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				break;
				
			case R.id.action_reload:
				reload();
				break;
				
			case R.id.action_no_good:
				reportViolation();
				break;
				
			default:
				result = super.onOptionsItemSelected(item);
				break;
		}
		return result;
	}

	/**
	 * This does nothing when the adapter returns no fragment for the current page or that page's
	 * ids are not positive.
	 */
	private void reload(){
		if(mPager!=null){
			int pos = mPager.getCurrentItem();
			PictureViewCruiseFragment fg = (PictureViewCruiseFragment)mPageAdapter.getFragment(pos); 
			if( fg != null && fg.mCruiseId > 0 && fg.mCruiseChipId > 0 ){
				// The page's stored address is cleared before the chip request; a successful
				// request ends in a fresh address lookup.
				fg.mAddress = "";
				onRequestChipInfo(fg.mCruiseId, fg.mCruiseChipId, pos);
			}
		}
	}
	
	
	/** implements LoaderCallbacks<Cursor> */
	@Override
	public Loader<Cursor> onCreateLoader(int loaderId, Bundle bundle) {
		Loader<Cursor> loader=null;
		if(loaderId==LOADER_CRUISE_PICTURE){
			// Only these columns are queried for the pages.
			String[] projection = { "_id", "chip_id", "mark_date", 
					"net_img_thumbnail", "net_img_medium", "net_img_src",	
					"latitude", "longitude", "comment", 
					"view_count", "suteki_count", "suteki_myid", 
					"create_date", "up_date", "star", 
					"address", "share_minenia_id" };
			String order;
			// MODE_VIEW sorts by views, MODE_SUTEKI by suteki count, MODE_TAKE by mark date, and
			// anything else by creation date, always newest or highest first.
			switch (mPvMode){
			case CruiseGalleryFragment.MODE_VIEW:
				order = "view_count DESC";
				break;
			case CruiseGalleryFragment.MODE_SUTEKI:
				order = "suteki_count DESC";
				break;
			case CruiseGalleryFragment.MODE_TAKE:
				order = "mark_date DESC";
				break;
			default:
				order = "create_date DESC";
				break;
			}
			// There is no selection, so every row of the table is loaded in the chosen order.
			loader = new CursorLoader(this, CruiseData.CONTENT_URI, projection, null, null, order);
		}
		// Any other loader id returns null, so only LOADER_CRUISE_PICTURE is served by these
		// callbacks.
		return loader;
	}
	
	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		// After each new cursor, the pager jumps back to mPos, so a reloaded cursor keeps the same
		// page index on screen.
		mPageAdapter.swapCursor(cursor);
		mPager.setCurrentItem(mPos);
	}
	
	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// When the loader resets, the adapter drops its cursor and the pager returns to the first
		// page.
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
		mPos = pos;
	}
	/** end implements OnPageChangeListener */


	
	
	/** implements PictureViewCruisePageAdapter.CruisePageAdapterListener */
	@Override
	public void onRequestChipInfo(long dbId, long cruiseChipId, int pagePosition) {

		// The server is asked for one chip by its id. dbId and pagePosition are captured by the
		// anonymous callbacks, so the answer is applied to the row and page that asked for it even
		// after the user swipes away.
		Log.d("onRequestChipInfo", "pos:"+pagePosition);
		
		ApiGetChip apiGetChip = new ApiGetChip(app.getApplicationContext(), CruiseConfig.DEV_FLAG){
			@Override
			protected void ResultOK(String token, ChipData chipData) {

				// On success the token is saved with code 0; the error path saves it with the
				// server's error code.
				app.saveToken(token, 0);

				// make cruise data
				CruiseData cd = new CruiseData();
				cd.mId = dbId;
				cd.mCruiseChipId = chipData.mChipId;
				cd.mMarkDate = chipData.mMarkingDate;
				cd.mComment = chipData.mDetail;
				cd.mNetThumbnailPath = JSONUtils326.getString(chipData.mThumbnail, CruiseConfig.THUMBNAIL_S);
				cd.mNetMediumPath = JSONUtils326.getString(chipData.mThumbnail, CruiseConfig.THUMBNAIL_M);
				cd.mNetSrcPath = JSONUtils326.getString(chipData.mThumbnail, CruiseConfig.PICT_ORIGINAL);
				cd.mLatitude = chipData.mLatitude;
				cd.mLongitude = chipData.mLongitude;
				cd.mSutekiCount = chipData.mSutekiCount;
				cd.mSutekiMyId = chipData.mSutekiMyId;
				cd.mViewCount = chipData.mViewCount;
				cd.mCreateDate = chipData.mCreateDate;
				cd.mStar = chipData.mStar;
				cd.mUpdate = chipData.mUpdate;
				cd.mShareUserId = chipData.mOwnerId;

				
				// update firstview
				Bundle bundle = new Bundle();
				// restartLoader with id pagePosition+2 replaces a running update for the same
				// page, while other pages keep theirs; for example, page 4 uses id 6.
				bundle.putInt("pagepos", pagePosition);
				bundle.putParcelable("cruisedata", cd);
				getLoaderManager().restartLoader(pagePosition+LOADER_CRUISE_UPDATER, bundle, PictureViewCruiseUpdaterCallbacks);
				
				// onRequest address
				onRequestAddress(dbId, chipData.mLatitude, chipData.mLongitude, pagePosition);	

			}

			@Override
			protected void ResultError(String token, int errCd, String errMsg) {

				app.saveToken(token, errCd);

				// Only the row id is set here, so updateView sends the fragment a bundle whose
				// other fields are zero or null.
				CruiseData cd = new CruiseData();
				cd.mId = dbId;
				
				// update fragment
				updateView(cd, pagePosition);
				
			}
		};
		// The request uses the app's shared request queue and current token, tagged so it can be
		// told apart from violation reports.
		apiGetChip.setParam(app.mineniaId, app.themeId, CruiseConfig.CRUISE_MINENIA_ID, CruiseConfig.CRUISE_BOOK_ID, cruiseChipId, null)
			.exec(app.rqueue, app.token, TAG_GET_CRUISE_CHIP_INFO);

	}

	
	////////////////////////////////////////////////////////////////////
	//  PictureViewCruiseUpdater
	////////////////////////////////////////////////////////////////////
	private final LoaderManager.LoaderCallbacks<Bundle> PictureViewCruiseUpdaterCallbacks
	= new LoaderManager.LoaderCallbacks<Bundle>(){

		@Override
		public Loader<Bundle> onCreateLoader(int id, Bundle args) {
			// The updater is started at once with forceLoad, and the request bundle is passed to
			// it as its input.
			PictureViewCruiseUpdater updater = 
					new PictureViewCruiseUpdater(PictureViewCruiseActivity.this, args);
			updater.forceLoad();
			return updater;
		}

		@Override
		public void onLoadFinished(Loader<Bundle> loader, Bundle data) {
			
			// The result bundle is read with the same "cruisedata" and "pagepos" keys used when
			// the request was built.
			CruiseData cd = data.getParcelable("cruisedata");
			int pos = data.getInt("pagepos");
			
			// update fragment
			updateView(cd, pos);

			// destroy loader...
			getLoaderManager().destroyLoader(loader.getId());

		}

		@Override
		public void onLoaderReset(Loader<Bundle> loader) {
		}
		
	};

	/**
	 * This repacks a CruiseData into the argument keys the page fragment reads. Nothing happens
	 * when the adapter returns no fragment for that position.
	 */
	private void updateView(CruiseData cd, int pagePosition) {

		Log.d("Fragment View Updater", "update pos:"+pagePosition);

		PictureViewCruiseFragment fg = (PictureViewCruiseFragment) mPageAdapter
				.getFragment(pagePosition);
		if (fg != null) {
			Bundle args = new Bundle();
			args.putLong(KEY_CRUISE_ID, cd.mId);
			args.putLong("CRUISE_CHIP_ID", cd.mCruiseChipId);
			args.putString("NET_SMALL_PATH", cd.mNetThumbnailPath);
			args.putString("NET_MED_PATH", cd.mNetMediumPath);
			args.putString("NET_SRC_PATH", cd.mNetSrcPath);
			args.putLong("MARK_DATE", cd.mMarkDate);
			args.putLong("CREATE_DATE", cd.mCreateDate);
			args.putLong("UPDATE", cd.mUpdate);
			args.putDouble("LATITUDE", cd.mLatitude);
			args.putDouble("LONGITUDE", cd.mLongitude);
			args.putString("COMMENT", cd.mComment);
			args.putLong("VIEW_CNT", cd.mViewCount);
			args.putInt("SUTEKI_CNT", cd.mSutekiCount);
			args.putLong("SUTEKI_MYID", cd.mSutekiMyId);
			// The last-update value comes from the activity, not from the chip data.
			args.putLong(KEY_LASTUPDATE, mLastUpdate);
			args.putInt("STAR", cd.mStar);
			args.putString("ADDRESS", cd.mAddress);
			args.putString("SHAREUSER_ID", cd.mShareUserId);
			fg.viewupdate(args);
			Log.d("Fragment View Updater","update called");
		}

	}
	////////////////////////////////////////////////////////////////////
	//  end PictureViewCruiseUpdater
	////////////////////////////////////////////////////////////////////
	
	
	@Override
	public void onRequestAddress(long dbId, double lat, double lng, int pagePosition) {
		// The row id and page position travel with the coordinates, so the result can be matched
		// to its fragment and saved to the right row. The loader id is 10000 plus the page
		// position.
		Bundle bundle = new Bundle();
		bundle.putLong(KEY_CRUISE_ID, dbId);
		bundle.putInt(KEY_POSITION, pagePosition);
		bundle.putDouble("lat", lat);
		bundle.putDouble("lng", lng);
		
		// If restartLoader throws IllegalStateException, the stack trace is printed and this
		// lookup is dropped.
		try{
		getLoaderManager()
				.restartLoader(pagePosition + LOADER_ADDRESS, bundle, addressLoaderCallback)
				.forceLoad();
		} catch (IllegalStateException e){
			e.printStackTrace();
		}
	}	

	private final LoaderManager.LoaderCallbacks<Bundle> addressLoaderCallback
	= new LoaderManager.LoaderCallbacks<Bundle>(){

		@Override
		public Loader<Bundle> onCreateLoader(int id, Bundle args) {
			// The loader receives the request bundle, including the position and row id that come
			// back in its result.
			Log.d("Loader ADDRESS CREATE", args);
			AddressPagerLoader  loader = new AddressPagerLoader(PictureViewCruiseActivity.this, args);
			return loader;
		}

		@Override
		public void onLoadFinished(Loader<Bundle> loader, Bundle data) {
			Log.d("Loader ADDRESS CALLBACK", data);
			if( data != null) {
				// A result without a position falls back to -1 and is ignored.
				int position = data.getInt(KEY_POSITION, -1);
				if (position>=0) {
	
					String addr = data.getString("address");
					
					PictureViewCruiseFragment fg = (PictureViewCruiseFragment) mPageAdapter
							.getFragment(position);
					if (fg != null) {
						fg.updateAddress(addr);
					}
					
					
					/** 保存 */
					long dbId = data.getLong(KEY_CRUISE_ID, 0);
					// The address is saved with loader id 20000 plus the position; a missing row
					// id falls back to 0.
					Bundle args = new Bundle();
					args.putLong("dbId", dbId);
					args.putString("address", addr);
					try{
					getLoaderManager()
						.restartLoader(position+LOADER_ADDRESS_SAVER, args, addressSaverCallback)
						.forceLoad();
					} catch (IllegalStateException e){
						  e.printStackTrace();
					}

					// Only a result with a position destroys its lookup loader; a null bundle or a
					// negative position leaves the loader registered.
					getLoaderManager().destroyLoader(loader.getId());
				}
			}
		}

		@Override
		public void onLoaderReset(Loader<Bundle> loader) {
			Log.d("Loader ADDRESS RESET", "");
		}
		
	};

	private final LoaderManager.LoaderCallbacks<Bundle> addressSaverCallback
	= new LoaderManager.LoaderCallbacks<Bundle>(){

		@Override
		public Loader<Bundle> onCreateLoader(int id, Bundle args) {
			// The saver receives the "dbId" and "address" keys built in the address callback.
			AddressCruiseDbSaver  loader = new AddressCruiseDbSaver(PictureViewCruiseActivity.this, args);
			return loader;
		}

		// The saver's result is not read; the loader is only destroyed so it is not delivered
		// again.
		@Override
		public void onLoadFinished(Loader<Bundle> loader, Bundle data) {
			// destroy loader...
			getLoaderManager().destroyLoader(loader.getId());

		}

		@Override
		public void onLoaderReset(Loader<Bundle> loader) {
		}
		
	};
	
	
	@Override
	public void onShareClick(String imagePath, String imageNet, String title,
			String text, String link) {

		// The share loader receives the local path, the network URL and the texts, along with the
		// app's picture directory as the save location.
		Bundle args = new Bundle();
		args.putString("path", imagePath);
		args.putString("net", imageNet);
		args.putString("title", title);
		args.putString("text", text);
		args.putString("link", link);
		String saveDir = app.appPictDir.getPath();
		args.putString("savedir", saveDir );
		getLoaderManager().restartLoader(LOADER_SHARE_INTENT, args, ShareIntentLoaderCallbacks).forceLoad();
	}

	private final LoaderManager.LoaderCallbacks<Bundle> ShareIntentLoaderCallbacks
	= new LoaderManager.LoaderCallbacks<Bundle>(){

		@Override
		public Loader<Bundle> onCreateLoader(int id, Bundle args) {
			ShareIntentLoader loader = new ShareIntentLoader(PictureViewCruiseActivity.this, args);
			return loader;
		}

		@Override
		public void onLoadFinished(Loader<Bundle> loader, Bundle data) {

			if(data != null){
				// The result is read by the keys the share loader returns; "uri" is added to the
				// copied request values.
				String imgUrl = data.getString("net");
				String devUri = data.getString("uri");

				String title = data.getString("title");
				String text = data.getString("text");
				String link = data.getString("link");
				
				Intent intent = new Intent(getApplicationContext(), ShareIntentActivity.class);
				intent.putExtra("URL", imgUrl);
				intent.putExtra("URI", devUri);
				intent.putExtra("TITLE", title);
				intent.putExtra("TEXT", text);
				intent.putExtra("LINK", link);
				startActivity(intent);
			}
			// Destroying the finished loader keeps its result from being delivered again to the
			// activity made anew after a rotation, which would open the share screen once more.
			getLoaderManager().destroyLoader(loader.getId());
		}

		@Override
		public void onLoaderReset(Loader<Bundle> loader) {
		}
		
	};
	
	
	/**
	 * 不適切投稿の報告
	 */
	private void reportViolation(){
		// Only the current page is reported, and only when its fragment exists and has a positive
		// chip id.
		if(mPager != null){
			int pos = mPager.getCurrentItem();
			PictureViewCruiseFragment fg = (PictureViewCruiseFragment)mPageAdapter.getFragment(pos); 
			if( fg != null && fg.mCruiseChipId > 0 ){
				ApiReportViolation apiRepoViolation = new ApiReportViolation(getApplicationContext(),CruiseConfig.DEV_FLAG){
					@Override
					protected void ResultOK(String token) {
						// Both callbacks show a toast and save the token; an error shows the
						// server's message text.
						super.ResultOK(token);
						Toast.makeText(getApplicationContext(), R.string.minenia_lib_report_violation,
								Toast.LENGTH_LONG).show();
						app.saveToken(token, 0);
					}
					@Override
					protected void ResultError(String token, int errCd, String errMsg) {
						super.ResultError(token, errCd, errMsg);
						Toast.makeText(getApplicationContext(), errMsg,
								Toast.LENGTH_LONG).show();
						app.saveToken(token, errCd);
					}
				};
				// The reporter field is the configured prefix followed by the page's share user
				// id, and the title is the comment followed by a newline and the medium picture
				// path.
				String shareUser = CruiseConfig.REPORT_NAME + fg.mShareUserId;
				String title = fg.mComment + "\n" + fg.mNetMediumPath;
				apiRepoViolation.setParam(app.mineniaId, app.themeId, CruiseConfig.CRUISE_MINENIA_ID, fg.mCruiseChipId, title, shareUser)
					.exec(app.rqueue, app.token, TAG_REPORT_VIOLATION);
			}
		}
	}
	
}
