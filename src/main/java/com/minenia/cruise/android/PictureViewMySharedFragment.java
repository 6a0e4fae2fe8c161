/*
 * Shows one of the user's own shared pictures as a pager page. newInstance packs the record into
 * the fragment arguments. onCreateView inflates the layout and calls viewupdate, which copies
 * those arguments into fields and fills the views, then wires buttons that start the picture, main
 * and map screens or pass share text to the host. onAttach casts the host activity to the listener
 * interface, so the host must implement it. The suteki toggle calls ApiSuteki, and a successful
 * result is written through a SutekiDbSaver loader whose callback updates the count and medals.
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
import com.nostra13.universalimageloader.core.ImageLoader;
import com.evrofen.lib.base.FormatUtils326;
import com.evrofen.lib.base.Log;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class PictureViewMySharedFragment extends Fragment  {
	
	/**
	 * The host receives the medium image paths, the comment, a built description and a store link
	 * when the share button is tapped.
	 */
	public interface PictureViewMySharedFragmentListener {
		public void onShareClick(String imagePath, String imageUrl, String comment, String description, String link);
	}	
	
	/**
	 * Argument keys that newInstance writes and viewupdate reads back, so each pair must use the
	 * same constant.
	 */
	static final String KEY_SHARE_ID = "SHARE_ID";
	static final String KEY_CRUISE_CHIP_ID = "CRUISE_CHIP_ID";
	static final String KEY_MY_CHIP_ID = "MY_CHIP_ID";
	static final String KEY_UP_STATUS = "UP_STATUS";
	static final String KEY_MARK_DATE = "MARK_DATE";
	static final String KEY_COMMENT = "COMMENT";
	static final String KEY_NET_MED_PATH = "NET_MED_PATH";
	static final String KEY_DEV_MED_PATH = "DEV_MED_PATH";
	static final String KEY_NET_SRC_PATH = "NET_SRC_PATH";
	static final String KEY_DEV_SRC_PATH = "DEV_SRC_PATH";
	static final String KEY_VIEW_CNT = "VIEW_CNT";
	static final String KEY_SUTEKI_CNT = "SUTEKI_CNT";
	static final String KEY_SUTEKI_MY_ID = "SUTEKI_MY_ID";
	static final String KEY_LATITUDE = "LATITUDE";
	static final String KEY_LONGITUDE = "LONGITUDE";
	static final String KEY_DEV_SMALL_PATH = "DEV_SMALL_PATH";
	static final String KEY_STAR = "STAR";
	static final String KEY_ADDRESS = "ADDRESS";
	
	private ImageLoader mImageLoader;
	private TextView txAddress;
	private TextView txDateTime;
	private TextView txComment;
	private TextView txSutekiCnt;
	private TextView txViewCnt;

 	private Button btnCruise;
	private ToggleButton btnSuteki;
	private Button btnIntentShare;
	private ImageView imgMedalGold;
	private ImageView imgMedalSilver;
	private ImageView imgMedalBronze;
	private SquareImageView picView;
	private CruiseApp app;
	private PictureViewMySharedFragmentListener mListener;

	/**
	 * -1 means there is no record: onCreateView hides the picture and wires no click handlers.
	 */
	long mShareId = -1;
	long mCruiseChipId;
	long mMyChipId;
	/**
	 * In the code shown, -8 shows an error image and 8 shows a loading image. -2, -1, 1 and 2 dim
	 * the picture, and only 0 lets a tap open the full picture.
	 */
	int mUpStatus;
	long mMarkDate;
	String mComment;
	String mDevSrcPath;
	String mDevMediumPath;
	String mDevSmallPath;	
	String mNetSrcPath;
	String mNetMedPath;
	long mViewCount;
	int mSutekiCount;
	/**
	 * A positive value makes the toggle show as checked, and changeSuteki passes it to the API.
	 */
	long mSutekiMyId;
	double mLatitude;
	double mLongitude;
	int mStar;
	
	/**
	 * viewupdate overwrites this only with a non-empty argument, so an address set by
	 * updateAddress is kept when the arguments hold none.
	 */
	String mAddress;
	
	private final static int LOADER_SUTEKI = 3;
	private final static String TAG_API_SUTEKI = "suteki";
	/**
	 * onCreateLoader hands the loader arguments to SutekiDbSaver. onLoadFinished ends the busy
	 * state that changeSuteki started and takes the saved id and count from the result.
	 */
	private final LoaderManager.LoaderCallbacks<Bundle> sutekiLoaderCallback = new LoaderManager.LoaderCallbacks<Bundle>() { 
		@Override
		public Loader<Bundle> onCreateLoader(int id, Bundle args) {
			SutekiDbSaver loader = new SutekiDbSaver(getActivity(), args);
			return loader;
		}
		@Override
		public void onLoadFinished(Loader<Bundle> loader, Bundle data) {
			// Puts back the background that changeSuteki replaced with the animation, and allows
			// taps again.
			btnSuteki.setBackgroundResource(R.drawable.btn_suteki_green_selector);
			btnSuteki.setEnabled(true);
			if(data != null){
				// The saved id and count come from the result, which a page made anew after a
				// rotation gets again while its arguments still hold those from before the change.
				mSutekiMyId = data.getLong(SutekiDbSaver.KEY_SUTEKI_ID);
				mSutekiCount = data.getInt(SutekiDbSaver.KEY_SUTEKI_CNT);
				// The counter text is set to opaque black when a result arrives.
				txSutekiCnt.setTextColor(Color.parseColor("#ff000000"));
				updateSuteki(mSutekiCount);
			}
		}
		@Override
		public void onLoaderReset(Loader<Bundle> loader) {
			// btnSuteki stays null until onCreateView assigns it.
			if(btnSuteki != null){
				btnSuteki.setBackgroundResource(R.drawable.btn_suteki_green_selector);
				btnSuteki.setEnabled(true);
			}
		}
	};

	/**
	 * Stores every value in the arguments so that a recreated fragment can rebuild the page from
	 * them. Nothing is checked here, and viewupdate supplies defaults only for missing keys.
	 */
	public static PictureViewMySharedFragment newInstance(long shareId, long cruiseChipId, long myChipId, int upStatus, long markDate, String comment, String devMediumPath, String devSrcPath, String netMedPath, String netSrcPath, long viewCount, int sutekiCount, long sutekiMyId, double latitude, double longitude, String devSmallPath, int star, String address) {
		Log.d("MySharedFragment", "newInstance");
		PictureViewMySharedFragment pvf = new PictureViewMySharedFragment();

		Bundle args = new Bundle();
        args.putLong(KEY_SHARE_ID, shareId);
        args.putLong(KEY_CRUISE_CHIP_ID, cruiseChipId);
        args.putLong(KEY_MY_CHIP_ID, myChipId);
        args.putInt(KEY_UP_STATUS, upStatus);
        args.putLong(KEY_MARK_DATE, markDate);
        args.putString(KEY_COMMENT, comment);
        args.putString(KEY_DEV_MED_PATH, devMediumPath);
        args.putString(KEY_DEV_SRC_PATH, devSrcPath);
        args.putString(KEY_NET_MED_PATH, netMedPath);
        args.putString(KEY_NET_SRC_PATH, netSrcPath);
        args.putLong(KEY_VIEW_CNT, viewCount);
        args.putInt(KEY_SUTEKI_CNT, sutekiCount);
        args.putLong(KEY_SUTEKI_MY_ID, sutekiMyId);
        args.putDouble(KEY_LATITUDE, latitude);
        args.putDouble(KEY_LONGITUDE, longitude);
        args.putString(KEY_DEV_SMALL_PATH, devSmallPath);
        args.putInt(KEY_STAR, star);
        args.putString(KEY_ADDRESS, address);
        pvf.setArguments(args);
		
		return pvf;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.d("MySharedFragment", "onCreateView");
		mImageLoader = ImageLoader.getInstance();
		
		View vFg = inflater.inflate(R.layout.fragment_myshared_picture_view, container, false);
		
		txAddress = (TextView)vFg.findViewById(R.id.txtSharedPictureViewAdress);
		txDateTime = (TextView)vFg.findViewById(R.id.txDateTime);
		txComment = (TextView)vFg.findViewById(R.id.txComment);
		txSutekiCnt = (TextView)vFg.findViewById(R.id.txSutekiCounter);
		txViewCnt = (TextView)vFg.findViewById(R.id.txViewCounter);
		picView = (SquareImageView)vFg.findViewById(R.id.imgPreview);
		imgMedalGold = (ImageView)vFg.findViewById(R.id.imgGoldM);
		imgMedalSilver = (ImageView)vFg.findViewById(R.id.imgSilverM);
		imgMedalBronze = (ImageView)vFg.findViewById(R.id.imgBronzeM);
		btnCruise = (Button)vFg.findViewById(R.id.btnCruise);
		btnSuteki = (ToggleButton)vFg.findViewById(R.id.btnSuteki);
		btnIntentShare = (Button)vFg.findViewById(R.id.btnIntentShare);
        
        // Must run after every view is found, because it writes into them, and it sets mShareId
        // and mUpStatus, which are read just below.
        viewupdate(getArguments());
		
        if(mShareId < 0){
        	picView.setVisibility(View.GONE);
        } else {
        	picView.setVisibility(View.VISIBLE);
        	
    		// ImageView.setAlpha(int) takes 0 to 255, so 96 draws the image at about 38 percent
    		// opacity.
    		switch (mUpStatus) {
    		case -2:
    		case -1:
    		case 1:
    		case 2:
    			picView.setAlpha(96);
    			break;
    		case 0:
    		case 8:
    		default:
    			picView.setAlpha(255);
    			break;
    		}
    		
			picView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Taps do nothing unless the status is 0.
					if(mUpStatus == 0){
						StringBuilder sb = new StringBuilder();
						sb.append(FormatUtils326.strMatchLongDateTime(mMarkDate)).append("\n").append(mComment);
						// A star value of 2 sends DL_STATUS -1, and any other value sends 2.
						int dlStatus = mStar==2 ? -1 : 2;
						
						Intent intent = new Intent(app.getApplicationContext(), FullPictureActivity.class);
						intent.putExtra("CALLER", 1);
						intent.putExtra("DL_STATUS", dlStatus);
						intent.putExtra("CRUISE_ID", mShareId);
						intent.putExtra("CRUISE_CHIP_ID", mCruiseChipId);
						intent.putExtra("FULL_IMG_PATH", mDevSrcPath);
						intent.putExtra("MED_IMG_PATH", mDevMediumPath);
						intent.putExtra("FULL_NET_PATH", mNetSrcPath);
						intent.putExtra("MSG",sb.toString());
						startActivity(intent);
					}
				}
			});
	        
			btnSuteki.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
	        		// The ToggleButton has already flipped its checked state, so this passes the
	        		// requested new state along with the current own id.
	        		changeSuteki(((ToggleButton)v).isChecked(), mSutekiMyId);
				}
	    	});
			
			btnCruise.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Scope scp = new Scope();
					// Centres a Scope on the picture's coordinates using the app's scopeStd
					// distance; the map button does the same with mapScaleShare.
					ScopeHelper.setCenterDistance(scp, mLatitude, mLongitude, app.scopeStd);
					scp.mAddress = mAddress;
					Intent intent = new Intent(app.getApplicationContext(), MainActivity.class);
					intent.putExtra("MAIN_SCOPE", scp);
					startActivity(intent);
				}
			});
			
			Button btnMap = (Button)vFg.findViewById(R.id.btnMap);
			btnMap.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Scope scp = new Scope();
					ScopeHelper.setCenterDistance(scp, mLatitude, mLongitude, app.mapScaleShare);
					scp.mAddress = mAddress;	
					
					Intent intent = new Intent(app.getApplicationContext(), MapActivity.class);
					intent.putExtra("scopeData", scp);
					intent.putExtra("mapview_mode", MapActivity.MODE_VIEW);
					startActivity(intent);
				}
			});		
			
			btnIntentShare.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {					
					// Without a listener a tap does nothing.
					if(mListener != null){
						StringBuilder sb = new StringBuilder();
						// The description has three lines, each ending in a newline: the date, the
						// address, then "by CRUISE " followed by a string resource.
						sb.append(FormatUtils326.strMatchLongDateTime(mMarkDate))
						.append("\n").append(mAddress).append("\n").append("by CRUISE ")
						.append(getString(R.string.start_catch)).append("\n");

						String description = sb.toString();
						
						// The builder is cleared and reused to build the link from the store URL
						// plus a cruise parameter carrying the chip id.
						sb.setLength(0);
						sb.append(CruiseConfig.GOOGLE_PLAY_URL).append("&cruise=").append(mCruiseChipId);
						String link = sb.toString();
						
						mListener.onShareClick(mDevMediumPath, mNetMedPath, mComment, description, link);
					}
				}
			});        	
        }
		return vFg;
	}
	
	/**
	 * Either reads every field from args with a default, or resets every field when args is null.
	 * It then fills the views, so it needs the views found in onCreateView.
	 */
	public void viewupdate(Bundle args){
		if(args != null){
			mShareId = args.getLong(KEY_SHARE_ID, -1);
			mCruiseChipId = args.getLong(KEY_CRUISE_CHIP_ID, 0);
			mMyChipId = args.getLong(KEY_MY_CHIP_ID, 0);
			mUpStatus = args.getInt(KEY_UP_STATUS, 0);
			mMarkDate = args.getLong(KEY_MARK_DATE, 0);
			mComment = args.getString(KEY_COMMENT, "");
			mDevSmallPath = args.getString(KEY_DEV_SMALL_PATH, null);
			mDevMediumPath = args.getString(KEY_DEV_MED_PATH, null);
			mDevSrcPath = args.getString(KEY_DEV_SRC_PATH, null);
			mNetMedPath = args.getString(KEY_NET_MED_PATH, null);
			mNetSrcPath = args.getString(KEY_NET_SRC_PATH, null);
			mViewCount = args.getLong(KEY_VIEW_CNT, 0);
			mSutekiCount = args.getInt(KEY_SUTEKI_CNT, 0);
			mSutekiMyId = args.getLong(KEY_SUTEKI_MY_ID, 0);
			mLatitude = args.getDouble(KEY_LATITUDE, 0);
			mLongitude = args.getDouble(KEY_LONGITUDE, 0);
			mStar = args.getInt(KEY_STAR, 0);
			String adr = args.getString(KEY_ADDRESS, "");
			if(!TextUtils.isEmpty(adr)){
				mAddress = adr;
			}
		} else {
			mShareId = -1;
			mCruiseChipId = 0;
			mMyChipId = 0;
			mUpStatus = 0;
			mMarkDate = 0;
			mComment = "";
			mDevSmallPath = null;
			mDevMediumPath = null;
			mDevSrcPath = null;
			mNetMedPath = null;
			mNetSrcPath = null;
			mViewCount = 0;
			mSutekiCount = 0;
			mSutekiMyId = 0;
			mLatitude = 0;
			mLongitude = 0;
			mStar = 0;
			mAddress = "";
		}

		if(mUpStatus == -8){
    		picView.setImageResource(R.drawable.load_err);
    	} else if (mUpStatus == 8){
    		picView.setImageResource(R.drawable.loading_msg);
    	} else {
			if(!TextUtils.isEmpty(mDevMediumPath)){
				mImageLoader.displayImage("file://"+mDevMediumPath, picView);
			}
		}

		// A star value of 2 hides the share button.
		if(mStar == 2){
			btnIntentShare.setVisibility(View.GONE);
		} else {
			btnIntentShare.setVisibility(View.VISIBLE);
		}
		txDateTime.setText(FormatUtils326.strMatchLongDateTime(mMarkDate));
		txComment.setText(mComment);
		txSutekiCnt.setText(String.valueOf(mSutekiCount));
		txViewCnt.setText(String.valueOf(mViewCount));
		
		if(!TextUtils.isEmpty(mAddress)){
			txAddress.setText(mAddress);
		}
		
		// setChecked changes only the visual state and does not fire the click listener, so no API
		// call is made here.
		btnSuteki.setChecked(mSutekiMyId > 0);
        updateSuteki(mSutekiCount); 
        
        // Only when DEV_FLAG is above 0, the chip id is added in brackets to the action bar title,
        // for example "Title [1234]".
        if(CruiseConfig.DEV_FLAG > 0){
        	StringBuilder sb = new StringBuilder();
        	sb.append(getString(R.string.title_activity_shared_picture_view))
        	.append(" [").append(mCruiseChipId).append("]");
       	 	getActivity().getActionBar().setTitle(sb.toString());
        }
	}
	
	/**
	 * A non-empty addr is shown and remembered. Otherwise the coordinates are shown, rounded to
	 * four places half-up, and mAddress is left unchanged. For example, 35.681236 becomes
	 * "35.6812" and 139.76715 becomes "139.7672" or "139.7671", depending on the exact binary
	 * value that BigDecimal(double) keeps.
	 */
	public void updateAddress(String addr){
		if(!TextUtils.isEmpty(addr)){
			txAddress.setText(addr);
			mAddress = addr;
		} else {
			BigDecimal bLat = new BigDecimal(mLatitude);
			BigDecimal bLng = new BigDecimal(mLongitude);
			// toPlainString keeps the text in plain decimal form, without scientific notation.
			String sLat = bLat.setScale(4, RoundingMode.HALF_UP).toPlainString();
			String sLng = bLng.setScale(4, RoundingMode.HALF_UP).toPlainString();
			txAddress.setText(getString(R.string.value_lat_lng, sLat, sLng));				
		}
	}    
    
    /**
     * The tests run in order, so exactly one branch applies. Below the bronze limit no medal
     * shows, below the silver limit bronze shows, below the gold limit silver shows, and anything
     * else shows gold. A count equal to MEDAL_SILVER_LIMIT fails the second test and shows silver.
     */
    private void updateSuteki(int sutekiCount) {
		txSutekiCnt.setText(String.valueOf(sutekiCount));
		if(sutekiCount < CruiseConfig.MEDAL_BRONZE_LIMIT){
			imgMedalGold.setVisibility(View.GONE);
			imgMedalSilver.setVisibility(View.GONE);
			imgMedalBronze.setVisibility(View.GONE);
		} else if(sutekiCount < CruiseConfig.MEDAL_SILVER_LIMIT){
			imgMedalGold.setVisibility(View.GONE);
			imgMedalSilver.setVisibility(View.GONE);
			imgMedalBronze.setVisibility(View.VISIBLE);
		} else if(sutekiCount < CruiseConfig.MEDAL_GOLD_LIMIT){
			imgMedalGold.setVisibility(View.GONE);
			imgMedalBronze.setVisibility(View.GONE);
			imgMedalSilver.setVisibility(View.VISIBLE);
		} else {
			imgMedalSilver.setVisibility(View.GONE);
			imgMedalBronze.setVisibility(View.GONE);
			imgMedalGold.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		Log.d("PictureViewCruiseFragment", "onAttach");
		// A host activity that does not implement the listener interface makes this cast throw
		// ClassCastException.
		app = (CruiseApp)activity.getApplication();
		mListener = (PictureViewMySharedFragmentListener)activity;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		LoaderManager lm = getLoaderManager();
		// initLoader reuses the loader with this id when one exists; otherwise it creates one
		// through onCreateLoader with null arguments.
		lm.initLoader(LOADER_SUTEKI, null, sutekiLoaderCallback);
	}	

    @Override
    public void onStart() {
        super.onStart(); // Always call the superclass method first    
        // A screen-view hit with a fixed name is sent each time the fragment starts.
        Tracker t = app.getTracker(CruiseApp.TrackerName.APP_TRACKER);
        t.setScreenName("CRUISE My Posted Picture View");
        t.send(new HitBuilders.AppViewBuilder().build());
    }
	
	@Override
	public void onResume() {
		super.onResume();
		Log.d("MySharedFragment", "onResume");
	}

    /**
     * The button stays disabled and animated until ResultError restores it, or until the loader
     * started from ResultOK finishes.
     */
    private void changeSuteki(final Boolean suteki,final long sutekiId) {
		btnSuteki.setEnabled(false);
		btnSuteki.setBackgroundResource(R.drawable.suteki_anim);

    	ApiSuteki apiSuteki = new ApiSuteki(app.getApplicationContext(), CruiseConfig.DEV_FLAG){
    		protected void ResultOK(String token, long sutekiId, int sutekiSum, int maleSum, int femaleSum) {
    			mSutekiMyId = sutekiId;
    			mSutekiCount = sutekiSum;
    			Bundle bundle = new Bundle();
    			bundle.putLong("chipId",mCruiseChipId);
    			bundle.putLong("sutekiId",sutekiId);
    			bundle.putInt("sutekiCnt", sutekiSum);
    			try {
    				// getLoaderManager throws IllegalStateException once the fragment is detached
    				// from its activity, for example when the response arrives late. The exception
    				// is caught and printed.
    				getLoaderManager().restartLoader(LOADER_SUTEKI, bundle, sutekiLoaderCallback).forceLoad();
    			} catch (IllegalStateException e){
    				e.printStackTrace();
    			}
			}
    		protected void ResultError(String token, final int errCd, String errMsg) {
				btnSuteki.setBackgroundResource(R.drawable.btn_suteki_green_selector);
				btnSuteki.setEnabled(true);
				// The token and error code are passed to the app on every error, before the toggle
				// state is decided.
				app.saveToken(token, errCd);
				if((suteki && errCd == -703) || (!suteki && errCd == -701)){
					// the requested state is already in effect, so keep the toggle as requested
					btnSuteki.setChecked(suteki);
				} else {
					// the change failed: the toggle goes back to the state the server still holds
					btnSuteki.setChecked(!suteki);
	        		// Only a real failure shows the server's message.
	        		Toast.makeText(app.getApplicationContext(), errMsg, Toast.LENGTH_LONG).show();
				}    			
    		}
    	};
    	// The request carries the app's account and theme ids, two config ids and this page's chip
    	// id. exec queues it on app.rqueue with the current token and tag.
    	apiSuteki.setParam(app.mineniaId, app.themeId, CruiseConfig.CRUISE_MINENIA_ID, CruiseConfig.CRUISE_BOOK_ID, mCruiseChipId)
    	.setSuteki(suteki, sutekiId)
    	.exec(app.rqueue, app.token, TAG_API_SUTEKI);
    
    }
}
