package com.minenia.cruise.android;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.minenia.lib.StartActivity;
import com.evrofen.lib.base.Log;

import java.util.Locale;

/**
 * Launcher screen: the cruise page and my page under a drawer, with the location overlay on top.
 * Signs in and makes sure both books exist before the cruise list starts.
 */
public class MainActivity extends Activity {

	static final String KEY_MAIN_SCOPE = "MAIN_SCOPE";
	static final String KEY_MAIN_PAGE = "MAIN_PAGE";
	static final int PAGE_CRUISE = 1;
	static final int PAGE_MYPAGE = 2;

	// progress broadcasts of CruiseUploadService and SharedDbUpdateService
	static final String ACTION_UPLOAD_PROGRESS = "com.minenia.cruise.android.UPLOAD_PROGRESS";
	static final String ACTION_LIST_UPDATE = "com.minenia.cruise.android.LIST_UPDATE";

	private static final String KEY_PAGE = "page";
	private static final String TAG_CRUISE = "CRUISE_GALLERY";
	private static final String TAG_MYPAGE = "MY_SHARED_GALLERY";
	private static final String TAG_API_CREATE_BOOK = "CreateBook";

	// リクエストコード
	private static final int REQ_SIGN_IN = 100;
	private static final int REQ_PLAY_SERVICES = 9000;

	// drawer items, in the order of the list
	private static final int DRAWER_CRUISE = 0;
	private static final int DRAWER_MYPAGE = 1;
	private static final int DRAWER_SUTEKI = 2;
	private static final int DRAWER_SHARE = 3;
	private static final int DRAWER_SETTING = 4;

	private CruiseApp app;
	private GPSLib mGpsLib;

	DrawerLayout mDrawerLayout;
	View mDrawerMenu;
	LocationOverlayLayout mOverlay;
	// true from the first drag of the drawer until it has opened or closed
	boolean mDrawerPreOpen;

	private int mPage;
	// signed in and both books known: the cruise list may start
	private boolean mInitFin;
	private boolean mSignInRunning;
	private boolean mCreateBookRunning;
	private boolean mNewIntent;

	private final BroadcastReceiver mProgressReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Fragment fg = getFragmentManager().findFragmentById(R.id.loMainContainer);
			if (!(fg instanceof MySharedGalleryFragment) || fg.getView() == null) {
				return;
			}
			MySharedGalleryFragment mf = (MySharedGalleryFragment) fg;
			if (ACTION_UPLOAD_PROGRESS.equals(intent.getAction())) {
				mf.uploadProgress(intent.getLongExtra("tag", 0L), intent.getIntExtra("status", 0));
			} else if (ACTION_LIST_UPDATE.equals(intent.getAction())) {
				mf.listUpdate(intent.getIntExtra("cnt", 0), intent.getIntExtra("blockSize", 0),
						intent.getStringExtra("msg"));
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		app = (CruiseApp) getApplication();
		mGpsLib = GPSLib.getNewInstance(app.getApplicationContext(), Locale.getDefault());
		mGpsLib.checkGooglePlayService(this, REQ_PLAY_SERVICES);

		ActionBar actionBar = getActionBar();
		// the icon opens and closes the drawer
		actionBar.setHomeButtonEnabled(true);

		mOverlay = (LocationOverlayLayout) findViewById(R.id.loLocationOverlay);
		mDrawerLayout = (DrawerLayout) findViewById(R.id.loDrawer);
		mDrawerMenu = findViewById(R.id.lvDrawerMenu);
		ListView lvMenu = (ListView) mDrawerMenu;
		lvMenu.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1,
				getResources().getStringArray(R.array.drawer_menu)));
		lvMenu.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				mDrawerLayout.closeDrawer(mDrawerMenu);
				onDrawerItem(position);
			}
		});
		mDrawerLayout.setDrawerListener(new DrawerLayout.SimpleDrawerListener() {
			@Override
			public void onDrawerSlide(View drawerView, float slideOffset) {
				// the pages hide their action items as soon as the drawer moves
				if (!mDrawerPreOpen && slideOffset > 0) {
					mDrawerPreOpen = true;
					invalidateOptionsMenu();
				}
			}

			@Override
			public void onDrawerOpened(View drawerView) {
				mDrawerPreOpen = false;
				invalidateOptionsMenu();
			}

			@Override
			public void onDrawerClosed(View drawerView) {
				mDrawerPreOpen = false;
				invalidateOptionsMenu();
			}
		});

		mInitFin = !TextUtils.isEmpty(app.mineniaId) && app.shareBookId != 0 && app.lMarkBookId != 0;
		mSignInRunning = false;
		mCreateBookRunning = false;

		if (savedInstanceState == null) {
			Intent intent = getIntent();
			// account invalid (CruiseApp.saveToken, error -3): sign in again
			if (isSignInAgain(intent)) {
				startSignIn();
			}
			Scope scope = intent.getParcelableExtra(KEY_MAIN_SCOPE);
			mPage = 0;
			changePage(intent.getIntExtra(KEY_MAIN_PAGE, PAGE_CRUISE), scope);
		} else {
			mPage = savedInstanceState.getInt(KEY_PAGE, PAGE_CRUISE);
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		// handled in onResume, where fragments can be changed
		mNewIntent = true;
	}

	@Override
	protected void onStart() {
		super.onStart();
		mGpsLib.startLocationClient(app.continuousPos, app.wifiOnPos, false);

		IntentFilter filter = new IntentFilter();
		filter.addAction(ACTION_UPLOAD_PROGRESS);
		filter.addAction(ACTION_LIST_UPDATE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(mProgressReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(mProgressReceiver, filter);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (mNewIntent) {
			mNewIntent = false;
			Intent intent = getIntent();
			if (isSignInAgain(intent)) {
				startSignIn();
			} else if (intent.hasExtra(KEY_MAIN_SCOPE)) {
				changePage(PAGE_CRUISE, (Scope) intent.getParcelableExtra(KEY_MAIN_SCOPE));
			} else if (intent.hasExtra(KEY_MAIN_PAGE)) {
				changePage(intent.getIntExtra(KEY_MAIN_PAGE, PAGE_CRUISE), null);
			}
		}
		checkStart();
	}

	@Override
	protected void onStop() {
		unregisterReceiver(mProgressReceiver);
		mGpsLib.stopLocationClient();
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		app.rqueue.cancelAll(TAG_API_CREATE_BOOK);
		super.onDestroy();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt(KEY_PAGE, mPage);
	}

	private boolean isSignInAgain(Intent intent) {
		return (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0
				&& !intent.hasExtra(KEY_MAIN_SCOPE) && !intent.hasExtra(KEY_MAIN_PAGE);
	}

	/**
	 * Start-up chain: sign in, then the two books, then the cruise list. Each step runs once at a
	 * time; a failed book request is tried again on the next resume.
	 */
	private void checkStart() {
		if (mSignInRunning || mCreateBookRunning) {
			return;
		}
		if (TextUtils.isEmpty(app.mineniaId)) {
			startSignIn();
		} else if (app.shareBookId == 0 || app.lMarkBookId == 0) {
			createBook();
		} else if (!mInitFin) {
			mInitFin = true;
			Fragment fg = getFragmentManager().findFragmentById(R.id.loMainContainer);
			if (fg instanceof CruiseGalleryFragment) {
				((CruiseGalleryFragment) fg).cruiseListStart();
			}
		}
	}

	private void startSignIn() {
		mSignInRunning = true;
		Intent intent = new Intent(app.getApplicationContext(), StartActivity.class);
		intent.putExtra("KEY_APP_ID", CruiseConfig.APP_ID);
		intent.putExtra("KEY_MINENIA_ID", app.mineniaId);
		intent.putExtra("KEY_THEME_ID", app.themeId);
		intent.putExtra("KEY_TOKEN", app.token);
		intent.putExtra("KEY_DEV_FLAG", CruiseConfig.DEV_FLAG);
		startActivityForResult(intent, REQ_SIGN_IN);
	}

	private void createBook() {
		mCreateBookRunning = true;
		CruiseCreateBook createBook = new CruiseCreateBook(app.getApplicationContext(),
				CruiseConfig.DEV_FLAG) {
			@Override
			protected void ResultOK(String token, int shareBookId, int lmarkBookId) {
				Log.d("MainActivity book", shareBookId + " / " + lmarkBookId);
				mCreateBookRunning = false;
				app.saveBook(token, shareBookId, lmarkBookId);
				if (!isFinishing()) {
					checkStart();
				}
			}

			@Override
			protected void ResultError(String token, int errorCd, String errorMsg) {
				mCreateBookRunning = false;
				app.saveToken(token, errorCd);
				Toast.makeText(app.getApplicationContext(), errorMsg, Toast.LENGTH_LONG).show();
			}
		};
		createBook.setParam(app.mineniaId, app.mineniaId, app.themeId)
				.exec(app.rqueue, app.token, TAG_API_CREATE_BOOK);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQ_SIGN_IN) {
			mSignInRunning = false;
			if (resultCode == RESULT_OK && data != null) {
				String oldId = app.mineniaId;
				app.mineniaId = data.getStringExtra("KEY_MINENIA_ID");
				app.themeId = data.getIntExtra("KEY_THEME_ID", 0);
				app.token = data.getStringExtra("KEY_TOKEN");
				app.loginId = data.getStringExtra("KEY_LOGIN_ID");
				app.saveLogin();
				// the books belong to the account: another account looks its own up
				if (!TextUtils.equals(oldId, app.mineniaId)) {
					mInitFin = false;
					app.saveBook(null, 0, 0);
				}
			} else {
				// no account, nothing to show
				finish();
			}
			// checkStart follows in onResume
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * @param page 1 cruise page (on scope when given), 2 my page
	 */
	void changePage(int page, Scope scope) {
		FragmentManager fm = getFragmentManager();
		Fragment fg = fm.findFragmentById(R.id.loMainContainer);
		if (page == PAGE_MYPAGE) {
			if (!(fg instanceof MySharedGalleryFragment)) {
				fm.beginTransaction()
						.replace(R.id.loMainContainer, MySharedGalleryFragment.newInstance(), TAG_MYPAGE)
						.commit();
			}
			mPage = PAGE_MYPAGE;
		} else {
			if (scope != null || !(fg instanceof CruiseGalleryFragment)) {
				fm.beginTransaction()
						.replace(R.id.loMainContainer,
								CruiseGalleryFragment.newInstance(scope, mInitFin), TAG_CRUISE)
						.commit();
			}
			mPage = PAGE_CRUISE;
		}
	}

	/**
	 * Shows the wait screen (the overlay hides itself on cancel, the listener on a fix) and asks
	 * GPSLib for a new fix; cancelling the wait stops the request.
	 */
	void getBestCurrentLocation(final GPSLib.MyLocationChangeListener listener) {
		GPSLib.MyLocationChangeListener l = new GPSLib.MyLocationChangeListener() {
			@Override
			public void onMyLocationChange(Location location) {
				listener.onMyLocationChange(location);
			}

			@Override
			public void onMyLocationCancel() {
				mGpsLib.cancelNewLocation();
				listener.onMyLocationCancel();
			}
		};
		// 0 none, 1 GPS only, 2 network only, 3 both: the wait screen's status
		int status = mGpsLib.getEnableLocationService();
		if (mOverlay.showLocationWaitScreen(status, l)) {
			mGpsLib.reqNewLocation(l);
		}
	}

	private void onDrawerItem(int position) {
		Intent intent;
		switch (position) {
			case DRAWER_CRUISE:
				changePage(PAGE_CRUISE, null);
				break;
			case DRAWER_MYPAGE:
				changePage(PAGE_MYPAGE, null);
				break;
			case DRAWER_SUTEKI:
				intent = new Intent(app.getApplicationContext(), PictureViewSutekiActivity.class);
				startActivity(intent);
				break;
			case DRAWER_SHARE:
				intent = new Intent(app.getApplicationContext(), DeviceGalleryActivity.class);
				startActivity(intent);
				break;
			case DRAWER_SETTING:
				intent = new Intent(app.getApplicationContext(), SettingActivity.class);
				startActivity(intent);
				break;
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean res = true;
		switch (item.getItemId()) {
			case android.R.id.home:
				if (mDrawerLayout.isDrawerOpen(mDrawerMenu)) {
					mDrawerLayout.closeDrawer(mDrawerMenu);
				} else {
					mDrawerLayout.openDrawer(mDrawerMenu);
				}
				break;
			case R.id.action_cruise:
				changePage(PAGE_CRUISE, null);
				break;
			case R.id.action_mypage:
				changePage(PAGE_MYPAGE, null);
				break;
			case R.id.action_camera:
				startActivity(new Intent(app.getApplicationContext(), DeviceGalleryActivity.class));
				break;
			default:
				res = super.onOptionsItemSelected(item);
				break;
		}
		return res;
	}

	@Override
	public void onBackPressed() {
		if (mDrawerLayout.isDrawerOpen(mDrawerMenu)) {
			mDrawerLayout.closeDrawer(mDrawerMenu);
			return;
		}
		// the cruise page goes back to its previous scope first
		Fragment fg = getFragmentManager().findFragmentById(R.id.loMainContainer);
		if (fg instanceof CruiseGalleryFragment && ((CruiseGalleryFragment) fg).onBackPressed()) {
			return;
		}
		super.onBackPressed();
	}
}
