package com.minenia.cruise.android;

import android.app.ActionBar;
import android.app.Activity;
import android.app.LoaderManager;
import android.content.Context;
import android.content.Intent;
import android.content.Loader;
import android.location.Address;
import android.location.Location;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.evrofen.lib.base.Log;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.List;
import java.util.Locale;

/**
 * Map screen. No map renderer is available, so the scope is shown as text (address, centre,
 * distance and bounds) where the tiles would be.
 * Mode 0 only shows the place. Mode 1 lets the user move the scope by address search and the
 * distance bar and returns it under KEY_SCOPE_DATA. Mode 2 does the same for a location mark with
 * a title, and can delete an existing mark (the ids come back without a scope).
 */
public class MapActivity extends Activity
		implements LoaderManager.LoaderCallbacks<List<Address>>,
		LocationOverlayLayout.LocationSearchListener {
	static final String KEY_SCOPE_DATA			= "scopeData";
	static final String KEY_MAPVIEW_MODE		= "mapview_mode";
	static final String KEY_SCOPE_TITLE			= "scopeTitle";
	static final String KEY_LOC_MARK_ID			= "locMarkId";
	static final String KEY_LOC_MARK_CHIP_ID	= "locMarkChipId";

	static final int MODE_VIEW					= 0;
	static final int MODE_SELECT				= 1;
	static final int MODE_LOCATION_MARK			= 2;

	private static final int LOADER_ADDRESS_LIST = 0;

	CruiseApp app;

	private int mMode;
	private Scope mScope;
	private long mLocMarkId;
	private long mLocMarkChipId;

	private EditText mEdtSearch;
	private EditText mEdtTitle;
	private TextView mTxtScope;
	private TextView mTxtDistance;
	private SeekBar mSkbScope;
	LocationOverlayLayout mOverlay;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_map);
		ActionBar ab = getActionBar();
		ab.setHomeButtonEnabled(true);

		app = (CruiseApp) getApplication();

		// After recreation the saved state is read instead of the launching intent.
		Bundle extras = (savedInstanceState == null) ? getIntent().getExtras() :
				savedInstanceState;
		String title = null;
		if (extras != null) {
			mMode = extras.getInt(KEY_MAPVIEW_MODE, MODE_VIEW);
			mScope = extras.getParcelable(KEY_SCOPE_DATA);
			// The add path sends no ids: -1 and 0 make LocationMarkSaver insert a new row.
			mLocMarkId = extras.getLong(KEY_LOC_MARK_ID, -1);
			mLocMarkChipId = extras.getLong(KEY_LOC_MARK_CHIP_ID, 0);
			title = extras.getString(KEY_SCOPE_TITLE);
		}
		// Without a usable scope the map starts at the current (or the default) location.
		if (mScope == null || !mScope.mEnabled) {
			mScope = new Scope();
			Location loc = GPSLib.getNewInstance(getApplicationContext(), Locale.getDefault())
					.getCurrentLocation(true);
			ScopeHelper.setCenterDistance(mScope, loc.getLatitude(), loc.getLongitude(),
					app.scopeStd);
		}
		Log.d("MapActivity mode", mMode);

		mOverlay = (LocationOverlayLayout) findViewById(R.id.loMapOverlay);
		mTxtScope = (TextView) findViewById(R.id.txtMapScope);
		mTxtDistance = (TextView) findViewById(R.id.txtMapDistance);

		mEdtSearch = (EditText) findViewById(R.id.edtMapSearch);
		mEdtSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_SEARCH
						|| (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER
						&& event.getAction() == KeyEvent.ACTION_DOWN)) {
					searchAddress();
					return true;
				}
				return false;
			}
		});
		findViewById(R.id.btnMapSearch).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				searchAddress();
			}
		});

		mSkbScope = (SeekBar) findViewById(R.id.skbMapScope);
		mSkbScope.setMax(ScopeHelper.PROGRESS_MAX);
		mSkbScope.setProgress(ScopeHelper.getProgress(mScope));
		mSkbScope.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if (fromUser) {
					ScopeHelper.changeScopeByProgress(mScope, progress);
					showScope();
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});

		mEdtTitle = (EditText) findViewById(R.id.edtMapTitle);
		if (savedInstanceState == null && title != null) {
			mEdtTitle.setText(title);
		}

		Button btnOk = (Button) findViewById(R.id.btnMapOK);
		btnOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.putExtra(KEY_SCOPE_DATA, mScope);
				if (mMode == MODE_LOCATION_MARK) {
					intent.putExtra(KEY_SCOPE_TITLE, mEdtTitle.getText().toString());
					intent.putExtra(KEY_LOC_MARK_ID, mLocMarkId);
					intent.putExtra(KEY_LOC_MARK_CHIP_ID, mLocMarkChipId);
				}
				setResult(RESULT_OK, intent);
				finish();
			}
		});

		Button btnCancel = (Button) findViewById(R.id.btnMapCancel);
		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// Delete sends the ids without a scope; LocationMarkActivity hands that to the saver.
		Button btnDelete = (Button) findViewById(R.id.btnMapDelete);
		btnDelete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.putExtra(KEY_LOC_MARK_ID, mLocMarkId);
				intent.putExtra(KEY_LOC_MARK_CHIP_ID, mLocMarkChipId);
				setResult(RESULT_OK, intent);
				finish();
			}
		});

		if (mMode != MODE_LOCATION_MARK) {
			mEdtTitle.setVisibility(View.GONE);
		}
		if (mMode != MODE_LOCATION_MARK || mLocMarkId <= 0) {
			btnDelete.setVisibility(View.GONE);
		}
		if (mMode == MODE_VIEW) {
			findViewById(R.id.loMapSearch).setVisibility(View.GONE);
			findViewById(R.id.loMapDistance).setVisibility(View.GONE);
			btnOk.setVisibility(View.GONE);
			btnCancel.setText(R.string.label_map_close);
		}

		showScope();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt(KEY_MAPVIEW_MODE, mMode);
		outState.putParcelable(KEY_SCOPE_DATA, mScope);
		outState.putLong(KEY_LOC_MARK_ID, mLocMarkId);
		outState.putLong(KEY_LOC_MARK_CHIP_ID, mLocMarkChipId);
	}

	@Override
	protected void onStart() {
		super.onStart();
		Tracker t = app.getTracker(CruiseApp.TrackerName.APP_TRACKER);
		t.setScreenName("CRUISE Map View");
		t.send(new HitBuilders.AppViewBuilder().build());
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

	@Override
	public void onBackPressed() {
		// Back closes the address list first.
		if (mOverlay.isShow()) {
			mOverlay.hide();
		} else {
			super.onBackPressed();
		}
	}

	// Writes the scope where the map would be drawn, and the distance beside the bar.
	private void showScope() {
		String distance = ScopeHelper.getDistanceToString(this, mScope, 2);
		mTxtScope.setText(getString(R.string.value_map_scope,
				mScope.mAddress == null ? "" : mScope.mAddress,
				mScope.mCenterLat, mScope.mCenterLng,
				distance,
				mScope.mNorthLat, mScope.mSouthLat, mScope.mEastLng, mScope.mWestLng));
		mTxtDistance.setText(distance);
	}

	private void searchAddress() {
		String query = mEdtSearch.getText().toString().trim();
		if (TextUtils.isEmpty(query)) {
			return;
		}
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null) {
			imm.hideSoftInputFromWindow(mEdtSearch.getWindowToken(), 0);
		}
		Bundle args = new Bundle();
		args.putString(AddressListLoader.KEY_QUERY, query);
		getLoaderManager().restartLoader(LOADER_ADDRESS_LIST, args, this).forceLoad();
	}

	@Override
	public Loader<List<Address>> onCreateLoader(int id, Bundle args) {
		return new AddressListLoader(getApplicationContext(),
				args == null ? null : args.getString(AddressListLoader.KEY_QUERY));
	}

	@Override
	public void onLoadFinished(Loader<List<Address>> loader, List<Address> data) {
		if (data == null || data.isEmpty()) {
			Toast.makeText(this, R.string.msg_location_not_found, Toast.LENGTH_LONG).show();
			return;
		}
		// One hit is taken at once; several are offered as a list.
		mOverlay.showLocationSelectScreen(data, this);
	}

	@Override
	public void onLoaderReset(Loader<List<Address>> loader) {
	}

	/**
	 * Moves the centre to the picked address and keeps the radius. Null: the list was cancelled.
	 */
	@Override
	public void onSelectLocation(Address address) {
		if (address == null || !address.hasLatitude() || !address.hasLongitude()) {
			return;
		}
		ScopeHelper.setCenterDegree(mScope, address.getLatitude(), address.getLongitude(),
				mScope.mRDegree);
		mScope.mAddress = addressToString(address);
		showScope();
	}

	// Lines 1 to the last, as GPSLib and the selection list join them; line 0 when there is no
	// other.
	private static String addressToString(Address address) {
		StringBuilder sb = new StringBuilder();
		int idx = address.getMaxAddressLineIndex();
		for (int k = 1; k <= idx; k++) {
			sb.append(address.getAddressLine(k));
		}
		if (sb.length() == 0 && idx >= 0) {
			sb.append(address.getAddressLine(0));
		}
		return sb.toString();
	}
}
