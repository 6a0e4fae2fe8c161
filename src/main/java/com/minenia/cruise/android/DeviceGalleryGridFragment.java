/*
 * Shows the device's external-storage images in a grid, fed by a CursorLoader over MediaStore with
 * the newest pictures first. Single mode opens ShareActivity for a tapped thumbnail. Multi mode
 * lists only geotagged pictures and slides up a bottom bar with check-all, clear-all and share
 * buttons. Checked state lives in the adapter's mCheckMap, keyed by image id, and every loader
 * creation clears it. Sharing turns the checked ids into SharedData entries and hands them to a
 * ShareLocalSaver loader; when that finishes, every row flagged up_status=1 is uploaded through
 * ApiCruiseShare and MainActivity opens on its my-page screen.
 */
package com.minenia.cruise.android;

import android.app.Activity;
import android.app.Fragment;
import android.app.LoaderManager;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.evrofen.lib.base.Log;

import java.util.ArrayList;
import java.util.List;

public class DeviceGalleryGridFragment extends Fragment
		implements LoaderManager.LoaderCallbacks<Cursor>,
		           DeviceGalleryAdapter.DeviceGalleryAdapterListener {
	/**
	 * Loader ids; they differ so the gallery cursor loader and the share saver can both live in
	 * this fragment's LoaderManager.
	 */
	static final private int LOADER_DEV_GALLERY = 0;
	static final private int LOADER_SHARE_LOCAL_SAVER = 1;
	/**
	 * Passed straight to the adapter's setMode; MODE_MULTI also switches on the location filter in
	 * onCreateLoader.
	 */
	static final private int MODE_SINGLE = 0;
	static final private int MODE_MULTI = 1;

	private CruiseApp app;
    GridView mGridView;
    DeviceGalleryAdapter mAdapter;
    ContentResolver mResolver;
    private LinearLayout mBottomBar;
    private TextView mMsgBox;
    private Button mBtnCheckAll;
    private Button mBtnClearAll;
    private Button mBtnShare;
    /**
     * Starts in single mode and is reapplied to the adapter, icons and bottom bar whenever the
     * options menu is created.
     */
    private int mMode = MODE_SINGLE;
    /**
     * Set in onCreateOptionsMenu; onOptionsItemSelected changes their icons, so the menu must
     * exist before a mode item is handled.
     */
    private MenuItem miSingle;
    private MenuItem miMulti;

    public static DeviceGalleryGridFragment newInstance() {
        return new DeviceGalleryGridFragment();
    }

    public DeviceGalleryGridFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 有自訂的ActionButton
        setHasOptionsMenu(true);
    }

    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// attachToRoot is false because the fragment framework attaches the returned view itself.
		View v = inflater.inflate(R.layout.fragmnt_device_gallery_grid, container, false);
        mGridView = (GridView)v.findViewById(R.id.gvDeviceGallery);
        // bottom bar
        mBottomBar = (LinearLayout)v.findViewById(R.id.loBottomBar);
        // animate() returns the view's own animator, so this 300 ms duration also applies to the
        // later y() slides in onOptionsItemSelected.
        mBottomBar.animate().setDuration(300);
        mMsgBox = (TextView)v.findViewById(R.id.txtMsgBox);
        mBtnCheckAll = (Button)v.findViewById(R.id.btnAllCheck);
        mBtnCheckAll.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				changeAllItem(true);
			}
		});
        mBtnClearAll = (Button)v.findViewById(R.id.btnAllClear);
        mBtnClearAll.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				changeAllItem(false);
			}
		});
        mBtnShare = (Button)v.findViewById(R.id.btnShare);
        mBtnShare.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				shareCheckedItems();
			}
		});
		return v;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The adapter owns an executor; it is shut down here with the fragment. mAdapter is
		// assigned in onActivityCreated.
		mAdapter.mExecutorService.shutdown();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Activity activity = getActivity();
		// The application object supplies the analytics tracker, the content resolver used by the
		// queries and the credentials and picture directory used when sharing.
		app = (CruiseApp)activity.getApplication();
        mResolver = activity.getContentResolver();
        // Using a simple cursor GridView
        mAdapter = new DeviceGalleryAdapter(activity, R.layout.device_gallery_item_view, null,
                new String[] { MediaStore.Images.Media._ID },
                new int[] { R.id.loDeviceGalleryItem }, 0);
        // The adapter starts with no cursor and gets rows in onLoadFinished; registering this
        // fragment routes thumbnail taps to onDeviceGalleryThumbnailClick.
        mAdapter.setDeviceGalleryItemListener(this);
        mGridView.setAdapter(mAdapter);
        // prepare the loader. Either re-connect with an existing one or start a new one.
        LoaderManager loaderManager = getLoaderManager();
        if (loaderManager != null)
        	loaderManager.initLoader(LOADER_DEV_GALLERY, null, this);
	}

	@Override
	public void onStart() {
		super.onStart();
        // A screen-view hit is sent each time the fragment starts, not only on first creation.
        Tracker t = app.getTracker(CruiseApp.TrackerName.APP_TRACKER);
        t.setScreenName("CRUISE Device Gallery");
        t.send(new HitBuilders.AppViewBuilder().build());
	}

	@Override
    public void onCreateOptionsMenu (Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.device_gallery, menu);
        miSingle = menu.findItem(R.id.action_single);
        miMulti = menu.findItem(R.id.action_multi);
        // Because mAdapter and mBottomBar are used here, the menu has to be created after
        // onActivityCreated and onCreateView.
        switch(mMode) {
        case MODE_SINGLE: {
        	mAdapter.setMode(mMode);
        	miSingle.setIcon(R.drawable.acb_icon_single);
        	mBottomBar.setVisibility(View.INVISIBLE);
        	// The bar is parked at the message box's top edge, the same point the multi-mode
        	// branch below slides it up from.
        	mBottomBar.setY(mMsgBox.getY());
        	break;
        }
        case MODE_MULTI: {
        	mAdapter.setMode(mMode);
        	miMulti.setIcon(R.drawable.acb_icon_multi);
        	mBottomBar.setVisibility(View.VISIBLE);
        	break;
        }
        }

	}

	@Override
	public boolean onOptionsItemSelected (MenuItem item) {
		// Stays true for the two mode items; any other item is left to the superclass.
		boolean retValue = true;
		switch(item.getItemId()) {
        case R.id.action_single:
        {
        	mMode = MODE_SINGLE;
        	mAdapter.setMode(mMode);
        	miMulti.setIcon(R.drawable.acb_icon_multi_off);
        	miSingle.setIcon(R.drawable.acb_icon_single);
        	getActivity().getActionBar().setTitle(R.string.title_activity_dev_gallery_single);
        	// hidden bottom bar
        	mBottomBar.animate().y(mMsgBox.getY());
        	try {
        		// Restarting re-runs onCreateLoader, so the new mode's selection applies and the
        		// check map is emptied. An IllegalStateException is only printed, so the icon,
        		// title and bar changes still stand.
        		getLoaderManager().restartLoader(LOADER_DEV_GALLERY, null, this);
        	} catch (IllegalStateException e) {
        		e.printStackTrace();
        	}
        	break;
        }
        case R.id.action_multi:
        {
        	mMode = MODE_MULTI;
        	mAdapter.setMode(mMode);
        	miSingle.setIcon(R.drawable.acb_icon_single_off);
        	miMulti.setIcon(R.drawable.acb_icon_multi);
        	getActivity().getActionBar().setTitle(R.string.title_activity_dev_gallery_multi);
        	// show bottom bar
            mBottomBar.setY(mMsgBox.getY());
        	mBottomBar.setVisibility(View.VISIBLE);
            mBottomBar.animate().y(mMsgBox.getY() - mBottomBar.getHeight());
        	try {
        		getLoaderManager().restartLoader(LOADER_DEV_GALLERY, null, this);
        	} catch (IllegalStateException e) {
        		e.printStackTrace();
        	}
        	break;
        }
        default:
        	retValue = super.onOptionsItemSelected(item);
        }
		return retValue;
	}

	/**
	 * Empties the check map, then ticks or clears only the checkboxes of grid children currently
	 * attached. When checking, it refills the map from a MediaStore query, so off-screen geotagged
	 * images count as checked too. When clearing, the map stays empty.
	 */
	private void changeAllItem(boolean isChecked) {
		int max = mGridView.getChildCount();
		mAdapter.mCheckMap.clear();
		if (isChecked) {
			for (int i = 0; i < max; i++) {
            	// Requires every grid child to be a DeviceGalleryItemView.
            	DeviceGalleryItemView ckbItem = (DeviceGalleryItemView)mGridView.getChildAt(i);
            	ckbItem.mCkb.setChecked(true);
            }
			// check有座標的項目
			final String[] GALLERY_PROJECTION = new String[] {
				MediaStore.Images.Media._ID,
			};
			// Same filter as the multi-mode loader. At least one coordinate must be non-zero and
			// both must be non-null, so a picture at 0, 12.5 is kept but one at 0, 0 is not.
			final String galleryLocationCriteria =
				"(" +
					MediaStore.Images.ImageColumns.LATITUDE + " !=0 OR " +
					MediaStore.Images.ImageColumns.LONGITUDE + " !=0" +
				") AND (" +
					MediaStore.Images.ImageColumns.LATITUDE + " IS NOT NULL AND " +
					MediaStore.Images.ImageColumns.LONGITUDE + " IS NOT NULL" +
				")"
			;
			Cursor cursor = app.getContentResolver().query(
    			MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                GALLERY_PROJECTION,
                galleryLocationCriteria,
                null,
                null	// Sort order
	        );
			// If the query returns null, the visible boxes are already ticked but the map stays
			// empty.
			if (cursor == null) {
				return;
			}
			boolean ck = cursor.moveToFirst();
			for ( ; ck; ck = cursor.moveToNext()) {
				// Column 0 is _ID, the only projected column; each id found is mapped to true.
				mAdapter.mCheckMap.put(cursor.getLong(0), true);
			}
			cursor.close();
		} else {
            for (int i = 0; i < max; i++) {
            	DeviceGalleryItemView ckbItem = (DeviceGalleryItemView)mGridView.getChildAt(i);
            	ckbItem.mCkb.setChecked(false);
            }
		}
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		Log.d("DeviceGalleryGridFragment", "onCreateLoad");
		CursorLoader loader = null;
		Activity activity = null;
		// Only LOADER_DEV_GALLERY is built here; any other id returns null.
		switch (id) {
        case LOADER_DEV_GALLERY:
        	// start of loaderCallbacks
        	final String[] CURSOR_LOADER_PROJECTION = new String[] {
	        	MediaStore.Images.Media._ID,
	        	MediaStore.Images.ImageColumns.DATE_TAKEN,
	        	MediaStore.Images.ImageColumns.LATITUDE,
	        	MediaStore.Images.ImageColumns.LONGITUDE,
	    		MediaStore.Images.ImageColumns.ORIENTATION
	        };
	        final String CURSOR_LOADER_ORDERING = MediaStore.Images.ImageColumns.DATE_TAKEN + " DESC";
	        // multi mode shows only located pictures
	        final String galleryLocationCriteria = mMode != MODE_MULTI ? null :
	        	"(" +
	        		MediaStore.Images.ImageColumns.LATITUDE + " !=0 OR " +
	        		MediaStore.Images.ImageColumns.LONGITUDE + " !=0" +
	        	") AND (" +
	        		MediaStore.Images.ImageColumns.LATITUDE + " IS NOT NULL AND " +
	        		MediaStore.Images.ImageColumns.LONGITUDE + " IS NOT NULL" +
	        	")"
	        ;
	        activity = getActivity();
        	// No loader is built for a detached or finishing activity, so null is returned.
        	if (activity != null && !activity.isFinishing()) {
            	loader = new CursorLoader(
                    activity,
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    CURSOR_LOADER_PROJECTION,
                    galleryLocationCriteria,
                    null,
                    CURSOR_LOADER_ORDERING
		        );
        	}
            // clear check list
            mAdapter.mCheckMap.clear();
            // With a 2000 ms throttle, MediaStore changes are delivered again at most once every
            // two seconds.
            if (loader != null) {
                loader.setUpdateThrottle(2000);
            }
			break;
		}
		return loader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		Log.d("DeviceGalleryGridFragment", "onLoad Finished");
        mAdapter.swapCursor(cursor); // Does not close the cursor
        // The hint text follows the mode the rows were loaded for.
        if (mMode == MODE_SINGLE) {
        	mMsgBox.setText(R.string.msg_gallery_one);
        } else {
        	mMsgBox.setText(R.string.msg_gallery_multi);
        }
        mMsgBox.requestFocus();
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		Log.d("DeviceGalleryGridFragment", "onLoaderRest");
        // Drops the cursor the loader is about to close, so the grid no longer reads from it.
        mAdapter.swapCursor(null);
	}

	@Override
	public void onDeviceGalleryThumbnailClick(View v) {
        // These values are read from view tags under the TAG_* ids. Each unboxing cast needs its
        // tag present with exactly that boxed type.
        long galleryId = (Long)v.getTag(R.string.TAG_ID);
        long time = (Long)v.getTag(R.string.TAG_DATE_TAKEN);
        double lat = (Double)v.getTag(R.string.TAG_LATITUDE);
        double lng = (Double)v.getTag(R.string.TAG_LONGITUDE);
        int orientation = (Integer)v.getTag(R.string.TAG_ROTATE);
        Intent intent = new Intent(getActivity().getApplicationContext(), ShareActivity.class);
        // The extra keys are the strings of the same TAG_* resources, so the receiver can look
        // them up with those resources.
        intent.putExtra(getString(R.string.TAG_ID), galleryId);
        intent.putExtra(getString(R.string.TAG_DATE_TAKEN), time);
        intent.putExtra(getString(R.string.TAG_LATITUDE), lat);
        intent.putExtra(getString(R.string.TAG_LONGITUDE), lng);
        intent.putExtra(getString(R.string.TAG_ROTATE), orientation);
        intent.putExtra("MODE", ShareActivity.MODE_GALLERY);
        startActivity(intent);
	}

	// START OF SHARE
	private void shareCheckedItems() {
		// Builds one SharedData per checked id by re-querying that image's MediaStore row; ids
		// whose row no longer exists are skipped. Setting mUpStatus to 1 is what the up_status=1
		// query in saverCallBacks later picks up.
		List<SharedData> shareList = new ArrayList<SharedData>();
		final String[] projection = new String[] {
				MediaStore.Images.Media._ID,
				MediaStore.Images.ImageColumns.DATE_TAKEN,
				MediaStore.Images.ImageColumns.LATITUDE,
				MediaStore.Images.ImageColumns.LONGITUDE
		};
		// Only entries mapped to true are shared; false or null values are skipped.
		for (Long key : mAdapter.mCheckMap.keySet()) {
			Boolean ck = mAdapter.mCheckMap.get(key);
			if (ck != null && ck == true) {
				Uri uri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, key);
				Cursor cursor = app.getContentResolver().query(uri, projection, null, null, null);
				if (cursor != null && cursor.moveToFirst()) {
					SharedData sd = new SharedData();
					sd.mGalleryId = cursor.getLong(0);
					sd.mMarkDate = cursor.getLong(1);
					sd.mLatitude = cursor.getDouble(2);
					sd.mLongitude = cursor.getDouble(3);
					sd.mUpStatus = 1;
					shareList.add(sd);
				}
				if (cursor != null) {
					cursor.close();
				}
			}
		}
		// start LocalSaver
		String savePath = app.appPictDir.getPath();
		// ShareLocalSaver receives this bundle with the mode, the directory to save into and the
		// list to save.
		Bundle bundle = new Bundle();
		bundle.putInt("mode", ShareActivity.MODE_GALLERY);
		bundle.putString("savepath", savePath);
		// The cast holds because shareList was created as an ArrayList.
		bundle.putParcelableArrayList("sharelist", (ArrayList<SharedData>)shareList);
		// restartLoader, unlike initLoader, starts a fresh save on every tap instead of reusing an
		// earlier result.
		getLoaderManager().restartLoader(LOADER_SHARE_LOCAL_SAVER, bundle, saverCallBacks);
	}

	/**
	 * Saves the chosen pictures first and uploads only after that load finishes, so the upload
	 * query sees the saved rows.
	 */
	private final LoaderManager.LoaderCallbacks<Bundle> saverCallBacks = new LoaderManager.LoaderCallbacks<Bundle>() {
		@Override
		public Loader<Bundle> onCreateLoader(int id, Bundle bundle) {
			Loader<Bundle> loader = null;
			Activity activity = getActivity();
			if (activity != null) {
				loader = new ShareLocalSaver(activity, bundle);
				// forceLoad begins the load as soon as the loader is built.
				loader.forceLoad();
			}
			return loader;
		}
		@Override
		public void onLoadFinished(Loader<Bundle> loader, Bundle data) {
				//上傳
	        	Activity activity = getActivity();
	        	// If the fragment is no longer attached, nothing is uploaded and no navigation
	        	// happens.
	        	if (activity != null) {
	        		ApiCruiseShare apiShare = new ApiCruiseShare(activity, CruiseConfig.USER_AGENT, CruiseConfig.DEV_FLAG);
	        		Context context = activity.getApplicationContext();
					Uri uri = SharedData.CONTENT_URI;
					String[] projection = new String[] {
							"_id",
							"mark_date",
							"comment",
							"latitude",
							"longitude",
							"dev_img_src",
							"dvt_img_thumbnail",
							"dev_img_medium",
							"create_date"
					};
					// Picks every SharedData row flagged for upload, newest mark_date first, not
					// just the ones saved by this share.
					String selection = "up_status=" + String.valueOf(1);
					String sortOrder = "mark_date DESC";
					Cursor cursor = context.getContentResolver().query(uri, projection, selection, null, sortOrder);
					// Column indexes follow the projection: 0 _id, 1 mark_date, 2 comment, 3 and 4
					// latitude and longitude, 5 to 7 the image paths, 8 create_date.
					boolean ck = cursor != null && cursor.moveToFirst();
					while (ck) {
					    // A single ApiCruiseShare is reused; auth, data and file paths are set
					    // again for each row before execute.
					    apiShare.setAuth(app.mineniaId, app.themeId, app.token)
							.setData(cursor.getLong(0), cursor.getLong(1), cursor.getString(2),
								cursor.getDouble(3), cursor.getDouble(4),
								cursor.getLong(8)
							)
							.setFilePath(cursor.getString(5), cursor.getString(6), cursor.getString(7))
							.execute()
						;
						ck = cursor.moveToNext();
					}
					if (cursor != null) {
						cursor.close();
					}
					// After all rows are handed to execute, MainActivity is opened on its my-page
					// screen.
					Intent intent = new Intent(context, MainActivity.class);
					intent.putExtra("MAIN_PAGE", MainActivity.PAGE_MYPAGE);
					startActivity(intent);
				}
		}
		// Nothing is kept from the loader's result, so there is nothing to release.
		@Override
		public void onLoaderReset(Loader<Bundle> loader) {}
	};// end of Bundle Callbacks
	// END OF SHARE
}
