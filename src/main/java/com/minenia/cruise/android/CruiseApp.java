/*
 * Application object that sets up process-wide services and holds user state for the rest of the
 * package. onCreate assigns sp before calling load(), which copies each stored preference into
 * package-private fields read elsewhere, and the save methods write chosen fields back with a
 * synchronous commit. It also starts a Volley request queue with its image loader, configures the
 * Universal Image Loader singleton, prepares the picture folders and records screen size and
 * density. Analytics trackers are built lazily and cached per TrackerName.
 */
package com.minenia.cruise.android;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.Display;
import android.view.ViewConfiguration;
import android.view.WindowManager;

import com.android.volley.Network;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.ImageLoader;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.nostra13.universalimageloader.cache.memory.impl.LruMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.evrofen.lib.base.FormatUtils326;
import com.evrofen.lib.base.Log;
import com.evrofen.lib.base.MediaUtils326;

import java.io.File;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.List;

public class CruiseApp extends Application {

	/**
	 * Key for mTrackers: getTracker builds APP_TRACKER from PROPERTY_ID, GLOBAL_TRACKER from an
	 * XML resource, and any other value from the ecommerce XML.
	 */
	public enum TrackerName {
		APP_TRACKER, // Tracker used only in this app.
		GLOBAL_TRACKER, // Tracker used by all the apps from a company. eg:
						// roll-up tracking.
		ECOMMERCE_TRACKER, // Tracker used by all ecommerce transactions from a
							// company.
	}

	HashMap<TrackerName, Tracker> mTrackers = new HashMap<TrackerName, Tracker>();

	/**
	 * Lazily creates at most one Tracker per name: the first call for APP_TRACKER builds and
	 * caches it, and later calls return that same instance. It is synchronized so two threads
	 * cannot both miss the cache and build duplicates.
	 */
	public synchronized Tracker getTracker(TrackerName trackerId) {
		if (!mTrackers.containsKey(trackerId)) {
			GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
			Tracker t = null;
			// trackerId can be application tracker, global tracker, or ecommerce tracker.
			if (trackerId == TrackerName.APP_TRACKER) {
				// Application tracker: choose the settings that are --particular-- to this particular app.
				t = analytics.newTracker(PROPERTY_ID);
			} else if (trackerId == TrackerName.GLOBAL_TRACKER) {
				// Global tracker: choose the settings that are --shared-- across all apps at your company.
				t = analytics.newTracker(R.xml.global_tracker);
			} else {
				// Ecommerce tracker: choose the settings that are shared
				// across all ecommerce transactions at your company.
				t = analytics.newTracker(R.xml.ecommerce_tracker);
			}
			mTrackers.put(trackerId, t);
		}
		return mTrackers.get(trackerId);
	}	
	
	
	// アプリケーション定数
	final static String CRUISE_DIR = "CRUISE";

	// GA
	private static final String PROPERTY_ID = "UA-00000000-0";
	public static int GENERAL_TRACKER = 0;
	
	// ユーザ情報
	String mineniaId;
	int themeId;
	String token;
	String loginId;
	boolean loginIniFlag;
	long lastUpdate;
	int shareBookId;
	int lMarkBookId;
	boolean wifiOnPos;
	boolean continuousPos;
	boolean saveScope;
	/**
	 * SharedPreferences has no double type, so these three are stored as strings and parsed in
	 * load(). saveScope writes them with String.valueOf, so the round trip gives back the same
	 * value.
	 */
	double saveLat;
	double saveLng;
	double saveDegree;
	/**
	 * Distances and map scales are also kept as strings in preferences. When a key is unset they
	 * fall back to the CruiseConfig defaults, e.g. scopeStd becomes 10000.0.
	 */
	float scopeIni;
	float scopeStd;
	float scopeLongTap;
	float mapScaleView;
	float mapScaleShare;
	int myPageCurrent;
	boolean locMarkCheck;

	private static final String PF_MINENIA_ID = "linver_id";
	private static final String PF_THEME_ID = "theme_id";
	private static final String PF_TOKEN = "token";
	private static final String PF_LOGIN_ID = "login_id";
	private static final String PF_LOGIN_INI = "login_ini";
	private static final String PF_CRUISE_LAST_UPDATE = "last_update";
	private static final String PF_SHARE_BOOK_ID = "share_book_id";
	private static final String PF_LMARK_BOOK_ID = "lmark_book_id";
	private static final String PF_WIFI_POS = "setting_wifi_pos";
	private static final String PF_CONTINUOUS_POS = "setting_continuous_pos";
	private static final String PF_SAVE_SCOPE = "setting_save_scope";
	private static final String PF_LAST_LATITUDE = "last_latitude";
	private static final String PF_LAST_LONGITUDE = "last_longitude";
	private static final String PF_LAST_DEGREE = "last_degree";
	private static final String PF_SCOPE_INI = "scope_ini";
	private static final String PF_SCOPE_STD = "scope_std";
	private static final String PF_SCOPE_LONGTAP = "scope_longtap";
	private static final String PF_MAP_SCALE_VIEW = "map_view";
	private static final String PF_MAP_SCALE_SHARE = "map_share";
	private static final String PF_LOCATION_MARK_CHECK = "locMarkCheck";
	private static final String PF_MYPAGE_CURRENT = "my_page_current";

	/**
	 * Set at the start of onCreate; load() and every save method dereference it, so none of them
	 * may run before onCreate.
	 */
	SharedPreferences sp;
	Point displaySize;
	float density;

	// NET
	RequestQueue rqueue;
	ImageLoader volleyImageLoader;

	// PUBLIC DIR
	File appPictDir;
	File pubPictDir;

	@Override
	public void onCreate() {
		super.onCreate();

		// メニューキーの有無に関わらずオーバーフローメニューを表示させる
		try {
			ViewConfiguration config = ViewConfiguration.get(this);
			Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
			if (menuKeyField != null) {
				// The field is private, so access must be opened before setBoolean; any reflection
				// failure falls into the catch and startup carries on.
				menuKeyField.setAccessible(true);
				menuKeyField.setBoolean(config, false);
			}
		} catch (Exception ex) {
			// Ignore
			ex.printStackTrace();
		}

		// ユーザ情報の取得
		sp = PreferenceManager.getDefaultSharedPreferences(this);
		load();

		// NET関連処理
		DiskBasedCache cache = new DiskBasedCache(getCacheDir(), 1024 * 1024 * 64);
		Network network = new BasicNetwork(new HurlStack());
		// Five network dispatcher threads; start() launches the dispatchers, and requests added
		// before it would wait unprocessed.
		rqueue = new RequestQueue(cache, network, 5);
		rqueue.start();
		volleyImageLoader = new ImageLoader(rqueue, new LruImageCache());

		// PUBLIC_DIRの定義(アプリ終了後も保存するファイル用フォルダ)
		appPictDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
		// mkdirs returns true only when it actually created the folder, so createNomedia runs when
		// the folder is first made and not on later launches.
		if (appPictDir.mkdirs()) {
			MediaUtils326.createNomedia(appPictDir);
		}
		// Shared Pictures folder plus a CRUISE subfolder; the mkdirs result is ignored because a
		// folder that already exists is fine.
		pubPictDir = new File(Environment.getExternalStoragePublicDirectory(
				Environment.DIRECTORY_PICTURES).getPath() + File.separator + CRUISE_DIR);
		pubPictDir.mkdirs();

		// ImageLoaderの設定
		DisplayImageOptions getOpt = new DisplayImageOptions.Builder()
				.considerExifParams(false)
				.cacheInMemory(true)
				.imageScaleType(ImageScaleType.EXACTLY)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.build();
		// RGB_565 takes 2 bytes per pixel, so a 720 x 720 bitmap needs 1,036,800 bytes and about
		// two fit in the 2,097,152-byte memory cache; denyCacheImageMultipleSizesInMemory keeps
		// one size per image there.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext())
				.threadPoolSize(5)
				.denyCacheImageMultipleSizesInMemory()
				.memoryCache(new LruMemoryCache(2 * 1024 * 1024))
				// 2Mbytes
				.defaultDisplayImageOptions(getOpt)
				.build();
		// The shared instance must be initialised before any display call elsewhere, and
		// Application.onCreate runs before the app's other components are created.
		com.nostra13.universalimageloader.core.ImageLoader.getInstance().init(config);

		// 画面サイズとDPIの取得
		density = this.getResources().getDisplayMetrics().density;
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display disp = wm.getDefaultDisplay();
		displaySize = new Point();
		// getSize fills displaySize in pixels; density is the dp-to-px factor, e.g. 2.0 turns 100
		// dp into 200 px.
		disp.getSize(displaySize);
	}

	/**
	 * Defaults apply for keys never written: ids and token are null, ints are 0, Wi-Fi positioning
	 * is on, latitude and longitude are 0, and degree is 180.
	 */
	public void load() {
		// ユーザ束縛情報の取得
		mineniaId = sp.getString(PF_MINENIA_ID, null);
		themeId = sp.getInt(PF_THEME_ID, 0);
		token = sp.getString(PF_TOKEN, null);
		loginId = sp.getString(PF_LOGIN_ID, null);
		loginIniFlag = sp.getBoolean(PF_LOGIN_INI, false);
		lastUpdate = sp.getLong(PF_CRUISE_LAST_UPDATE, 0);
		shareBookId = sp.getInt(PF_SHARE_BOOK_ID, 0);
		lMarkBookId = sp.getInt(PF_LMARK_BOOK_ID, 0);
		// 設定項目
		wifiOnPos = sp.getBoolean(PF_WIFI_POS, true);
		continuousPos = sp.getBoolean(PF_CONTINUOUS_POS, false);
		saveScope = sp.getBoolean(PF_SAVE_SCOPE, false);
		saveLat = Double.parseDouble(sp.getString(PF_LAST_LATITUDE, "0"));
		saveLng = Double.parseDouble(sp.getString(PF_LAST_LONGITUDE, "0"));
		saveDegree = Double.parseDouble(sp.getString(PF_LAST_DEGREE, "180"));
		scopeIni = Float.parseFloat(sp.getString(PF_SCOPE_INI,
				String.valueOf(CruiseConfig.SCOPE_DISTANCE_INI)));
		scopeStd = Float.parseFloat(sp.getString(PF_SCOPE_STD,
				String.valueOf(CruiseConfig.SCOPE_DISTANCE_STD)));
		scopeLongTap = Float.parseFloat(sp.getString(PF_SCOPE_LONGTAP,
				String.valueOf(CruiseConfig.SCOPE_DISTANCE_LONGTAP)));
		mapScaleView = Float.parseFloat(sp.getString(PF_MAP_SCALE_VIEW,
				String.valueOf(CruiseConfig.SCOPE_DISTANCE_VIEW)));
		mapScaleShare = Float.parseFloat(sp.getString(PF_MAP_SCALE_SHARE,
				String.valueOf(CruiseConfig.SCOPE_DISTANCE_SHARE)));
		locMarkCheck = sp.getBoolean(PF_LOCATION_MARK_CHECK, false);
		myPageCurrent = sp.getInt(PF_MYPAGE_CURRENT, 0);
	}

	/**
	 * Passing update 0 saves only the token and leaves lastUpdate untouched.
	 */
	public void saveToken(String token, int errCd) {
		saveToken(token, errCd, 0);
	}

	/**
	 * Error code -3 restarts MainActivity and stores nothing, and a null or empty token also
	 * stores nothing. Example: token "abc" with update 1500 sets both token and lastUpdate, while
	 * update 0 sets only the token.
	 */
	public void saveToken(String token, int errCd, long update) {
		// アクセストークンだけ保存
		// エラー時の挙動
		if (errCd == -3) {
			// アカウントINVALID
			// 再度ログインして下さい
			Intent intent = new Intent(getApplicationContext(), MainActivity.class);
			// NEW_TASK is required when starting an activity from the Application context;
			// CLEAR_TOP finishes any activities above an existing MainActivity in the task.
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
		} else if (!TextUtils.isEmpty(token)) {
			// 保存処理
			SharedPreferences.Editor ep = sp.edit();
			this.token = token;
			ep.putString(PF_TOKEN, this.token);
			if (update > 0) {
				lastUpdate = update;
				ep.putLong(PF_CRUISE_LAST_UPDATE, lastUpdate);
				Log.d("CruiseApp Save", FormatUtils326.strMatchLongDateTime(lastUpdate));
			}
			ep.commit();
		}
	}

	/**
	 * Callers set mineniaId, themeId, loginId, loginIniFlag and possibly token first. An empty
	 * token is skipped so it never wipes a stored one, while putString with null for an id removes
	 * that key.
	 */
	public void saveLogin() {
		SharedPreferences.Editor ep = sp.edit();
		ep.putString(PF_MINENIA_ID, mineniaId);
		ep.putInt(PF_THEME_ID, themeId);
		if (!TextUtils.isEmpty(token)) {
			ep.putString(PF_TOKEN, token);
		}
		ep.putString(PF_LOGIN_ID, loginId);
		ep.putBoolean(PF_LOGIN_INI, loginIniFlag);
		ep.commit();
	}

	/**
	 * Book ids are always overwritten; an empty token argument keeps the current token, which is
	 * then written back.
	 */
	public void saveBook(String token, int shareBook, int lMarkBook) {
		shareBookId = shareBook;
		lMarkBookId = lMarkBook;
		if (!TextUtils.isEmpty(token)) {
			this.token = token;
		}
		SharedPreferences.Editor ep = sp.edit();
		ep.putString(PF_TOKEN, this.token);
		ep.putInt(PF_SHARE_BOOK_ID, shareBookId);
		ep.putInt(PF_LMARK_BOOK_ID, lMarkBookId);
		ep.commit();
	}

	public void saveScope(double lat, double lng, double degree) {
		saveLat = lat;
		saveLng = lng;
		saveDegree = degree;
		SharedPreferences.Editor ep = sp.edit();
		ep.putString(PF_LAST_LATITUDE, String.valueOf(lat));
		ep.putString(PF_LAST_LONGITUDE, String.valueOf(lng));
		ep.putString(PF_LAST_DEGREE, String.valueOf(degree));
		ep.commit();
	}

	public void saveLocMark() {
		SharedPreferences.Editor ep = sp.edit();
		ep.putBoolean(PF_LOCATION_MARK_CHECK, locMarkCheck);
		ep.commit();
	}

	/**
	 * Writes only the preference; the myPageCurrent field keeps its value until load() runs again.
	 */
	public void saveMyPage(int page) {
		SharedPreferences.Editor ep = sp.edit();
		ep.putInt(PF_MYPAGE_CURRENT, page);
		ep.commit();
	}

	/**
	 * Compares fully qualified class names, as Class.getName() returns them, against every running
	 * service the system reports, and returns false when none match.
	 */
	boolean isServiceRunning(String serviceClassName) {
		final ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
		final List<ActivityManager.RunningServiceInfo> services = activityManager.getRunningServices(Integer.MAX_VALUE);

		for (ActivityManager.RunningServiceInfo runningServiceInfo : services) {
			if (serviceClassName.equals(runningServiceInfo.service.getClassName())) {
				return true;
			}
		}
		return false;
	}

}
