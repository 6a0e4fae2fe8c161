/*
 * Shows one cruise picture record as a pager page. newInstance packs the record into the
 * fragment's arguments, and onCreateView finds the views and passes those arguments to viewupdate,
 * which copies them into the m fields and fills the texts, picture, medals and toggle. Click
 * handlers built in onCreateView read the m fields at click time; they open the full picture, main
 * or map screen, or hand share data to the host activity. The suteki toggle calls changeSuteki,
 * whose success restarts the suteki loader, and onLoadFinished then takes the saved id and count
 * and redraws the counter and medal. onAttach must set app and mListener before any view code
 * runs.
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

public class PictureViewCruiseFragment extends Fragment {
	/**
	 * Keys written by newInstance and read back by viewupdate; a key spelled differently on one
	 * side quietly yields that side's default value.
	 */
	static final String KEY_CRUISE_ID = "CRUISE_ID";
	static final String KEY_CRUISE_CHIP_ID = "CRUISE_CHIP_ID";
	static final String KEY_MARK_DATE = "MARK_DATE";
	static final String KEY_NET_SMALL_PATH = "NET_SMALL_PATH";
	static final String KEY_NET_MED_PATH = "NET_MED_PATH";
	static final String KEY_NET_SRC_PATH = "NET_SRC_PATH";
	static final String KEY_LATITUDE = "LATITUDE";
	static final String KEY_LONGITUDE = "LONGITUDE";
	static final String KEY_COMMENT = "COMMENT";
	static final String KEY_VIEW_CNT = "VIEW_CNT";
	static final String KEY_SUTEKI_CNT = "SUTEKI_CNT";
	static final String KEY_SUTEKI_MYID = "SUTEKI_MYID";
	static final String KEY_CREATE_DATE = "CREATE_DATE";
	static final String KEY_UPDATE = "UPDATE";
	static final String KEY_LASTUPDATE = "lastUpdate";
	static final String KEY_STAR = "STAR";
	static final String KEY_ADRESS = "ADDRESS";
	static final String KEY_SHAREUSER_ID = "SHAREUSER_ID";
	static final String KEY_POSITION = "POSITION";

	/**
	 * Base id of the suteki loader; the id used is this plus mPosition, so page 5 uses 30005 in
	 * both initLoader and restartLoader.
	 */
	private static final int LOADER_SUTEKI = 30000;
	private final static String TAG_API_SUTEKI = "suteki";

	private CruiseApp app;
	private ImageView imgMedalGold;
	private ImageView imgMedalSilver;
	private ImageView imgMedalBronze;
	private ImageView imgNewMark;
	private PictureViewCruiseFragmentListener mListener;
	private TextView txAddress;
	private TextView txSutekiCnt;
	private TextView txDateTime;
	private TextView txComment;
	private TextView txViewCnt;
	private SquareNetworkImageView picView;
	private Button btnCruise;
	private ToggleButton btnSuteki;
	private Button btnIntentShare;
	/**
	 * Boxed, but viewupdate sets it on both branches, so the comparison with mCreateDate that
	 * unboxes it never sees null once viewupdate has run.
	 */
	private Long mLastUpdate;

	/**
	 * -1 marks no record: onCreateView then hides the picture and attaches no click listeners, and
	 * viewupdate resets to it when arguments are missing.
	 */
	long mCruiseId = -1;
	long mCruiseChipId;
	long mMarkDate;
	long mCreateDate;
	String mNetSmallPath;
	String mNetMediumPath;
	String mNetSrcPath;
	double mLatitude;
	double mLongitude;
	String mComment;
	long mViewCount;
	int mSutekiCount;
	long mSutekiMyId;
	long mUpdate;
	int mStar;
	String mAddress;
	String mShareUserId;
	int mPosition; // page position in the adapter, also offsets the loader id

	/**
	 * Only builds the argument Bundle; nothing is shown until onCreateView. The framework keeps
	 * arguments across recreation, so a page rebuilt after rotation shows these same values.
	 */
	public static PictureViewCruiseFragment newInstance(long cruiseId,
			long cruiseChipId, long markDate, String netSmallPath,
			String netMediumPath, String netSrcPath, double latitude,
			double longitude, String comment, long viewCnt, int sutekiCnt,
			long sutekiId, long createDate, long upDate, long lastUpdate, int star,
			String address, String shareUserId, int position) {
		Log.d("PVCruiseFragment newInsance", cruiseChipId);

		Bundle args = new Bundle();
		args.putLong(KEY_CRUISE_ID, cruiseId);
		args.putLong(KEY_CRUISE_CHIP_ID, cruiseChipId);
		args.putLong(KEY_MARK_DATE, markDate);
		args.putString(KEY_NET_SMALL_PATH, netSmallPath);
		args.putString(KEY_NET_MED_PATH, netMediumPath);
		args.putString(KEY_NET_SRC_PATH, netSrcPath);
		args.putDouble(KEY_LATITUDE, latitude);
		args.putDouble(KEY_LONGITUDE, longitude);
		args.putString(KEY_COMMENT, comment);
		args.putLong(KEY_VIEW_CNT, viewCnt);
		args.putInt(KEY_SUTEKI_CNT, sutekiCnt);
		args.putLong(KEY_SUTEKI_MYID, sutekiId);
		args.putLong(KEY_CREATE_DATE, createDate);
		args.putLong(KEY_UPDATE, upDate);
		args.putLong(KEY_LASTUPDATE, lastUpdate);
		args.putInt(KEY_STAR, star);
		args.putString(KEY_ADRESS, address);
		args.putString(KEY_SHAREUSER_ID, shareUserId);
		args.putInt(KEY_POSITION, position);

		PictureViewCruiseFragment pvf = new PictureViewCruiseFragment();
		pvf.setArguments(args);

		return pvf;
	}

	/**
	 * Every view must be found before viewupdate is called, since it writes to picView,
	 * btnIntentShare, the text views and the medals and would throw on a null field.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View vFg = inflater.inflate(R.layout.fragment_cruise_picture_view, container,
				false);
		txAddress = (TextView) vFg.findViewById(R.id.txtCruisePictureViewAdress);
		txDateTime = (TextView) vFg.findViewById(R.id.txDateTime);
		txComment = (TextView) vFg.findViewById(R.id.txComment);
		txSutekiCnt = (TextView) vFg.findViewById(R.id.txSutekiCounter);
		txViewCnt = (TextView) vFg.findViewById(R.id.txViewCounter);
		picView = (SquareNetworkImageView) vFg.findViewById(R.id.imgPreview);
		picView.setErrorImageResId(R.drawable.cruise_load_err);
		picView.setDefaultImageResId(R.drawable.cruise_loading_msg);
		imgMedalGold = (ImageView) vFg.findViewById(R.id.imgGoldM);
		imgMedalSilver = (ImageView) vFg.findViewById(R.id.imgSilverM);
		imgMedalBronze = (ImageView) vFg.findViewById(R.id.imgBronzeM);
		imgNewMark = (ImageView) vFg.findViewById(R.id.imgNewLabelM);
		btnCruise = (Button) vFg.findViewById(R.id.btnCruise);
		btnSuteki = (ToggleButton) vFg.findViewById(R.id.btnSuteki);
		btnIntentShare = (Button) vFg.findViewById(R.id.btnIntentShare);

		viewupdate(getArguments());
		
		if (mCruiseId < 0) {// no valid record: hide the picture and skip the listeners
			picView.setVisibility(View.GONE);
		} else {
			picView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Message for the full picture screen: mark date, newline, comment, where the
					// comment already carries the chip id suffix in development builds.
					StringBuilder sb = new StringBuilder();
					sb.append(FormatUtils326.strMatchLongDateTime(mMarkDate))
							.append("\n").append(mComment);
					
					// -1: no download, 0: below bronze medal, 1: medal reached
					int dlStatus;
					// Star 2 means no download; otherwise the count decides, e.g. a count below
					// MEDAL_BRONZE_LIMIT gives 0 and one at or above it gives 1.
					if (mStar == 2) {
						dlStatus = -1;
					} else {
						if (mSutekiCount < CruiseConfig.MEDAL_BRONZE_LIMIT) {
							dlStatus = 0;
						} else{
							dlStatus = 1;
						}
					}
					final Intent intent = new Intent(app.getApplicationContext(),
							FullPictureActivity.class);
					intent.putExtra("CALLER", 2);
					intent.putExtra("DL_STATUS", dlStatus);
					intent.putExtra("CRUISE_ID", mCruiseId);
					intent.putExtra("CRUISE_CHIP_ID", mCruiseChipId);
					intent.putExtra("MED_NET_PATH", mNetMediumPath);
					intent.putExtra("MSG", sb.toString());
					startActivity(intent);
				}
			});

			btnSuteki.setOnClickListener(new Button.OnClickListener(){

				@Override
				public void onClick(View v) {
					// The toggle has already flipped when onClick runs, so isChecked is the state
					// the user asks for; mSutekiMyId is the current id sent along with it.
					ToggleButton tbtn = (ToggleButton) v;
					changeSuteki(tbtn.isChecked(), mSutekiMyId);
				}
			});
			
			btnCruise.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// This and the map button both build a Scope centred on the picture's
					// coordinates; they differ only in the app scale value and the target screen.
					Scope scp = new Scope();
					ScopeHelper.setCenterDistance(scp,	mLatitude, mLongitude, app.scopeStd);
					scp.mAddress = mAddress;

					Intent intent = new Intent(app.getApplicationContext(),
							MainActivity.class);
					intent.putExtra("MAIN_SCOPE", scp);
					startActivity(intent);
				}
			});

			Button btnMap = (Button) vFg.findViewById(R.id.btnMap);
			btnMap.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Scope scp = new Scope();
					ScopeHelper.setCenterDistance(scp,	mLatitude, mLongitude, app.mapScaleView);
					scp.mAddress = mAddress;

					Intent intent = new Intent(app.getApplicationContext(),
							MapActivity.class);
					intent.putExtra("scopeData", scp);
					intent.putExtra("mapview_mode", MapActivity.MODE_VIEW);
					startActivity(intent);
				}
			});

			btnIntentShare.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (mListener != null) {
						StringBuilder sb = new StringBuilder();
						// Share description is mark date, address, "by CRUISE " and the
						// start_catch string, each line ended by a newline.
						sb.append(FormatUtils326.strMatchLongDateTime(mMarkDate))
								.append("\n").append(mAddress).append("\n")
								.append("by CRUISE ")
								.append(getString(R.string.start_catch))
								.append("\n");
						String description = sb.toString();
						// The builder is reused for the link once the description has been copied
						// out.
						sb.setLength(0);
						// CRUISE_MINENIA_ID is not involved here. The link appends "&cruise=" to
						// GOOGLE_PLAY_URL, so that URL must already contain a query string. Chip
						// 123 gives "...&cruise=123".
						sb.append(CruiseConfig.GOOGLE_PLAY_URL).append("&cruise=")
								.append(mCruiseChipId);
						String link = sb.toString();
						// The medium image path is passed as both image arguments.
						mListener.onShareClick(mNetMediumPath,
								mNetMediumPath, mComment, description, link);
					}
				}
			});
		}
		return vFg;
	}

	/**
	 * Public and callable again; fields are reread from the Bundle or reset first, so the
	 * development suffix is appended once per call, not stacked.
	 */
	public void viewupdate(Bundle args) {
		if (args != null) {
			// Missing keys fall back to the same defaults as the null branch below, except that an
			// empty address leaves mAddress as it was.
			mCruiseId = args.getLong(KEY_CRUISE_ID, -1);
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
			mLastUpdate = args.getLong(KEY_LASTUPDATE,0);
			mStar = args.getInt(KEY_STAR,0);
			String adr = args.getString(KEY_ADRESS,"");
			// An empty address keeps the previous mAddress; on a first call that is still null, so
			// the address step below is skipped and txAddress keeps its layout text.
			if (!TextUtils.isEmpty(adr)) mAddress = adr;
			mShareUserId = args.getString(KEY_SHAREUSER_ID,null);
			mPosition = args.getInt(KEY_POSITION, -1);
			Log.d("PVCruiseFragment viewupdate args",
					mCruiseChipId);
		} else {
			mCruiseId = -1;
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
			mLatitude = 0;
			mLongitude = 0;
			mLastUpdate = 0L;
			mStar = 0;
			mAddress = "";
			mShareUserId = null;
			mPosition = -1;
			Log.d("PVCruiseFragment viewupdate args=null", mCruiseChipId);
		}
					
		if (CruiseConfig.DEV_FLAG > 0) {
			// development build: append the chip id to the comment
			StringBuilder sb = new StringBuilder();
			// E.g. comment "Sea" with chip 123 becomes "Sea [123]".
			sb.append(mComment).append(" [").append(mCruiseChipId)
					.append("]");
			mComment = sb.toString();
		}
		// The adapter requests chip info for rows with an empty medium path, which are hidden
		// here.
		if (TextUtils.isEmpty(mNetMediumPath)) {
			picView.setVisibility(View.GONE);
		} else {
			picView.setImageUrl(mNetMediumPath,	app.volleyImageLoader);
			picView.setVisibility(View.VISIBLE);
		}
		// Star 2 also hides sharing, matching the no download status used by the picture click.
		if (mStar == 2) {
			btnIntentShare.setVisibility(View.GONE);
		} else {
			btnIntentShare.setVisibility(View.VISIBLE);
		}
		txDateTime.setText(FormatUtils326.strMatchLongDateTime(mMarkDate));
		txComment.setText(mComment);
		txViewCnt.setText(String.valueOf(mViewCount));
		// new mark for chips created since the last update
		if (mCreateDate > mLastUpdate) {
			// E.g. created at 1000 with a last update of 900 shows the mark; equal values hide it.
			imgNewMark.setVisibility(View.VISIBLE);
		} else {
			imgNewMark.setVisibility(View.GONE);
		}
		if (!TextUtils.isEmpty(mAddress)) updateAddress(mAddress);
		// Checked whenever the user holds a suteki id above 0; setChecked does not fire the click
		// listener, so no request is sent from here.
		btnSuteki.setChecked(mSutekiMyId > 0);
		updateSuteki(mSutekiCount);
	}
	
	/**
	 * A non-empty address is shown and stored; otherwise the coordinates are shown and mAddress is
	 * left alone.
	 */
	public void updateAddress(String addr){
		if(!TextUtils.isEmpty(addr)) {
			txAddress.setText(addr);
			mAddress = addr;
		} else {
			// A BigDecimal built from a double holds its exact binary value; rounding to 4 places
			// half up with toPlainString avoids exponent form, e.g. 35.68126 shows as 35.6813.
			BigDecimal bLat = new BigDecimal(mLatitude);
			BigDecimal bLng = new BigDecimal(mLongitude);
			String sLat = bLat.setScale(4, RoundingMode.HALF_UP).toPlainString();
			String sLng = bLng.setScale(4, RoundingMode.HALF_UP).toPlainString();
			txAddress.setText(getString(R.string.value_lat_lng, sLat, sLng));
		}
	}
	
	/**
	 * Shows the count and at most one medal; the chain takes the first limit the count is below,
	 * so the limits must rise bronze, silver, gold for each medal to be reachable.
	 */
	private void updateSuteki(int sutekiCount){
		txSutekiCnt.setText(String.valueOf(sutekiCount));
		// show the medal matching the count
		if (sutekiCount < CruiseConfig.MEDAL_BRONZE_LIMIT) {
			imgMedalGold.setVisibility(View.GONE);
			imgMedalSilver.setVisibility(View.GONE);
			imgMedalBronze.setVisibility(View.GONE);
		} else if(sutekiCount < CruiseConfig.MEDAL_SILVER_LIMIT){
	      imgMedalGold.setVisibility(View.GONE);
	      imgMedalSilver.setVisibility(View.GONE);
	      imgMedalBronze.setVisibility(View.VISIBLE);
		} else if(sutekiCount < CruiseConfig.MEDAL_GOLD_LIMIT){
	      imgMedalGold.setVisibility(View.GONE);
	      imgMedalSilver.setVisibility(View.VISIBLE);
	      imgMedalBronze.setVisibility(View.GONE);	
	    } else{// GOLD
	      imgMedalGold.setVisibility(View.VISIBLE);
	      imgMedalSilver.setVisibility(View.GONE);
	      imgMedalBronze.setVisibility(View.GONE);				
		}
	}

	/**
	 * Sets app and mListener for onCreateView, viewupdate and the handlers; the casts throw
	 * ClassCastException unless the application is a CruiseApp and the activity implements
	 * PictureViewCruiseFragmentListener.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		Log.d("PictureViewCruiseFragment", "onAttach");
		app = (CruiseApp) activity.getApplication();
		mListener = (PictureViewCruiseFragmentListener) activity;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Log.d("PictureViewCruiseFragment", "onActivityCreated");
		
	    // mPosition was set by viewupdate in onCreateView, which runs first. With null arguments,
	    // a loader already kept under this id is reused and its last result delivered; otherwise a
	    // SutekiDbSaver is created with null.
	    LoaderManager lm = getLoaderManager();
	    lm.initLoader(LOADER_SUTEKI + mPosition, null, sutekiLoaderCallback);				
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// GAS:::start -----------
		Tracker t = app.getTracker(CruiseApp.TrackerName.APP_TRACKER);
		t.setScreenName("CRUISE Cruise Picture Vew");
		t.send(new HitBuilders.AppViewBuilder().build());
		// GAS::Ended -----------//
	}

	@Override
	public void onResume() {
		super.onResume();
		Log.d("PictureViewCruiseFragment", "onResume");
	}
	
	/**
	 * The button stays disabled with the animation until an error result, or the loader result
	 * after a success, restores it.
	 */
	private void changeSuteki(Boolean suteki, long sutekiId){
      // disable the button and show the animation while the request runs
      btnSuteki.setEnabled(false);
      btnSuteki.setBackgroundResource(R.drawable.suteki_anim);
      ApiSuteki apiSuteki = new ApiSuteki(app.getApplicationContext(), CruiseConfig.DEV_FLAG) {
        @Override
        protected void ResultOK(String token, long sutekiId, int sutekiSum, int maleSum, int femaleSum) {
          // The server's id and total replace the local values before the database save.
          mSutekiMyId = sutekiId;
          mSutekiCount = sutekiSum;
          // When the user now holds a suteki and myPageCurrent is below 1, saveMyPage(3) is
          // called.
          if ( sutekiId > 0 && app.myPageCurrent < 1){
        	  app.saveMyPage(3);
          }
          
          // save the result to the DB through the loader
          Bundle extras = new Bundle();
          extras.putLong("chipId", mCruiseChipId);
          extras.putLong("sutekiId", sutekiId);
          extras.putInt("sutekiCnt", sutekiSum);  
          // restartLoader with these extras creates a new SutekiDbSaver for them and forceLoad
          // starts it at once; an IllegalStateException from getLoaderManager, such as when the
          // fragment is no longer attached, is only printed.
          try{
        	  getLoaderManager().restartLoader(LOADER_SUTEKI + mPosition,
        			  extras, sutekiLoaderCallback).forceLoad();
          } catch(IllegalStateException e){
        	  e.printStackTrace();
          }
        }
        @Override
        protected void ResultError(String token, int errCd, String errMsg) {
        	btnSuteki.setBackgroundResource(R.drawable.btn_suteki_blue_selector);
          app.saveToken(token, errCd);
          // In the test below && binds tighter than ||, so it reads (suteki && errCd == -703) ||
          // (!suteki && errCd == -701).
          btnSuteki.setEnabled(true);
          // state already set on the server: keep the toggle as requested instead of showing an error
          if (suteki && errCd == -703 || !suteki && errCd == -701) {
        	  btnSuteki.setChecked(suteki);
          } else {
        	  // the change failed: the toggle goes back to the state the server still holds
        	  btnSuteki.setChecked(!suteki);
        	  Toast.makeText(app.getApplicationContext(), errMsg, Toast.LENGTH_LONG).show();  
          }
        }
      }; 
	    // Builds the request from the app ids, the config ids and this chip, sets the wanted state
	    // with the current id, and queues it on app.rqueue with the app token under the suteki
	    // tag.
	    apiSuteki.setParam(app.mineniaId, app.themeId, 
	          CruiseConfig.CRUISE_MINENIA_ID, CruiseConfig.CRUISE_BOOK_ID, mCruiseChipId) 
	        .setSuteki(suteki, sutekiId)
	        .exec(app.rqueue, app.token, TAG_API_SUTEKI); 
	}
	
    /**
     * Implemented by the host activity, which onAttach casts to it; the share button is its only
     * caller here.
     */
    public interface PictureViewCruiseFragmentListener {
        public void onShareClick(String imageUri, String imageNet, String contentTitle,  String contentDescription, String contentUrl);
    }
    
    /**
     * onCreateLoader gets the Bundle given to initLoader, which is null, or to restartLoader,
     * which holds chip id, suteki id and count.
     */
    private final LoaderManager.LoaderCallbacks<Bundle>sutekiLoaderCallback = new LoaderManager.LoaderCallbacks<Bundle>() {
      @Override
      public Loader<Bundle> onCreateLoader(int id, Bundle args) {
        SutekiDbSaver loader = new SutekiDbSaver(getActivity(), args);
        return loader;
      }

      @Override
      public void onLoadFinished(Loader<Bundle> loader, Bundle data) {
        // Every finished load ends the busy state begun in changeSuteki, even when data is null.
        btnSuteki.setBackgroundResource(R.drawable.btn_suteki_blue_selector);
        btnSuteki.setEnabled(true);
        if (data != null) {
          // the saved id and count come from the result: a page made anew after a rotation gets
          // it again while its arguments still hold those from before the change
          mSutekiMyId = data.getLong(SutekiDbSaver.KEY_SUTEKI_ID);
          mSutekiCount = data.getInt(SutekiDbSaver.KEY_SUTEKI_CNT);
          // The counter text turns opaque black once a saved result arrives.
          txSutekiCnt.setTextColor(Color.parseColor("#ff000000"));
          updateSuteki(mSutekiCount);
        }
      }

  	  // btnSuteki is null until onCreateView has run, hence the check.
  	  @Override
  	  public void onLoaderReset(Loader<Bundle> loader) {
  		  if (btnSuteki != null ) {
  	        btnSuteki.setBackgroundResource(R.drawable.btn_suteki_blue_selector);
  	        btnSuteki.setEnabled(true);
  		  }
  	  }
    };
}
