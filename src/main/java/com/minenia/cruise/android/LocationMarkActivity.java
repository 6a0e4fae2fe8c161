/*
 * Lists saved location marks from the content provider, newest last date first, through a
 * CursorLoader whose cursor feeds a SimpleCursorAdapter. setViewValue hands each row's columns to
 * a LocationMarkItemView and registers this activity as its listener. Tapping a row returns that
 * mark's bounds and address as a Scope to the caller and finishes. The edit button and the add
 * menu both open MapActivity, and an OK result is packed into a LocationMarkData and handed to a
 * second loader, LocationMarkSaver, by restarting it. The current Scope comes from extras or saved
 * state and is passed on to MapActivity when adding.
 */
package com.minenia.cruise.android;

import android.app.ActionBar;
import android.app.ListActivity;
import android.app.LoaderManager;
import android.app.LoaderManager.LoaderCallbacks;
import android.content.ContentResolver;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.SimpleCursorAdapter;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class LocationMarkActivity extends ListActivity
        implements LoaderManager.LoaderCallbacks<Cursor>
        ,SimpleCursorAdapter.ViewBinder, LocationMarkItemView.LocationMarkItemListener {
    /**
     * The Scope is read from extras or saved state under this key, and the same key carries the
     * chosen Scope in the result intent.
     */
    static final String KEY_SCOPE						= "scope";

	CruiseApp app;

	SimpleCursorAdapter mAdapter;
	ContentResolver mResolver;

	private Button mBtnCancel;

	/**
	 * The cursor loader uses this activity's callbacks, and the saver loader uses
	 * lmdataSaverCallbacks.
	 */
	private static final int LOADER_LOCATION_MARK_CURSOR = 0;
	private static final int LOADER_LOCATION_MARK_SAVER = 1;

	/**
	 * Add and edit share this request code, so onActivityResult handles a new mark and an edited
	 * mark the same way.
	 */
	private static final int REQ_MAP_ACTIVITY				= 1000;

	private Scope mCurrentScope;

	/**
	 * The saver loader yields Void, so its finish and reset callbacks have nothing to deliver or
	 * release.
	 */
	private LoaderCallbacks<Void> lmdataSaverCallbacks = new LoaderCallbacks<Void>(){

		@Override
		public Loader<Void> onCreateLoader(
				int id,
				Bundle args) {

			// args is null from initLoader, an empty Bundle from the reload menu, or a Bundle
			// holding "lmd" from a map result.
			LocationMarkSaver lmSaver = new LocationMarkSaver(LocationMarkActivity.this, app, args);

			// Only the loader from initLoader (null args) starts here, and only while locMarkCheck
			// is unset. The reload and result paths pass args and call forceLoad themselves.
			if (args == null && !app.locMarkCheck) {
				lmSaver.forceLoad();
			}

			return lmSaver;
		}

		@Override
		public void onLoadFinished(
				Loader<Void> loader,
				Void data) {

		}

		@Override
		public void onLoaderReset(
				Loader<Void> loader) {

		}

	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_location_mark);
		ActionBar ab = getActionBar();
		ab.setHomeButtonEnabled(true);

		// Saved state wins over intent extras, so a restored Scope survives recreation. If neither
		// exists, mCurrentScope stays null and null is sent as "scopeData" when adding.
		Bundle extras = (savedInstanceState == null)? getIntent().getExtras():
				savedInstanceState;
		if(extras != null)
			loadParam(extras);

		// app must be set before initLoader below, because the saver's onCreateLoader reads
		// app.locMarkCheck and passes app to LocationMarkSaver.
		app = (CruiseApp) getApplication();

		// Only _ID is mapped, to the one item view. setViewValue ignores that column and reads all
		// ten columns by position, so the projection order in onCreateLoader must match setValue's
		// parameters.
		mAdapter = new SimpleCursorAdapter(
				getApplicationContext(),
				R.layout.item_location_mark_view,
				null,
				new String[] { LocationMarkData._ID },
				new int[] { R.id.loLocationMarkItemView },
				0);
		mAdapter.setViewBinder(this);
		setListAdapter(mAdapter);

		mBtnCancel = (Button) findViewById(R.id.btnCancel);
		mBtnCancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}

		});

		LoaderManager loaderManager = getLoaderManager();
		// Both loaders start with null args. For the saver, that null is what lets onCreateLoader
		// start it on its own.
		loaderManager.initLoader(LOADER_LOCATION_MARK_CURSOR, null, this);
		loaderManager.initLoader(LOADER_LOCATION_MARK_SAVER, null, lmdataSaverCallbacks);

	}

	private void loadParam(Bundle bundle) {
		mCurrentScope = bundle.getParcelable(KEY_SCOPE);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelable(KEY_SCOPE, mCurrentScope);
	}

	@Override
	public boolean onCreateOptionsMenu(
			Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.location_mark, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(
			MenuItem item) {
		boolean ret = true;
		switch(item.getItemId()){
		case android.R.id.home:
			finish();
			break;

		case R.id.action_reload:
			// Empty args: the saver runs with no new mark.
			getLoaderManager()
				.restartLoader(LOADER_LOCATION_MARK_SAVER, new Bundle(), lmdataSaverCallbacks)
				.forceLoad();
			break;

		case R.id.action_add_location_mark:
			{
				// The current Scope goes to the map screen so that a new mark can start from it.
				Intent intent = new Intent(getApplicationContext(), MapActivity.class);
				intent.putExtra("scopeData", mCurrentScope);
				intent.putExtra("mapview_mode", MapActivity.MODE_LOCATION_MARK);
				startActivityForResult(intent, REQ_MAP_ACTIVITY);
			}
			break;

		default:
			ret = super.onOptionsItemSelected(item);
		}

		return ret;
	}

	@Override
	protected void onActivityResult(int requestCode,
			int resultCode, Intent data) {
		switch(requestCode){
		case REQ_MAP_ACTIVITY:
			if(resultCode == RESULT_OK){
				LocationMarkData lmData = new LocationMarkData();
				// A missing locMarkId reads as -1 and a missing chip id as 0. These extra names
				// are the same ones onLocationMarkItemEdit sends to MapActivity.
				lmData.mId = data.getLongExtra("locMarkId", -1);
				lmData.mChipId = data.getLongExtra("locMarkChipId", 0);
				lmData.mTitle = data.getStringExtra("scopeTitle");
				lmData.mScope = data.getParcelableExtra("scopeData");
                Bundle bundle = new Bundle();
                bundle.putParcelable("lmd", lmData);
                // restartLoader replaces the saver with one built from this bundle. Because
                // onCreateLoader only self-starts for null args, this forceLoad is what runs it.
                getLoaderManager()
                    .restartLoader(LOADER_LOCATION_MARK_SAVER, bundle, lmdataSaverCallbacks)
                    .forceLoad();

			}
			break;

		default:
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		Tracker t = app.getTracker(CruiseApp.TrackerName.APP_TRACKER);
		t.setScreenName("CRUISE Location Mark View");
		t.send(new HitBuilders.AppViewBuilder().build());
	}

	@Override
	protected void onStop() {
		super.onStop();
	}


	@Override
	public void onLocationMarkItemClick(
			View item) {
		// The fields stored by setValue go to setSWNE in the order centre latitude, centre
		// longitude, south, west, north, east.
		Scope scope = new Scope();
		ScopeHelper.setSWNE(scope,
				((LocationMarkItemView)item).mLatitude,
				((LocationMarkItemView)item).mLongitude,
				((LocationMarkItemView)item).mLatitudeSauth,
				((LocationMarkItemView)item).mLongitudeWest,
				((LocationMarkItemView)item).mLatitudeNorth,
				((LocationMarkItemView)item).mLongitudeEast);
		scope.mAddress = ((LocationMarkItemView)item).mAddress;

		Intent intent = new Intent();
		intent.putExtra(KEY_SCOPE, scope);
		// The caller receives the chosen area under KEY_SCOPE, and this screen closes.
		setResult(RESULT_OK, intent);
		finish();
	}

	@Override
	public void onLocationMarkItemEdit(
			View item) {
		Scope scope = new Scope();
		ScopeHelper.setSWNE(scope,
				((LocationMarkItemView)item).mLatitude,
				((LocationMarkItemView)item).mLongitude,
				((LocationMarkItemView)item).mLatitudeSauth,
				((LocationMarkItemView)item).mLongitudeWest,
				((LocationMarkItemView)item).mLatitudeNorth,
				((LocationMarkItemView)item).mLongitudeEast);
		scope.mAddress = ((LocationMarkItemView)item).mAddress;

		// The id, chip id and title go along with the Scope so that an OK result carries them back
		// into onActivityResult.
		Intent intent = new Intent(getApplicationContext(), MapActivity.class);
		intent.putExtra("locMarkId", ((LocationMarkItemView)item).mId);
		intent.putExtra("locMarkChipId", ((LocationMarkItemView)item).mChipId);
		intent.putExtra("scopeData", scope);
		intent.putExtra("scopeTitle", ((LocationMarkItemView)item).mTitle);
		intent.putExtra("mapview_mode", MapActivity.MODE_LOCATION_MARK);
		startActivityForResult(intent, REQ_MAP_ACTIVITY);
	}

	@Override
	public boolean setViewValue(
			View view,
			Cursor cursor,
			int columnIndex) {
		// Only _ID is mapped, so this runs once per row with the row's single item view.
		LocationMarkItemView limView = (LocationMarkItemView) view;
		limView.setLocationMarkItemListener(this);
		if (cursor.isLast()) {
			limView.isLast = true;
		}

		// Column indexes follow the projection: 0 id, 1 chip id, 2 title, 3 address, 4 latitude, 5
		// longitude, 6 north, 7 east, 8 south, 9 west. Returning true tells the adapter that the
		// binding is done and to skip its default text binding.
		return limView.setValue(getApplicationContext(),
				cursor.getLong(0),
				cursor.getLong(1),
				cursor.getString(2),
				cursor.getString(3),
				cursor.getDouble(4),
				cursor.getDouble(5),
				cursor.getDouble(6),
				cursor.getDouble(7),
				cursor.getDouble(8),
				cursor.getDouble(9)
				);
	}

	@Override
	public Loader<Cursor> onCreateLoader(
			int id,
			Bundle bndl) {
		CursorLoader loader = null;

		// Any other id returns null, because only the cursor loader uses these callbacks.
		if (id == LOADER_LOCATION_MARK_CURSOR) {
			Uri contentUri = LocationMarkData.CONTENT_URI;

			String[] projection = {
				LocationMarkData._ID,
				LocationMarkData.F_CHIP_ID,
				LocationMarkData.F_TITLE,
				LocationMarkData.F_ADDRESS,
				LocationMarkData.F_LATITUDE,
				LocationMarkData.F_LONGITUDE,
				LocationMarkData.F_LATITUDE_NORTH,
				LocationMarkData.F_LONGITUDE_EAST,
				LocationMarkData.F_LATITUDE_SOUTH,
				LocationMarkData.F_LONGITUDE_WEST
			};

			// There is no selection, so every mark is listed, sorted by last date with the newest
			// first.
			String mSelectionClause = null;

	        String mSortOrder = LocationMarkData.F_LAST_DATE+" DESC";

	        loader = new CursorLoader(
	        		this,
	        		contentUri,
	        		projection,
	        		mSelectionClause,
	        		null,
	        		mSortOrder);

		}
		return loader;
	}

	@Override
	public void onLoadFinished(
			android.content.Loader<Cursor> loader,
			Cursor cursor) {
		// Swap the new cursor in. (The framework will take care of closing the
		// old cursor once we return.)
		mAdapter.swapCursor(cursor);
	}

	@Override
	public void onLoaderReset(
			android.content.Loader<Cursor> loader) {
		// This is called when the last Cursor provided to onLoadFinished()
		// above is about to be closed. We need to make sure we are no
		// longer using it.
		mAdapter.swapCursor(null);
	}
}
