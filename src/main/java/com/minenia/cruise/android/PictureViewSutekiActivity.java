/*
 * Shows saved pictures as swipeable pages backed by a cursor over SutekiData rows, newest
 * mark_date first, and keeps each page up to date from the network. The current page comes from
 * the intent or the saved state and is applied once the cursor arrives. A reload or a page
 * fragment's request fetches chip data through ApiGetChip; on success it starts a per-page updater
 * loader whose result updateView pushes into that page's fragment, and it also starts an address
 * lookup. The address result is shown in the fragment and then saved by another loader. A share
 * click runs a ShareIntentLoader and opens ShareIntentActivity with what that loader returns.
 */
package com.minenia.cruise.android;

import android.app.ActionBar;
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

import com.minenia.lib.ApiGetChip;
import com.minenia.lib.ChipData;
import com.minenia.lib.ShareIntentActivity;
import com.evrofen.lib.base.JSONUtils326;
import com.evrofen.lib.base.Log;

public class PictureViewSutekiActivity
		extends
		Activity
		implements 
		LoaderManager.LoaderCallbacks<Cursor>,
		ViewPager.OnPageChangeListener,
		PictureViewSutekiPageAdapter.SutekiPageAdapterListener,
		PictureViewSutekiFragment.PictureViewSutekiFragmentListener
{
    /**
     * The updater, address and saver ids are added to a page position, so each page gets its own
     * loader; for example, page 3 uses address id 10003 and saver id 20003.
     */
    private final static int LOADER_SUTEKI_PICTURE 			= 1;
    private final static int LOADER_SUTEKI_UPDATER 			= 2;
    private final static int LOADER_SHARE_INTENT			= 0;
    private final static int LOADER_ADDRESS					= 10000;
    private final static int LOADER_ADDRESS_SAVER			= 20000;

    private static final String TAG_GET_CRUISE_CHIP_INFO 		= "GET_CRUISE_CHIP_INFO";
    
    private PictureViewSutekiPageAdapter mPageAdapter = null;
    private ViewPager mPager;
    
    private CruiseApp app;

    /**
     * Current page index, kept in step by onPageSelected and reapplied each time the cursor loads.
     */
    int mPos;
    /**
     * Passed to the page adapter and copied into every fragment update in updateView.
     */
    long mLastUpdate;
    
    final static String KEY_MODE			= "mode";
    final static String KEY_SUTEKI_DB_ID	= "SUTEKI_DB_ID";
    final static String KEY_LASTUPDATE		= "lastUpdate";
    final static String KEY_POSITION		= "POSITION";


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        
        setContentView(R.layout.activity_picture_view);
        
        final ActionBar actionBar = getActionBar();
        actionBar.setHomeButtonEnabled(true);
                
    	// A fresh launch reads the position from the intent, and a recreated activity reads it
    	// from the saved state; both fall back to POS_INI and 0.
    	if (savedInstanceState==null) {
    		Intent intent = getIntent();
    		mPos = intent.getIntExtra(PictureViewSutekiPageAdapter.KEY_POS, PictureViewSutekiPageAdapter.POS_INI);
    		mLastUpdate = intent.getLongExtra(KEY_LASTUPDATE, 0);
    	} else {
    		mPos = savedInstanceState.getInt(PictureViewSutekiPageAdapter.KEY_POS, PictureViewSutekiPageAdapter.POS_INI);
    		mLastUpdate = savedInstanceState.getLong(KEY_LASTUPDATE, 0);
    	}
        
        app = (CruiseApp)getApplication();
        
        FragmentManager fm = getFragmentManager();
        mPageAdapter = new PictureViewSutekiPageAdapter(fm, this, mLastUpdate);
        mPager = (ViewPager)findViewById(R.id.vpPictureView);
        mPager.setOnPageChangeListener(this);
        mPager.setAdapter(mPageAdapter);
        
        // LOADER_SUTEKI_PICTURE is the only id onCreateLoader builds a loader for.
        getLoaderManager().initLoader(LOADER_SUTEKI_PICTURE, null, this);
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
	protected void onSaveInstanceState(Bundle outState) {
		// Saves the pager's live position rather than mPos.
		outState.putInt(PictureViewSutekiPageAdapter.KEY_POS, mPager.getCurrentItem());
		outState.putLong(KEY_LASTUPDATE, mLastUpdate);
		super.onSaveInstanceState(outState);
	}
	
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.cruise_picture_view, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            case R.id.action_reload:
            	reload();
            	return true;
            // Consumed without doing anything.
            case R.id.action_no_good:
            	return true;
            default:
            	return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Re-fetches the current page only when its fragment exists and has positive database and chip
     * ids.
     */
    private void reload() {

    	if (mPager != null) {
	    	int pos = mPager.getCurrentItem();
	        PictureViewSutekiFragment fragment = 
	         		(PictureViewSutekiFragment)mPageAdapter.getFragment(pos);
	        
	         if (fragment != null && fragment.mSutekiDbId > 0 && fragment.mCruiseChipId > 0) {
	        	 onRequestChipInfo(fragment.mSutekiDbId, fragment.mCruiseChipId, pos);
	         }
    	}
	}
	@Override
	public Loader<Cursor> onCreateLoader(int loaderId, Bundle bundle) {
    	CursorLoader loader = null;
    	// Any other id returns null, so this method serves only the cursor loader.
    	if (loaderId == LOADER_SUTEKI_PICTURE) {
	    	String[] projection = { "_id", "chip_id", "mark_date", "net_img_thumbnail", "net_img_medium",
	    			"net_img_src", "latitude", "longitude", "comment", "view_count", "suteki_count",
	    			"suteki_myid", "create_date", "up_date", "star", "address" };
	    	String orderby = "mark_date DESC";
	    	loader = new CursorLoader(this, 
	    			SutekiData.CONTENT_URI, projection, null, null, orderby);
    	}
		return loader;
	}
	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
    	// The position is set after the cursor swap, so the adapter already has the pages the
    	// saved index refers to.
    	mPageAdapter.swapCursor(cursor);
    	mPager.setCurrentItem(mPos);
	}
	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
    	mPageAdapter.swapCursor(null);
    	mPager.setCurrentItem(0);
	}
	

    @Override
    public void onPageScrollStateChanged(int state) {
        // ページのステートが変更されたら呼ばれる
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // ページがスクロールしたら連続で呼 ばれる
    }

    @Override
    public void onPageSelected(int position) {
    	mPos = position;
    }
    
    /**
     * Handles the per-page updater loaders started from onRequestChipInfo.
     */
    private final LoaderManager.LoaderCallbacks<Bundle> PictureViewSutekiUpdaterCallbacks
                                    = new LoaderManager.LoaderCallbacks<Bundle>() {

		@Override
		public Loader<Bundle> onCreateLoader(int id, Bundle args) {
			PictureViewSutekiUpdater loader = 
					new PictureViewSutekiUpdater(PictureViewSutekiActivity.this, args);
			// The load is forced as soon as the loader is built, so work starts immediately.
			loader.forceLoad();
			return loader;
		}

		@Override
		public void onLoadFinished(Loader<Bundle> loader, Bundle data) {
			// These keys match those written into the arguments in onRequestChipInfo.
			SutekiData sd = data.getParcelable("sutekidata");
			int pos = data.getInt("pagepos");
    		//update view
    		updateView(sd, pos);
    		// Destroying the loader after its result is used frees the per-page id and stops the
    		// same result from being delivered again.
    		getLoaderManager().destroyLoader(loader.getId());
		}

		@Override
		public void onLoaderReset(Loader<Bundle> loader) {
		}
    	
    };

    /**
     * Does nothing when the fragment for pos is not alive; on the error path sd carries only its
     * id, so the other values are defaults (0 or null).
     */
    private void updateView(SutekiData sd, int pos) {
    	Log.d("Fragment View Updater", "update pos:"+pos);
		PictureViewSutekiFragment fragment = 
				(PictureViewSutekiFragment)mPageAdapter.getFragment(pos);
		if (fragment != null) {
	    		
			Bundle args = new Bundle();
			args.putLong("SUTEKI_DB_ID", sd.mId);
			args.putLong("CRUISE_CHIP_ID", sd.mCruiseChipId);
			args.putString("NET_SMALL_PATH", sd.mNetThumbnailPath);
			args.putString("NET_MED_PATH", sd.mNetMediumPath);
			args.putString("NET_SRC_PATH", sd.mNetSrcPath);
			args.putLong("MARK_DATE", sd.mMarkDate);
			args.putLong("CREATE_DATE", sd.mCreateDate);
			args.putLong("UPDATE", sd.mUpdate);
			args.putDouble("LATITUDE", sd.mLatitude);
			args.putDouble("LONGITUDE", sd.mLongitude);
			args.putString("COMMENT", sd.mComment);
			args.putLong("VIEW_CNT", sd.mViewCount);
			args.putInt("SUTEKI_CNT", sd.mSutekiCount);
			args.putLong("SUTEKI_MYID", sd.mSutekiMyId);
			args.putLong(KEY_LASTUPDATE, mLastUpdate);
			args.putInt("star", sd.mStar);
			args.putString("address", sd.mAddress);
			
			fragment.viewupdate(args);
			Log.d("Fragment View Updater", "update called");
		}

    }
    
	@Override
	public void onRequestChipInfo(
			final long dbId, final long cruiseChipId, final int pagePosition) {
        Log.d("onRequestChipInfo", "pos:" + pagePosition );

		// ResultOK and ResultError are the two outcomes of the request, and each reports back for
		// the same page position.
		ApiGetChip apiGetChip = new ApiGetChip (app.getApplicationContext(), CruiseConfig.DEV_FLAG) {
			@Override
			protected void ResultOK(String token, ChipData chipData) {
		        // The token is stored with code 0 on success and with the error code on failure.
		        app.saveToken(token, 0);
        		SutekiData sd = new SutekiData();
        		sd.mId = dbId;
	        	sd.mCruiseChipId = chipData.mChipId;
	        	sd.mMarkDate = chipData.mMarkingDate;
	        	sd.mComment = chipData.mDetail;
	        	
	        	// All three network paths come from the same thumbnail JSON, under the small,
	        	// medium and original keys.
	        	sd.mNetThumbnailPath = JSONUtils326.getString(
	        			chipData.mThumbnail, CruiseConfig.THUMBNAIL_S);
	        	sd.mNetMediumPath = JSONUtils326.getString(
	        			chipData.mThumbnail, CruiseConfig.THUMBNAIL_M);
	        	sd.mNetSrcPath = JSONUtils326.getString(
	        			chipData.mThumbnail, CruiseConfig.PICT_ORIGINAL);
	        	
	        	sd.mLatitude = chipData.mLatitude;
	        	sd.mLongitude = chipData.mLongitude;
	        	sd.mSutekiCount = chipData.mSutekiCount;
	        	sd.mSutekiMyId = chipData.mSutekiMyId;
	        	sd.mViewCount = chipData.mViewCount;
	        	sd.mCreateDate = chipData.mCreateDate;
	        	sd.mStar = chipData.mStar;
	        	sd.mUpdate = chipData.mUpdate;
	        	
	        	Bundle args = new Bundle();
	        	args.putInt("pagepos", pagePosition);
	        	args.putParcelable("sutekidata", sd);
	    		// restartLoader replaces any earlier updater for the same page, so repeated
	    		// reloads do not stack.
	    		getLoaderManager().restartLoader(
	    				LOADER_SUTEKI_UPDATER + pagePosition, 
	    				args,
	    				PictureViewSutekiUpdaterCallbacks);
	    		// The address lookup uses the freshly fetched coordinates, not the cursor's.
	    		onRequestAddress(dbId, chipData.mLatitude, chipData.mLongitude, pagePosition);
			}

			@Override
			protected void ResultError(String token, int errorCode, String errMsg) {
		        app.saveToken(token, errorCode);
        		SutekiData sd = new SutekiData();
        		sd.mId = dbId;
        		updateView(sd, pagePosition);
			}};
			
		// setParam returns the request, so the request is sent on the app's queue with its current
		// token and tag in the same statement.
		apiGetChip.setParam(
				app.mineniaId,
				app.themeId,
				CruiseConfig.CRUISE_MINENIA_ID,
				CruiseConfig.CRUISE_BOOK_ID,
				cruiseChipId,
				null)
				.exec(app.rqueue, app.token, TAG_GET_CRUISE_CHIP_INFO);
	}

    private final LoaderManager.LoaderCallbacks<Bundle> addressLoaderCallback = new LoaderManager.LoaderCallbacks<Bundle>() {
		
		@Override
		public void onLoaderReset(Loader<Bundle> loader) {	}
		
		@Override
		public Loader<Bundle> onCreateLoader(int id, Bundle args) {
			return new AddressPagerLoader(PictureViewSutekiActivity.this, args);
		}
		
		@Override
		public void onLoadFinished(Loader<Bundle> loader, Bundle res) {
			Log.d("Loader ADDRESS CALLBACK", res);
			if (res != null) {
				// Without a position (-1) nothing is done, not even destroying this loader.
				int pos = res.getInt(KEY_POSITION, -1);
				if (pos >= 0) {
					String address = res.getString("address");

					PictureViewSutekiFragment fragment = 
							(PictureViewSutekiFragment)mPageAdapter.getFragment(pos);
					if (fragment != null) {
						fragment.updateAddress(address);
					}

					long dbId = res.getLong(KEY_SUTEKI_DB_ID, 0);
					Bundle args = new Bundle();
					args.putLong("dbId", dbId);
					args.putString("address", address);
					
					// A failure to start the saver is only logged, so this loader is still
					// destroyed below.
					try {
						getLoaderManager().restartLoader(LOADER_ADDRESS_SAVER + pos, args, addressSaverCallback).forceLoad();
					} catch (IllegalStateException e) {
						e.printStackTrace();
					}
					getLoaderManager().destroyLoader(loader.getId());
				}
			}
		}
	};
	
    private final LoaderManager.LoaderCallbacks<Bundle> addressSaverCallback = new LoaderManager.LoaderCallbacks<Bundle>() {
		
		@Override
		public void onLoaderReset(Loader<Bundle> loader) { }
		
		@Override
		public Loader<Bundle> onCreateLoader(int id, Bundle args) {
			return new AddressSutekiDbSaver(PictureViewSutekiActivity.this, args);
		}
		
		// The saver's result is not used.
		@Override
		public void onLoadFinished(Loader<Bundle> loader, Bundle res) {	}
	};
	
	@Override
	public void onRequestAddress(final long dbId, final double latitude, final double longitude, final int pagePosition) {
		
		// onLoadFinished in addressLoaderCallback reads the position and database id back from the
		// result under these same keys.
		Bundle args = new Bundle();
		args.putLong(KEY_SUTEKI_DB_ID, dbId);
		args.putInt(KEY_POSITION, pagePosition);
		args.putDouble("lat", latitude);
		args.putDouble("lng", longitude);
		
		try {
    		getLoaderManager().restartLoader(LOADER_ADDRESS + pagePosition, args, addressLoaderCallback).forceLoad();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		}
	}
	private final LoaderManager.LoaderCallbacks<Bundle> ShareIntentLoaderCallbacks = new LoaderManager.LoaderCallbacks<Bundle>() {
		
		@Override
		public void onLoaderReset(Loader<Bundle> loader) { }
		
		@Override
		public Loader<Bundle> onCreateLoader(int id, Bundle args) {
			return new ShareIntentLoader(PictureViewSutekiActivity.this, args);
		}
		
		@Override
		public void onLoadFinished(Loader<Bundle> loader, Bundle res) {
			// A null result opens nothing.
			if (res != null) {
				String netImg = res.getString("net");
				String uri = res.getString("uri");
				String title = res.getString("title");
				String text = res.getString("text");
				String link = res.getString("link");
				
	    		Intent i = new Intent(getApplicationContext(), ShareIntentActivity.class);
	    		i.putExtra("URL", netImg);
	    		i.putExtra("URI", uri);
	    		i.putExtra("TITLE", title);
	    		i.putExtra("TEXT", text);
	    		i.putExtra("LINK", link);
	    		startActivity(i);
			}
		}

	};
	@Override
	public void onShareClick(String imagePath, String imageNet, String title, String text, String link) {

		Bundle args = new Bundle();
		args.putString("path", imagePath);
		args.putString("net", imageNet);
		args.putString("title", title);
		args.putString("text", text);
		args.putString("link", link);
		
		// Tells the share loader which directory to use, taken from the app's picture directory.
		String savedir = app.appPictDir.getPath();
		args.putString("savedir", savedir);
		
		// A single fixed id means a second share click restarts the loader and replaces any share
		// still pending.
		getLoaderManager().restartLoader(LOADER_SHARE_INTENT, args, ShareIntentLoaderCallbacks).forceLoad();
    }
}
