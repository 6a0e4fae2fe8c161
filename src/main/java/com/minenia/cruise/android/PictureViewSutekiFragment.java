/*
 * Shows one Suteki picture page. newInstance packs a row's values into the arguments Bundle.
 * onCreateView finds the views and calls viewupdate, which copies those arguments into the
 * m-fields and fills the views; the click listeners then read those fields to open the full
 * picture, the main list, the map or the share callback. Toggling Suteki calls changeSuteki, which
 * sends an ApiSuteki request; on success it restarts the LOADER_SUTEKI loader with the new id and
 * count, and onLoadFinished re-enables the button and redraws the counter and medals through
 * updateSuteki. onAttach must run first, because viewupdate and the listeners use the app and
 * mListener it sets.
 */
package com.minenia.cruise.android;

import android.app.Activity;
import android.app.Fragment;
import android.app.LoaderManager;
import android.content.Intent;
import android.content.Loader;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.minenia.lib.ApiSuteki;
import com.evrofen.lib.base.FormatUtils326;
import com.evrofen.lib.base.Log;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * 自分による Suteki 画像リスト表示フレグメント
 */
public class PictureViewSutekiFragment extends Fragment {
	/**
	 * Tag given to ApiSuteki.exec with each Suteki request.
	 */
	private static final String TAG_API_SUTEKI = "suteki";

	/** Loader ID Suteki DB更新 */
	private static final int LOADER_SUTEKI = 3;

	// 表示値
	long mSutekiDbId = -1L;
	/**
	 * These fields are overwritten on each viewupdate call. A negative mSutekiDbId (the start
	 * value, and the value for null or missing arguments) means there is no row: onCreateView then
	 * hides the picture and attaches no listeners.
	 */
	long mCruiseChipId;
	long mMarkDate;
	long mCreateDate;
	long mUpdate;
	String mComment;
	String mNetSmallPath;
	String mNetMediumPath;
	String mNetSrcPath;
	long mViewCount;
	/**
	 * Compared with the CruiseConfig medal limits in updateSuteki and in the DL_STATUS choice;
	 * replaced by the API result and again by the loader result.
	 */
	int mSutekiCount;
	/**
	 * Above zero means the toggle starts checked; it is sent with setSuteki on each toggle.
	 */
	long mSutekiMyId;
	String mAddress;
	double mLatitude;
	double mLongitude;
	/**
	 * A value of 2 hides the share button and sends DL_STATUS -1 to the full picture screen.
	 */
	int mStar;	// Cruise による Star付き

	/**
	 * Argument keys shared by newInstance and viewupdate; a key read under a different name than
	 * it was written falls back to viewupdate's default.
	 */
	static final String KEY_SUTEKI_DB_ID = "SUTEKI_DB_ID";
	static final String KEY_CRUISE_CHIP_ID = "CRUISE_CHIP_ID";
	static final String KEY_MARK_DATE = "MARK_DATE";
	static final String KEY_CREATE_DATE = "CREATE_DATE";
	static final String KEY_UPDATE = "UPDATE";
	static final String KEY_COMMENT = "COMMENT" ;
	static final String KEY_NET_SMALL_PATH = "NET_SMALL_PATH";
	static final String KEY_NET_MED_PATH = "NET_MED_PATH";
	static final String KEY_NET_SRC_PATH = "NET_SRC_PATH";
	static final String KEY_LATITUDE = "LATITUDE";
	static final String KEY_LONGITUDE = "LONGITUDE";
	static final String KEY_VIEW_CNT = "VIEW_CNT";
	static final String KEY_SUTEKI_CNT = "SUTEKI_CNT";
	static final String KEY_SUTEKI_MYID = "SUTEKI_MYID";
	static final String KEY_LASTUPDATE = "lastUpdate";
	static final String KEY_STAR = "star";
	static final String KEY_ADDRESS = "address";

	private CruiseApp app;

	private TextView txAddress;
	private TextView txDateTime;
	private TextView txComment;
	private SquareNetworkImageView picView;
	private TextView txSutekiCnt;
	private TextView txViewCnt;

	/** メダル画像ビュー */
	private ImageView imgMedalGold;
	private ImageView imgMedalSilver;
	private ImageView imgMedalBronze;
	private ImageView imgNewMark;

	private Button btnIntentShare;
	private Button btnCruise;
	private ToggleButton btnSuteki;

	/**
	 * Compared with mCreateDate in viewupdate to decide the NEW mark.
	 */
	private Long mLastUpdate;// Cruise 最終訪問時間
	/** 親アクティビティリスナ */
	private PictureViewSutekiFragmentListener mListener;

	// フレグメント表示内容のセット
	public static PictureViewSutekiFragment 
							newInstance(
							long dbId, long cruiseChipId, long markDate, 
							String netSmallPath, String netMediumPath, String netSrcPath, 
							double latitude, double longitude, String comment, 
							long viewCount, int sutekiCount, long sutekiMyId,
							long createDate, long upDate, long lastUpdate, int star, 
							String address) {
		Log.d("PVSutekiFragment newInsance", cruiseChipId);
		// Values go into the arguments rather than fields, because the system restores a recreated
		// fragment's arguments but not its fields.
		PictureViewSutekiFragment pvf = new PictureViewSutekiFragment();

		Bundle args = new Bundle();
		args.putLong(KEY_SUTEKI_DB_ID, dbId);
		args.putLong(KEY_CRUISE_CHIP_ID, cruiseChipId);
		args.putLong(KEY_MARK_DATE, markDate);
		args.putString(KEY_NET_SMALL_PATH, netSmallPath);
		args.putString(KEY_NET_MED_PATH, netMediumPath);
		args.putString(KEY_NET_SRC_PATH, netSrcPath);
		args.putDouble(KEY_LATITUDE, latitude);
		args.putDouble(KEY_LONGITUDE, longitude);
		args.putString(KEY_COMMENT, comment);
		args.putLong(KEY_VIEW_CNT, viewCount);
		args.putInt(KEY_SUTEKI_CNT, sutekiCount);
		args.putLong(KEY_SUTEKI_MYID, sutekiMyId);
		args.putLong(KEY_CREATE_DATE, createDate);
		args.putLong(KEY_UPDATE, upDate);
		args.putLong(KEY_LASTUPDATE, lastUpdate);

		args.putInt(KEY_STAR, star);
		args.putString(KEY_ADDRESS, address);
		pvf.setArguments(args);
		return pvf;
	}

	/**
	 @see android.app.Fragment#onCreateView(android.view.LayoutInflater, android.view.ViewGroup, android.os.Bundle)
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View vFg = inflater.inflate(R.layout.fragment_suteki_picture_view, container, false);
		// View参照取得
		txAddress = (TextView)vFg.findViewById(R.id.txtCruisePictureViewAdress);
		txDateTime = (TextView)vFg.findViewById(R.id.txDateTime);
		txComment = (TextView)vFg.findViewById(R.id.txComment);
		txSutekiCnt = (TextView)vFg.findViewById(R.id.txSutekiCounter);
		txViewCnt = (TextView)vFg.findViewById(R.id.txViewCounter);
		picView = (SquareNetworkImageView)vFg.findViewById(R.id.imgPreview);
		picView.setErrorImageResId(R.drawable.cruise_load_err);
		picView.setDefaultImageResId(R.drawable.cruise_loading_msg);
		imgMedalGold = (ImageView)vFg.findViewById(R.id.imgGoldM);
		imgMedalSilver = (ImageView)vFg.findViewById(R.id.imgSilverM);
		imgMedalBronze = (ImageView)vFg.findViewById(R.id.imgBronzeM);
		imgNewMark = (ImageView)vFg.findViewById(R.id.imgNewLabelM);

		btnCruise = (Button)vFg.findViewById(R.id.btnCruise);
		btnSuteki = (ToggleButton)vFg.findViewById(R.id.btnSuteki);
		btnIntentShare = (Button)vFg.findViewById(R.id.btnIntentShare);
		
		// ビューの更新
		viewupdate(getArguments());
		// viewupdate must run before this test because it sets mSutekiDbId; with no row, no button
		// gets a listener.
		if (mSutekiDbId < 0) {
			// 表示データがない場合、画像を非表示
			picView.setVisibility(View.GONE);
		} else {
			// picView クリックリスナ
			picView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// 画像タップで拡大表示
					StringBuilder sb = new StringBuilder();
					sb.append(FormatUtils326.strMatchLongDateTime(mMarkDate));
					sb.append("\n");
					sb.append(mComment);
					int dlStatus;
					// For example, with star 1 and a count below MEDAL_BRONZE_LIMIT, DL_STATUS is
					// 0; at or above that limit it is 1; star 2 gives -1 whatever the count.
					if (mStar == 2) dlStatus = -1;
					else if (mSutekiCount < CruiseConfig.MEDAL_BRONZE_LIMIT) dlStatus = 0;
					else dlStatus = 1;
					Intent intent = new Intent(app.getApplicationContext(), FullPictureActivity.class);
					intent.putExtra("CALLER", 3);
					intent.putExtra("DL_STATUS", dlStatus);
					intent.putExtra("CRUISE_ID", mSutekiDbId);
					intent.putExtra("CRUISE_CHIP_ID", mCruiseChipId);
					intent.putExtra("MED_NET_PATH", mNetMediumPath);
					intent.putExtra("MSG", sb.toString());

					startActivity(intent);
				}
			});

			btnSuteki.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// isChecked already holds the new state when onClick runs, so it is the
					// requested state; mSutekiMyId is still the id from before the change.
					changeSuteki(((ToggleButton)v).isChecked(), mSutekiMyId);
				}
			});
			
			// 一覧へ戻るボタン
			btnCruise.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// 一覧(Cruise画面へ戻る)
					Scope scp = new Scope();
					// The list scope is centred on this picture with app.scopeStd, while the map
					// button uses app.mapScaleView.
					ScopeHelper.setCenterDistance(scp, mLatitude, mLongitude, app.scopeStd);
					scp.mAddress = mAddress;
					Intent intent = new Intent(app.getApplicationContext(), MainActivity.class);
					intent.putExtra("MAIN_SCOPE", scp);
					startActivity(intent);
				}
			});
			
			// 地図で見るボタン
			Button btnMap = (Button)vFg.findViewById(R.id.btnMap);
			btnMap.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// 地図アクティビティ
					Scope scp = new Scope();
					ScopeHelper.setCenterDistance(scp, mLatitude, mLongitude, app.mapScaleView);
					scp.mAddress = mAddress;
					Intent intent = new Intent(app.getApplicationContext(), MapActivity.class);
					intent.putExtra("scopeData", scp);
					intent.putExtra("mapview_mode", MapActivity.MODE_VIEW); // 1点標示モード
					startActivity(intent);
				}
			});
			
			// 共有ボタン
			btnIntentShare.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// With no listener the tap does nothing.
					if (mListener != null) {
						StringBuilder sb = new StringBuilder();
						sb.append(FormatUtils326.strMatchLongDateTime(mMarkDate));
						sb.append("\n").append(mAddress).append("\n");
						sb.append("by CRUISE ").append(getString(R.string.start_catch)).append("\n");
						String description = sb.toString();
						// The builder is reused for the link; for example, chip id 42 gives
						// GOOGLE_PLAY_URL followed by &cruise=42.
						sb.setLength(0);
						sb.append(CruiseConfig.GOOGLE_PLAY_URL).append("&cruise=").append(mCruiseChipId);
						String link = sb.toString();
						mListener.onShareClick(mNetMediumPath, mNetMediumPath, mComment, description, link);
					}
				}
			});
		}
		return vFg;
	}
	


	/**
	 * Copies args into the fields, using -1 for the db id and zero, empty or null for the rest
	 * when a key is absent, or resets them all when args is null. It then redraws the picture,
	 * texts, share button, NEW mark, toggle and medals, so it may only run after onCreateView has
	 * found the views.
	 */
	public void viewupdate(Bundle args) {
		if (args != null) {
			mSutekiDbId = args.getLong(KEY_SUTEKI_DB_ID, -1L);
			mCruiseChipId = args.getLong(KEY_CRUISE_CHIP_ID, 0);
			mMarkDate = args.getLong(KEY_MARK_DATE, 0);
			mCreateDate = args.getLong(KEY_CREATE_DATE, 0);
			mUpdate = args.getLong(KEY_UPDATE, 0);
			mComment = args.getString(KEY_COMMENT, "");
			mNetSmallPath = args.getString(KEY_NET_SMALL_PATH, null);
			mNetMediumPath = args.getString(KEY_NET_MED_PATH, null);
			mNetSrcPath = args.getString(KEY_NET_SRC_PATH, null);
			mViewCount = args.getLong(KEY_VIEW_CNT, 0);
			mSutekiCount = args.getInt(KEY_SUTEKI_CNT, 0);
			mSutekiMyId = args.getLong(KEY_SUTEKI_MYID, 0);
			mLatitude = args.getDouble(KEY_LATITUDE, 0);
			mLongitude = args.getDouble(KEY_LONGITUDE, 0);
			mLastUpdate = args.getLong(KEY_LASTUPDATE, 0);
			mStar = args.getInt(KEY_STAR, 0);
			// An empty address leaves mAddress as it was, and the address view below is then left
			// untouched.
			String adr = args.getString(KEY_ADDRESS, "");
			if (!TextUtils.isEmpty(adr)) {
				mAddress = adr;
			}
			Log.d("PVSutekiFragment viewupdate args", mCruiseChipId);
		} else {
			mSutekiDbId = -1L;
			mCruiseChipId = 0;
			mMarkDate = 0;
			mCreateDate = 0;
			mUpdate = 0;
			mComment = "";
			mNetSmallPath = null;
			mNetMediumPath = null;
			mNetSrcPath = null;
			mViewCount = 0;
			mSutekiCount = 0;
			mSutekiMyId = 0;
			mLatitude = 0d;
			mLongitude = 0d;
			mLastUpdate = 0l;
			mStar = 0;
			mAddress = "";
			Log.d("PVSutekiFragment viewupdate args=null", mCruiseChipId);
		}
		
		// 画像ビュー
		if (TextUtils.isEmpty(mNetMediumPath) ) {
			picView.setVisibility(View.GONE);
		} else {
			picView.setImageUrl(mNetMediumPath, app.volleyImageLoader);
			picView.setVisibility(View.VISIBLE);
		}
		
		if (!TextUtils.isEmpty(mAddress)) {
			txAddress.setText(mAddress);
		}
		if (mStar == 2) {
			// Cruiseにより保存されている場合、共有ボタンを表示しない
			btnIntentShare.setVisibility(View.GONE);
		} else {
			btnIntentShare.setVisibility(View.VISIBLE);
		}
		txDateTime.setText(FormatUtils326.strMatchLongDateTime(mMarkDate));
		txComment.setText(mComment);
		txViewCnt.setText(String.valueOf(mViewCount));
		// For example, created at 1000 with last visit 900 shows NEW; equal times hide it.
		if (mCreateDate > mLastUpdate) {
			imgNewMark.setVisibility(View.VISIBLE);
		} else {
			imgNewMark.setVisibility(View.GONE);
		}

		// setChecked does not fire the click listener, so this sends no request.
		btnSuteki.setChecked(mSutekiMyId > 0);
		updateSuteki(mSutekiCount);

	}
	
	/**
	 * An empty addr shows the coordinates instead, through R.string.value_lat_lng, and keeps
	 * mAddress. BigDecimal takes the double's exact binary value and rounds HALF_UP to four
	 * places; for example, 35.68123 and 139.76712 show as 35.6812 and 139.7671, and toPlainString
	 * keeps them out of exponent form.
	 */
	public void updateAddress(String addr) {
		if (!TextUtils.isEmpty(addr)) {
			txAddress.setText(addr);
			mAddress = addr;
		} else {
			BigDecimal bLat = new BigDecimal(mLatitude);
			BigDecimal bLng = new BigDecimal(mLongitude);
			String sLat = bLat.setScale(4, RoundingMode.HALF_UP).toPlainString();
			String sLng = bLng.setScale(4, RoundingMode.HALF_UP).toPlainString();
			txAddress.setText(getString(R.string.value_lat_lng, sLat, sLng));
		}
	}
	
	/**
	 * Writes the count and sets all three medal images in every branch, so at most one is visible
	 * and none is left over from an earlier count. The tests run from bronze upward: with rising
	 * limits, a count below MEDAL_BRONZE_LIMIT shows no medal and a count at or above
	 * MEDAL_GOLD_LIMIT shows only gold.
	 */
	private void updateSuteki(int cnt) {
		txSutekiCnt.setText(String.valueOf(cnt));
		if (cnt < CruiseConfig.MEDAL_BRONZE_LIMIT) {
			imgMedalGold.setVisibility(View.GONE);
			imgMedalSilver.setVisibility(View.GONE);
			imgMedalBronze.setVisibility(View.GONE);
		} else if (cnt < CruiseConfig.MEDAL_SILVER_LIMIT) {
			imgMedalGold.setVisibility(View.GONE);
			imgMedalSilver.setVisibility(View.GONE);
			imgMedalBronze.setVisibility(View.VISIBLE);
		} else if (cnt < CruiseConfig.MEDAL_GOLD_LIMIT) {
			imgMedalGold.setVisibility(View.GONE);
			imgMedalSilver.setVisibility(View.VISIBLE);
			imgMedalBronze.setVisibility(View.GONE);
		} else {
			imgMedalGold.setVisibility(View.VISIBLE);
			imgMedalSilver.setVisibility(View.GONE);
			imgMedalBronze.setVisibility(View.GONE);
		}
	}

	/**
	 * @see android.app.Fragment#onAttach(android.app.Activity)
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		Log.d("PictureViewSutekiFragment", "onAttach");
		app = (CruiseApp)activity.getApplication();
		// The host activity must implement PictureViewSutekiFragmentListener, or this cast throws
		// ClassCastException.
		mListener = (PictureViewSutekiFragmentListener) activity;
	}
	
	/**
	 @see android.app.Fragment#onActivityCreated(android.os.Bundle)
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		LoaderManager lm = getLoaderManager();
		// Starts with null args; changeSuteki later restarts the same loader id with the result
		// bundle.
		lm.initLoader(LOADER_SUTEKI, null, sutekiLoaderCallback);
	}

	/**
	@see Fragment#onStart()
	*/
	@Override
	public void onStart() {
		super.onStart();
		// [ANALYTICS:SCR] 画面表示
		Tracker t = app.getTracker(CruiseApp.TrackerName.APP_TRACKER);
		t.setScreenName("CRUISE My Suteki Picture View");
		t.send(new HitBuilders.AppViewBuilder().build());
	}

	/**
	@see android.app.Fragment#onResume()
	 */
	@Override
	public void onResume() {
		super.onResume();
		Log.d("PictureViewSutekiFragment", "onResume");
	}
	
	/**
	 * DB更新のローダ
	 */
	private final LoaderManager.LoaderCallbacks<Bundle> sutekiLoaderCallback = new LoaderManager.LoaderCallbacks<Bundle>() {

		@Override
		public Loader<Bundle> onCreateLoader(int id, Bundle args) {
			// args is null when the loader comes from initLoader, and holds the chip, Suteki id
			// and count bundle when it comes from restartLoader.
			return new SutekiDbSaver(getActivity(), args);
		}

		@Override
		public void onLoadFinished(Loader<Bundle> loader, Bundle data) {
			// Undoes the disabled state and animation background set by changeSuteki.
			btnSuteki.setBackgroundResource(R.drawable.btn_suteki_blue_selector);
			btnSuteki.setEnabled(true);
			// The saved id and count come from the result, which a page made anew after a rotation
			// gets again while its arguments still hold those from before the change. A null
			// result still re-enables the button but leaves the counter and medals as they were.
			if (data != null) {
				mSutekiMyId = data.getLong(SutekiDbSaver.KEY_SUTEKI_ID);
				mSutekiCount = data.getInt(SutekiDbSaver.KEY_SUTEKI_CNT);
				txSutekiCnt.setTextColor(Color.parseColor("#ff000000"));
				updateSuteki(mSutekiCount);
			}
		}

		@Override
		public void onLoaderReset(Loader<Bundle> loader) {
			// btnSuteki is null until onCreateView has run, hence the check.
			if (btnSuteki != null) {
				btnSuteki.setBackgroundResource(R.drawable.btn_suteki_blue_selector);
				btnSuteki.setEnabled(true);
			}
		}
	};
	
	
	/**
	 * Suteki アクション
	 * @param suteki
	 * @param sutekiId
	 */
	private void changeSuteki(Boolean suteki, long sutekiId) {
		// The button stays disabled under the animation until onLoadFinished or ResultError
		// restores it, so a second tap cannot send an overlapping request.
		btnSuteki.setEnabled(false);
		btnSuteki.setBackgroundResource(R.drawable.suteki_anim);
		// ApiRequest作成
		ApiSuteki apiSuteki = new ApiSuteki(app.getApplicationContext(), CruiseConfig.DEV_FLAG) {

			@Override
			protected void ResultOK(String token, long sutekiId, int sutekiSum, int maleSum, int femaleSum) {
				// システム状態の保存
				mSutekiMyId = sutekiId;
				// The fields change at once, but the counter and medals are redrawn only when the
				// loader finishes.
				mSutekiCount = sutekiSum;
				
				// Sutekiを更新する
				Bundle bundle = new Bundle();
				bundle.putLong("chipId", mCruiseChipId);
				bundle.putLong("sutekiId", sutekiId);
				bundle.putInt("sutekiCnt", sutekiSum);
				try {
					// forceLoad makes the restarted loader run now. If the loader manager cannot
					// be reached, the exception is only printed and nothing here re-enables the
					// button.
					PictureViewSutekiFragment.this.getLoaderManager().restartLoader(LOADER_SUTEKI, bundle, sutekiLoaderCallback).forceLoad();
				} catch (IllegalStateException e) {
					e.printStackTrace();
				}
			}

			@Override
			protected void ResultError(String token, int errCd, String errMsg) {
				// Both error outcomes restore the normal background, store the returned token with
				// the error code and re-enable the button.
				btnSuteki.setBackgroundResource(R.drawable.btn_suteki_blue_selector);
				// システム状態の保存
				app.saveToken(token, errCd);
				btnSuteki.setEnabled(true);
				// 設定済み・解除済みのエラーはボタン状態を合わせるのみ
				if ((suteki && errCd == -703) 
					|| (!suteki && errCd == -701)){
					// Error -703 on a set, or -701 on a clear, keeps the toggle at the requested
					// state and shows no message.
					btnSuteki.setChecked(suteki);
				} else {
					// The change failed: the toggle goes back to the state the server still holds.
					btnSuteki.setChecked(!suteki);
					Toast.makeText(app.getApplicationContext(), errMsg, Toast.LENGTH_LONG).show();
				}

			}
		};
		// The request uses app.token and app.rqueue; the outcome arrives through the ResultOK and
		// ResultError overrides above.
		apiSuteki.setParam(app.mineniaId, app.themeId, 
				CruiseConfig.CRUISE_MINENIA_ID, CruiseConfig.CRUISE_BOOK_ID, mCruiseChipId)
			.setSuteki(suteki, sutekiId)
			.exec(app.rqueue, app.token, TAG_API_SUTEKI);
	}
	
	/**
	 * onShareClick receives the medium path for both image arguments, the comment, the date and
	 * address description, and the store link.
	 */
	public interface PictureViewSutekiFragmentListener {
		public void onShareClick(String imagePath, String mediumPath, String comment, 
				String description, String link);
	}
	
}
