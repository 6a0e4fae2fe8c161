/*
 * Shows a grid of geotagged items for a scope, read from the CruiseData provider by a CursorLoader
 * sorted by one of four view modes. Pages of 32 are fetched with ApiCruiseList toward the past
 * (VECTOR_DESC, positive index) or the future (VECTOR_ASC, negative index). Each real request is
 * paired with a prefetch of the following page into cacheMap, and the JSON of a page is handed to
 * the CruiseLocalSaver loader. Map, mark, GPS, long-tap, date and range changes all go through
 * changeScope, which starts pull-to-refresh; its listener calls initCruiseList to empty the
 * provider and page afresh.
 */
package com.minenia.cruise.android;

import android.app.Activity;
import android.app.Fragment;
import android.app.LoaderManager;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.location.Location;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.evrofen.lib.base.FormatUtils326;
import com.evrofen.lib.base.Log;
import com.evrofen.lib.base.MediaUtils326;
import com.evrofen.lib.datetimepicker.date.DatePickerDialog;

import java.util.Calendar;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;

public class CruiseGalleryFragment extends Fragment implements
        LoaderManager.LoaderCallbacks<Cursor>,
        SimpleCursorAdapter.ViewBinder,
        CruiseItemView.CruiseItemListener,
        GPSLib.MyLocationChangeListener,
        DatePickerDialog.OnDateSetListener {

    /**
     * Bundle key for mFutureFlag, used in the saved state and in each bundle given to
     * CruiseLocalSaver. KEY_INIT_FIN carries the newInstance flag that makes onActivityCreated
     * call changeScope.
     */
    private final static String KEY_FUTURE="future";
    private final static String KEY_INIT_FIN="initFin";

    /**
     * Loader ids used with getLoaderManager: the grid cursor, the saver that takes a fetched page,
     * and the address lookup for the scope centre. restartLoader with the same id replaces the
     * earlier load of that kind.
     */
    static final int LOADER_CRUISE_CURSOR = 0;
    static final int LOADER_CRUISE_SAVER = 1;
    static final int LOADER_MAP_ADDRESS = 4;

    private final static String KEY_MODE = "mode";
    private final static String KEY_SCOPE = "scope";
    /**
     * Tag put on every list request in exec, so onStop can drop all pending ones through
     * app.rqueue.cancelAll.
     */
    private final static String TAG_API_CRUISE_LIST = "CruiseList";

    /**
     * Items per request, and the step by which the page indices advance; a page that returns fewer
     * items than this ends paging in that direction.
     */
    private final static int GRID_BLOCK_SIZE = 32;
    public final static String DATEPICKER_TAG = "datepicker";

    /**
     * View modes. onCreateLoader sorts by mark_date, suteki_count, create_date or view_count for
     * TAKE, SUTEKI, POST and VIEW, and getCruiseList sends the mode to the API as the list order.
     */
    static final int MODE_TAKE = 1;
    static final int MODE_SUTEKI = 2;
    static final int MODE_POST = 3;
    static final int MODE_VIEW = 4;

    private CruiseApp app;
    /**
     * Prefetched pages keyed by signed page index (positive for the past, negative for the
     * future), holding the chip list JSON; an empty value stands for a page that came back empty.
     * initCruiseList clears it, and an entry is removed when a real request consumes it.
     */
    private SparseArray<String> cacheMap;
    private SimpleCursorAdapter mAdapter;
    private PullToRefreshGridView mGvCruiseGallery;
    private PullToRefreshBase<GridView> mRefreshView;
    LinearLayout loMoveBar;
    FrameLayout loScopeBar;
    FrameLayout loGalleryFrame;
    private TextView mTxViewLabel;
    private RadioGroup mRdgViewMode;
    TextView txMsg;
    private SeekBar mScopeBar;
    /**
     * mScope is the scope in use and mPreBackScope a copy of the last accepted one. mBackScope is
     * what onBackPressed restores; the next changeScope called with canBack takes it from
     * mPreBackScope.
     */
    private Scope mScope;
    private Scope mPreBackScope;
    private Scope mBackScope;

    private GPSLib mGpsLib;
    /**
     * Range passed to setCenterDistance once a GPS fix arrives. The current-location button sets
     * it to app.scopeStd, and changeScope sets it to app.scopeIni when it has no position to start
     * from.
     */
    private float mGetCurenntDistance;
    private boolean isFirstTime; //画面開いた直後、ヘッダラベルをセットさせない為

    /**
     * True after a mode switch and on creation, so the next initCruiseList keeps mLastUpdate
     * instead of re-reading app.lastUpdate; initCruiseList clears it.
     */
    private boolean mChangeViewModeFlag;
    /**
     * Raised by the pin and world icons around setProgress, so onProgressChanged treats that
     * programmatic move like a user move and reloads at once.
     */
    private boolean isPointButnPush;
    /**
     * Current view mode, one of the MODE_ constants; MODE_POST when nothing else is set.
     */
    private int mGvMode;
    private boolean mInitFinFlag;
    /**
     * Given to CruiseLocalSaver as KEY_FUTURE. The TAKE button sets it false and the other three
     * mode buttons set it true.
     */
    private boolean mFutureFlag;
    /**
     * Handed to each item view and to PictureViewCruiseActivity. initCruiseList refreshes it from
     * app.lastUpdate, except on the first reload after a mode switch.
     */
    private long mLastUpdate;

    /**
     * Paging frontiers. mDownPageIndex is the start of the next past page (1, 33, 65, ...) and 0
     * once the past is exhausted. mUpPageIndex is the negated start of the next future page (-1,
     * -33, ...) and 0 when there is no future side. Both move by GRID_BLOCK_SIZE when a real
     * request is made, not when its result returns.
     */
    private int mUpPageIndex;
    private int mDownPageIndex;
    /**
     * Set by initCruiseList and cleared only by closeRefreshView; while it is set, onRefresh and
     * both next-page methods return without doing anything.
     */
    private boolean isListIniting;
    private MenuItem mMiCruise;
    private MenuItem mMiMyPage;
    private MenuItem mMiCamera;
    private DatePickerDialog datePickerDialog;

    /**
     * Host from onAttach. onCreate reads the application from it, and onPrepareOptionsMenu,
     * getNewCurrentLocation and onMyLocationChange cast it to MainActivity, so the host must be
     * one.
     */
    private Activity mActivity;

    /**
     * Callbacks of the saver loader. getCruiseList also calls onLoadFinished(null, null) directly
     * to end a load that has nothing to save. With null data the page indices are left alone, and
     * only the keep-screen-on flag and the refresh view are cleared.
     */
    private final LoaderManager.LoaderCallbacks<Bundle> cruiseSaverCallback =
            new LoaderManager.LoaderCallbacks<Bundle>() {

        @Override
        public Loader<Bundle> onCreateLoader(int id, Bundle args) {
            Log.d("cruiseSaverCallback", "onCreateLoader");
            return new CruiseLocalSaver(getActivity(),args);
        }
        @Override
        public void onLoadFinished(Loader<Bundle> loader, Bundle data) {
            // A result whose "count" is 0 ends paging in its "vector" direction; a result with no
            // vector counts as the past side.
            if (data != null) {
                int cnt = data.getInt("count",0);
                int vector = data.getInt("vector",ApiCruiseList.VECTOR_DESC);
                if (cnt == 0) {
                    if (vector == ApiCruiseList.VECTOR_ASC) {
                        mUpPageIndex = 0;
                    } else {
                        mDownPageIndex = 0;
                    }
                }
            }
            // Undoes the FLAG_KEEP_SCREEN_ON that getCruiseList sets for a real request.
            // closeRefreshView then also clears isListIniting, so paging can continue.
            Activity acv = getActivity();
            if (acv!=null) {
                acv.getWindow().clearFlags(
                        WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
            closeRefreshView();
        }
        @Override
        public void onLoaderReset(Loader<Bundle> loader) {
            Activity acv = getActivity();
            if (acv!=null) {
                acv.getWindow().clearFlags(
                        WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
            closeRefreshView();
        }
    };

    /**
     * Address lookup for the scope centre; changeScope starts it only when the scope has no
     * address yet. A null result is stored as empty, so a later changeScope looks the address up
     * again. The address is shown in the message board after the "cruising at" text.
     */
    private final LoaderManager.LoaderCallbacks<String> cruiseAddressLoaderCallback =
            new LoaderManager.LoaderCallbacks<String>() {
        @Override
        public Loader<String> onCreateLoader(int id, Bundle args) {
            return new AddressLoader(getActivity(),args);
        }
        @Override
        public void onLoadFinished(Loader<String> loader, String data) {
            if (data==null) {
                mScope.mAddress = "";
            } else {
                mScope.mAddress = data;
            }
            txMsg.setText(getString(R.string.value_cruising_at)
                    +ScopeHelper.toString(getActivity(),mScope));
            txMsg.requestFocus();
        }
        @Override
        public void onLoaderReset(Loader<String> loader) {
        }
    };

    /**
     * Builds the fragment with its arguments. onCreate reads them only when there is no saved
     * state and uses an empty Scope when none was given; initFin true makes onActivityCreated call
     * changeScope at once.
     */
    public static CruiseGalleryFragment newInstance(Scope scope, boolean initFin) {
        Log.d("CruiseGalleryFragment","☆newInstance init:"+initFin);
        CruiseGalleryFragment cgf = new CruiseGalleryFragment();
        Bundle args = new Bundle();
        args.putBoolean(KEY_INIT_FIN,initFin);
        if (scope != null) {
            args.putParcelable(KEY_SCOPE, scope);
        }
        cgf.setArguments(args);
        return cgf;
    }

    public CruiseGalleryFragment(){
    }

    /**
     * Keeps the host before onCreate runs, since onCreate reads the application from it.
     */
    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        Log.d("CruiseGalleryFragment","☆onAttach");
        this.mActivity = activity;
    }

    /**
     * On first creation, state comes from the arguments, with MODE_POST and the future flag as
     * defaults; after recreation it comes from onSaveInstanceState. Paging indices, the cache and
     * the back scopes always start empty, so a recreated fragment pages from the start on its next
     * load.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        Log.d("CruiseGalleryFragment","☆onCreate");
        if(savedInstanceState == null) {
            mInitFinFlag = false;
            mGvMode = MODE_POST;
            mFutureFlag = true;
            Bundle args = getArguments();
            if (args != null) {
                mScope = args.getParcelable(KEY_SCOPE);
                mInitFinFlag = args.getBoolean(KEY_INIT_FIN);
            }
            if (mScope==null) {
                mScope = new Scope();
            }
            Log.d("CruiseGalleryFragment","☆onCreate savedInstanceState NULL / init:"
                    +mInitFinFlag);
        } else {
            mInitFinFlag = savedInstanceState.getBoolean(KEY_INIT_FIN);
            mScope = savedInstanceState.getParcelable(KEY_SCOPE);
            mGvMode = savedInstanceState.getInt(KEY_MODE, MODE_POST);
            mFutureFlag = savedInstanceState.getBoolean(KEY_FUTURE);
            Log.d("CruiseGalleryFragment", "☆onCreate savedInstanceState Exist / init:"
                    + mInitFinFlag);
        }
        isListIniting = false;
        cacheMap = new SparseArray<String>();
        app = (CruiseApp) mActivity.getApplication();
        mGpsLib = GPSLib.getNewInstance(app.getApplicationContext(),
                Locale.getDefault());
        // Only "_id" is mapped, to the item root, so setViewValue runs once per item and binds
        // every column itself. The cursor stays null until LOADER_CRUISE_CURSOR finishes.
        mAdapter = new SimpleCursorAdapter(mActivity,
                R.layout.item_cruise_view, null, new String[] { "_id" },
                new int[] { R.id.loCruiseItemView }, 0);
        mBackScope = null;
        mPreBackScope = null;
        mUpPageIndex = 0;
        mDownPageIndex = 0;
        mLastUpdate = app.lastUpdate;
        mChangeViewModeFlag = true;
        isPointButnPush = false;
    }

    /**
     * Only the mode, scope, init flag and future flag survive recreation; page indices, the cache
     * and the back scopes do not.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(KEY_MODE, mGvMode);
        outState.putParcelable(KEY_SCOPE, mScope);
        outState.putBoolean(KEY_INIT_FIN, mInitFinFlag);
        outState.putBoolean(KEY_FUTURE, mFutureFlag);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        Log.d("CruiseGalleryFragment","☆onCreateView");
        final View vFg = inflater.inflate(R.layout.fragment_cruise, container, false);
        final Button btnMove = (Button) vFg.findViewById(R.id.btnMove);
        final Button btnScope = (Button) vFg.findViewById(R.id.btnScope);
        final Button btnMoveClose = (Button) vFg.findViewById(R.id.btnMoveClose);
        final Button btnScopeClose = (Button) vFg.findViewById(R.id.btnScopeClose);
        final Button btnMap = (Button) vFg.findViewById(R.id.btnMap);
        final Button btnLocationMark = (Button) vFg.findViewById(R.id.btnLocationMark);
        final Button btnCurrentLocation = (Button) vFg.findViewById(R.id.btnCurentPos);
        final RadioButton rdoVmPost = (RadioButton)vFg.findViewById(R.id.rdoVmPost);
        final RadioButton rdoVmTake = (RadioButton)vFg.findViewById(R.id.rdoVmTake);
        final RadioButton rdoVmSuteki = (RadioButton)vFg.findViewById(R.id.rdoVmSuteki);
        final RadioButton rdoVmView = (RadioButton)vFg.findViewById(R.id.rdoVmView);
        final LinearLayout loScopeLabel = (LinearLayout)vFg.findViewById(R.id.loScopeLabel);
        final TextView txScopeValue = (TextView)vFg.findViewById(R.id.txScopeValue);
        final ImageView icPinPoint = (ImageView)vFg.findViewById(R.id.icCruisePinpoint);
        final ImageView icWorld = (ImageView)vFg.findViewById(R.id.icCruiseWorld);

        mTxViewLabel = (TextView) vFg.findViewById(R.id.txViewMode);
        // Opens the date picker only in the two date-ordered modes, starting on the date the label
        // tag holds. The dialog is created once and re-initialised on each later open.
        mTxViewLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mGvMode==MODE_TAKE || mGvMode==MODE_POST) {
                    Calendar cal = Calendar.getInstance();
                    // The tag holds a Long only in MODE_TAKE and MODE_POST, set by initCruiseList
                    // and by onScroll; before the first load it is null and the picker opens on
                    // today.
                    if (mTxViewLabel.getTag() != null) {
                        cal.setTimeInMillis((Long)mTxViewLabel.getTag());
                    }
                    if (datePickerDialog==null) {
                        datePickerDialog = DatePickerDialog.newInstance(CruiseGalleryFragment.this,cal.get(Calendar.YEAR),cal.get(Calendar.MONTH),cal.get(Calendar.DAY_OF_MONTH));
                    } else {
                        datePickerDialog.initialize(CruiseGalleryFragment.this,cal.get(Calendar.YEAR),cal.get(Calendar.MONTH),cal.get(Calendar.DAY_OF_MONTH));
                    }
                    datePickerDialog.setYearRange(1800,2100);
                    datePickerDialog.show(getFragmentManager(),DATEPICKER_TAG);
                }
            }
        });

        mGvCruiseGallery = (PullToRefreshGridView)vFg.findViewById(R.id.gvCruiseGallery);
        // Pull is allowed only from the top. Mode buttons and changeScope also start a refresh in
        // code with setRefreshing, which in this library goes through the same OnRefreshListener.
        mGvCruiseGallery.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        mGvCruiseGallery.setShowViewWhileRefreshing(true);
        mGvCruiseGallery.setOnRefreshListener(
                new PullToRefreshBase.OnRefreshListener<GridView>() {
            @Override
            public void onRefresh(PullToRefreshBase<GridView> refreshView) {
                Log.d("CruiseGalleryFragment","onRefresh");
                // Ignored while a reload is running. Any previous refresh view is closed first, so
                // only one holds keep-screen-on. With no future side (mUpPageIndex 0) the pull
                // reloads from scratch; otherwise it fetches the next newer page. For example,
                // after a past date is picked, each pull adds the next 32 newer items.
                if (!isListIniting) {
                    if (mRefreshView!=null) {
                        closeRefreshView();
                    }
                    mRefreshView = refreshView;
                    mRefreshView.setKeepScreenOn(true);
                    if (mUpPageIndex == 0) {
                        initCruiseList(mGvMode,mScope);
                    } else {
                        getCruiseListNextFuture(false);
                    }
                }
            }
        });
        mGvCruiseGallery.setOnPullEventListener(new PullToRefreshBase.OnPullEventListener<GridView>() {
            @Override
            public void onPullEvent(PullToRefreshBase<GridView> refreshView,
                                    PullToRefreshBase.State state, PullToRefreshBase.Mode direction) {
                // Slides the mode bar up out of sight while pulling, holds it 48dp up during a
                // manual refresh, and puts it back on reset.
                switch (state) {
                    case RESET:
                        mRdgViewMode.animate().y(0);
                        break;
                    case PULL_TO_REFRESH:
                        mRdgViewMode.animate().y(-mRdgViewMode.getHeight());
                        break;
                    case MANUAL_REFRESHING:
                        mRdgViewMode.animate().y(
                                -MediaUtils326.dpToPx(app.getApplicationContext(),48));
                        break;
                }
            }
        });
        mGvCruiseGallery.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // The first touch scroll after a load lets onScroll update the date label;
                // initCruiseList sets isFirstTime again.
                if (scrollState == SCROLL_STATE_TOUCH_SCROLL) {
                    isFirstTime = false;
                }
            }
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {
                // Past paging. Example: with 32 rows, mDownPageIndex 33 and firstVisibleItem 2,
                // nextIdx is 34, above both, so page 33 is requested and mDownPageIndex becomes
                // 65. Once 64 rows are loaded, the next request waits until nextIdx exceeds 65,
                // which first happens at firstVisibleItem 34.
                if (mDownPageIndex>0 && totalItemCount >= GRID_BLOCK_SIZE) {
                    int nextIdx = firstVisibleItem + GRID_BLOCK_SIZE;
                    if (nextIdx > totalItemCount ) {
                        if (nextIdx > mDownPageIndex) {
                            getCruiseListNextPast();
                        }
                    }
                }
                // At the top with a future side, only a prefetch of the next newer page is made
                // (cacheflag true). getCruiseList does nothing once that page is cached, and a
                // pull then consumes it.
                if (mUpPageIndex<0 && firstVisibleItem==0) {
                    getCruiseListNextFuture(true);
                }
                if (!isFirstTime) {
                    if (mGvMode==MODE_TAKE || mGvMode==MODE_POST) {
                        // The label follows a row a little below the top: past position 4 the
                        // index moves 4 further, so firstVisibleItem 8 reads row 12. Columns 7 and
                        // 12 are mark_date and create_date in the projection, and the tag feeds
                        // the date picker.
                        int pos = firstVisibleItem;
                        if(pos>4) {
                            pos += 4;
                        }
                        if (pos < totalItemCount) {
                            Cursor c = (Cursor) mAdapter.getItem(pos);
                            if (c != null) {
                                long date;
                                if (mGvMode==MODE_TAKE) {
                                    date = c.getLong(7);
                                } else {
                                    date = c.getLong(12);
                                }
                                mTxViewLabel.setText(FormatUtils326.strMatchLongDate(date));
                                mTxViewLabel.setTag(date);
                            }
                        }
                    }
                }
            }
        });

        mRdgViewMode = (RadioGroup)vFg.findViewById(R.id.rdgViewMode);
        // Duration shared by the mode bar's y animations in onPullEvent and onStop.
        mRdgViewMode.animate().setDuration(300);
        rdoVmPost.setOnCheckedChangeListener(
                new RadioButton.OnCheckedChangeListener(){
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
               if (isChecked) {
                   // Each mode button zeroes the future side and the start time, so onRefresh,
                   // reached through setRefreshing, takes the initCruiseList branch and reloads
                   // from now in the new order. mChangeViewModeFlag keeps mLastUpdate across that
                   // reload.
                   mChangeViewModeFlag = true;
                   mGvMode = MODE_POST;
                   mFutureFlag = true;
                   mUpPageIndex = 0;
                   mScope.mStartTime = CruiseConfig.NULL_TIME;
                   mGvCruiseGallery.setRefreshing();
               }
            }
        });
        rdoVmTake.setOnCheckedChangeListener(
                new RadioButton.OnCheckedChangeListener(){
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    mChangeViewModeFlag = true;
                    mGvMode = MODE_TAKE;
                    // Only the TAKE mode gives CruiseLocalSaver a false future flag.
                    mFutureFlag = false;
                    mUpPageIndex = 0;
                    mScope.mStartTime = CruiseConfig.NULL_TIME;
                    mGvCruiseGallery.setRefreshing();
                }
            }
        });
        rdoVmSuteki.setOnCheckedChangeListener(
                new RadioButton.OnCheckedChangeListener(){
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    mChangeViewModeFlag = true;
                    mGvMode = MODE_SUTEKI;
                    mFutureFlag = true;
                    mUpPageIndex = 0;
                    mScope.mStartTime = CruiseConfig.NULL_TIME;
                    mGvCruiseGallery.setRefreshing();
                }
            }
        });
        rdoVmView.setOnCheckedChangeListener(
                new RadioButton.OnCheckedChangeListener(){
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    mChangeViewModeFlag = true;
                    mGvMode = MODE_VIEW;
                    mFutureFlag = true;
                    mUpPageIndex = 0;
                    mScope.mStartTime = CruiseConfig.NULL_TIME;
                    mGvCruiseGallery.setRefreshing();
                }
            }
        });

        loMoveBar = (LinearLayout) vFg.findViewById(R.id.loMoveBar);
        loScopeBar = (FrameLayout) vFg.findViewById(R.id.loScopeBar);

        loGalleryFrame = (FrameLayout) vFg.findViewById(R.id.loGalleryFrame);
        txMsg = (TextView) vFg.findViewById(R.id.tx_msg_boad);

        btnMoveClose.animate().setDuration(300);
        btnMove.animate().setDuration(300);
        btnScope.animate().setDuration(300);
        loMoveBar.animate().setDuration(300);
        loScopeBar.animate().setDuration(300);

        // Opens the move bar from the message board's top edge, sliding the scope button off the
        // right edge and the move button off the left. The scope bar below opens the same way.
        btnMove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loMoveBar.setY(txMsg.getY());
                loMoveBar.setVisibility(View.VISIBLE);
                btnScope.animate().x(loGalleryFrame.getWidth());
                btnMove.animate().x(-v.getWidth());
                loMoveBar.animate().y(txMsg.getY() - loMoveBar.getHeight());
            }
        });
        // Reverses the opening: both buttons return to their edges and the bar slides back down to
        // the message board's top.
        btnMoveClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btnScope.animate().x(loGalleryFrame.getWidth() - btnScope.getWidth());
                btnMove.animate().x(0);
                loMoveBar.animate().y(txMsg.getY());
            }
        });

        btnScope.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loScopeBar.setY(txMsg.getY());
                loScopeBar.setVisibility(View.VISIBLE);
                btnScope.animate().x(loGalleryFrame.getWidth());
                btnMove.animate().x(-v.getWidth());
                loScopeBar.animate().y(txMsg.getY() - loScopeBar.getHeight());
            }
        });
        btnScopeClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btnScope.animate().x(loGalleryFrame.getWidth() - btnScope.getWidth());
                btnMove.animate().x(0);
                loScopeBar.animate().y(txMsg.getY());
            }
        });

        btnCurrentLocation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Requests a fix, which arrives in onMyLocationChange and is centred with the
                // standard range app.scopeStd; the move bar closes at once.
                mGetCurenntDistance = app.scopeStd;
                getNewCurrentLocation();
                btnScope.animate().x(loGalleryFrame.getWidth() - btnScope.getWidth());
                btnMove.animate().x(0);
                loMoveBar.animate().y(txMsg.getY());
            }
        });
        btnLocationMark.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The chosen mark comes back as request 1002 in onActivityResult, in the KEY_SCOPE
                // extra.
                Intent intent = new Intent(
                        app.getApplicationContext(), LocationMarkActivity.class);
                intent.putExtra(KEY_SCOPE,mScope);
                startActivityForResult(intent, 1002);
                btnScope.animate().x(loGalleryFrame.getWidth() - btnScope.getWidth());
                btnMove.animate().x(0);
                loMoveBar.animate().y(txMsg.getY());
            }
        });
        btnMap.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the map in select mode; the selected scope returns as request 1001 under
                // "scopeData".
                Intent intent = new Intent(
                        app.getApplicationContext(), MapActivity.class);
                intent.putExtra("scopeData", mScope);
                intent.putExtra("mapview_mode", MapActivity.MODE_SELECT);
                startActivityForResult(intent, 1001);
                btnScope.animate().x(loGalleryFrame.getWidth() - btnScope.getWidth());
                btnMove.animate().x(0);
                loMoveBar.animate().y(txMsg.getY());
            }
        });

        loScopeLabel.setVisibility(View.GONE);
        mScopeBar = (SeekBar)vFg.findViewById(R.id.skbScope);
        // Dragging updates the scope and the range label on each step; the list reloads only when
        // the touch ends.
        mScopeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                loScopeLabel.setVisibility(View.GONE);
                initCruiseList(mGvMode,mScope);
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                loScopeLabel.setVisibility(View.VISIBLE);
            }
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                                          boolean fromUser) {
                // Programmatic changes other than those from the pin and world icons are ignored
                // here, so the setProgress in changeScope leaves the scope as it is.
                if (fromUser || isPointButnPush) {
                    ScopeHelper.changeScopeByProgress(mScope, progress);
                    txScopeValue.setText(ScopeHelper.getDistanceToString(getActivity(),mScope,2));
                    if (isPointButnPush) {
                        isPointButnPush = false;
                        initCruiseList(mGvMode,mScope);
                    }
                }
            }
        });
        icPinPoint.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isPointButnPush = true;
                // setProgress runs onProgressChanged before it returns, so the new range is
                // applied and the list reloaded while the flag is still raised.
                mScopeBar.setProgress(0);
                // Cleared here too, for a bar already at 0 (no onProgressChanged).
                isPointButnPush = false;
            }
        });
        icWorld.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isPointButnPush = true;
                // Maximum progress; the reload goes the same way as for the pin icon.
                mScopeBar.setProgress(mScopeBar.getMax());
                isPointButnPush = false;
            }
        });
        return vFg;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.cruise_gallery, menu);
        mMiCruise = menu.findItem(R.id.action_cruise);
        mMiMyPage = menu.findItem(R.id.action_mypage);
        mMiCamera = menu.findItem(R.id.action_camera);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // The three menu items are hidden while the drawer is opening or open, or while the
        // overlay shows.
        if (!((MainActivity)mActivity).mDrawerPreOpen &&
                !((MainActivity)mActivity).mDrawerLayout.isDrawerOpen(((MainActivity) mActivity).mDrawerMenu) &&
                !((MainActivity)mActivity).mOverlay.isShow()) {
            mMiCruise.setVisible(true);
            mMiMyPage.setVisible(true);
            mMiCamera.setVisible(true);
        } else {
            mMiCruise.setVisible(false);
            mMiMyPage.setVisible(false);
            mMiCamera.setVisible(false);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Log.d("CruiseGalleryFragment","☆onActivityCreate");

        // The binder is set before the adapter is attached, so the first rows already go through
        // setViewValue.
        mAdapter.setViewBinder(this);
        mGvCruiseGallery.setAdapter(mAdapter);
        LoaderManager lm = getLoaderManager();
        // initLoader reuses existing loaders after recreation. The saver and address loaders get
        // their real arguments later, through restartLoader.
        lm.initLoader(LOADER_CRUISE_CURSOR, null, this);
        lm.initLoader(LOADER_CRUISE_SAVER, null, cruiseSaverCallback);
        lm.initLoader(LOADER_MAP_ADDRESS, null, cruiseAddressLoaderCallback);

        // Without initFin, the list starts only when cruiseListStart is called.
        if (mInitFinFlag) {
            Log.d("CruiseGalleryFragment","initFin ok call change scope");
            changeScope(mScope,true);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Scope ck;
        // Both results are taken only when the returned scope exists and is enabled; changeScope
        // then records a back step.
        switch (requestCode) {
            case 1001:
                if (resultCode == Activity.RESULT_OK) {
                    if (data != null) {
                        ck = data.getParcelableExtra("scopeData");
                        if (ck != null && ck.mEnabled) {
                            mScope = data.getParcelableExtra("scopeData");
                            changeScope(mScope,true);
                        }
                    }
                }
                break;
            case 1002:
                if (resultCode == Activity.RESULT_OK) {
                    if (data != null) {
                        ck = data.getParcelableExtra(KEY_SCOPE);
                        if (ck != null && ck.mEnabled) {
                            mScope = data.getParcelableExtra(KEY_SCOPE);
                            changeScope(mScope,true);
                        }
                    }
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.d("CruiseGalleryFragment","☆onStart");
        // Sends one screen-view hit to the app tracker on each start.
        Tracker t = app.getTracker(CruiseApp.TrackerName.APP_TRACKER);
        t.setScreenName("CRUISE Cruise Gallery");
        t.send(new HitBuilders.AppViewBuilder().build());
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d("CruiseGalleryFragment","☆onResume");
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d("CruiseGalleryFragment","☆onPause");
    }

    /**
     * Pending list requests are cancelled and the busy flag and their keep-screen-on flag cleared,
     * so no callback arrives after stop and the next start can reload.
     */
    @Override
    public void onStop() {
        app.rqueue.cancelAll(TAG_API_CRUISE_LIST);
        mActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        isListIniting = false;
        closeRefreshView();
        // Puts the mode bar back in case a pull left it raised.
        mRdgViewMode.animate().y(0);
        super.onStop();
        Log.d("CruiseGalleryFragment","☆onStop");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Log.d("CruiseGalleryFragment","☆onDestroyView");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d("CruiseGalleryFragment","☆onDestroy");
    }

    @Override
    public void onDetach() {
        super.onDetach();
        Log.d("CruiseGalleryFragment","☆onDetach");
    }

    public void cruiseListStart() {
        // Loads only when the grid is empty, so a repeated call does not reset paging.
        if (mAdapter.isEmpty()) {
            changeScope(mScope,true);
        }
    }

    //**************
    //***DataLoader
    //**************
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Log.d("CruiseGalleryFragment", "☆onCreateLoader<Cursor>");
        // The column order is fixed, because setViewValue and onScroll read by index: 0 _id, 1
        // chip_id, 2 thumbnail, 5 and 6 latitude and longitude, 7 mark_date, 10 suteki_count, 11
        // view_count, 12 create_date.
        String [] projection = {
                "_id",
                "chip_id",
                "net_img_thumbnail",
                "net_img_medium",
                "net_img_src",
                "latitude",
                "longitude",
                "mark_date",
                "title",
                "comment",
                "suteki_count",
                "view_count",
                "create_date",
                "up_date"
        };
        String order;
        String select = null;
        // The order comes from mGvMode at creation, so initCruiseList sets the mode before
        // restartLoader. With no selection, the grid shows every row in the provider.
        switch (mGvMode) {
            case MODE_TAKE:
                order = "mark_date DESC";
                break;
            case MODE_SUTEKI:
                order = "suteki_count DESC";
                break;
            case MODE_VIEW:
                order = "view_count DESC";
                break;
            case MODE_POST:
            default:
                order = "create_date DESC";
                break;
        }
        return new CursorLoader(getActivity(), CruiseData.CONTENT_URI,
                projection, select, null, order);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        Log.d("CruiseGalleryFragment", "☆onLoadFinished Loader<Cursor>");
        mAdapter.swapCursor(data);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        Log.d("CruiseGalleryFragment", "☆onLoaderReset Loader<Cursor>");
        mAdapter.swapCursor(null);
    }

    //****************
    //***CruiseList
    //****************
    @Override
    public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
        ((CruiseItemView)view).setCruiseItemListener(this);
        // Rows at the first four positions get a 48dp top margin and the last row a 64dp bottom
        // margin, scaled by app.density; a row that is both among the first four and last gets
        // only the top margin. At density 2 the margins are 96 and 128 pixels.
        int pos = cursor.getPosition();
        int topMargin = 0;
        int bottomMargin = 0;
        if (pos<4) {
            topMargin = (int)(48f * app.density);
        }else if (cursor.isLast()) {
            bottomMargin = (int)(64f * app.density);
        }
        // Returns what setValues returns; SimpleCursorAdapter uses that result to decide whether
        // to apply its own binding.
        return ((CruiseItemView)view).setValues(app.volleyImageLoader, pos,
                cursor.getLong(0),
                cursor.getLong(1),
                cursor.getString(2),
                cursor.getDouble(5),
                cursor.getDouble(6),
                cursor.getLong(7),
                cursor.getLong(12),
                cursor.getLong(11),
                cursor.getInt(10),
                mGvMode, mLastUpdate, topMargin, bottomMargin);
    }

    @Override
    public void onCruiseItemClick(CruiseItemView v) {
        Intent intent = new Intent(app.getApplicationContext(),
                PictureViewCruiseActivity.class);
        // The picture viewer opens at the frame tag negated, with the same mLastUpdate and mode
        // the grid uses.
        intent.putExtra(PictureViewCruisePageAdapter.KEY_POS,-(Integer)v.mFrame.getTag());
        intent.putExtra("lastUpdate",mLastUpdate);
        intent.putExtra(KEY_MODE, mGvMode);
        startActivity(intent);
    }

    @Override
    public void onCruiseItemLongClick(CruiseItemView v) {
        // Coordinates of exactly 0,0 count as no location. Otherwise the scope centres on the item
        // with the long-tap range, and a back step is recorded.
        if (v.mLatitude != 0 || v.mLongitude != 0) {
            ScopeHelper.setCenterDistance(mScope,
                    v.mLatitude, v.mLongitude, app.scopeLongTap);
            changeScope(mScope,true);
        }
    }

    /**
     * backボタンフック用
     * @return true=backスコープ有り,cruiseリスト再取得 / false=backスコープ無し
     */
    boolean onBackPressed() {
        // Goes back only one step: mBackScope is cleared and changeScope is called with canBack
        // false, so pressing back again returns false.
        if (mBackScope!=null) {
            mScope = mBackScope.clone();
            mBackScope = null;
            changeScope(mScope,false);
            return true;
        } else {
            return false;
        }
    }

    private void closeRefreshView() {
        // Cleared even when there is no refresh view, because the failure branch of initCruiseList
        // and every load end rely on it to unblock paging.
        isListIniting = false;
        if (mRefreshView!=null) {
            mRefreshView.setKeepScreenOn(false);
            mRefreshView.onRefreshComplete();
            mRefreshView = null;
        }
    }

    /**
     * Restarts the list for a mode and scope. It empties the cache and the provider, recreates the
     * cursor loader, and resets the frontiers from scope.mStartTime. It then labels the header,
     * requests past page 1 plus prefetches, and saves the scope. It does nothing while a reload
     * runs.
     */
    private void initCruiseList(int order, Scope scope) {
        if (!isListIniting) {
            if (mChangeViewModeFlag) {
                mChangeViewModeFlag = false;
            } else {
                mLastUpdate = app.lastUpdate;
            }
            Activity activity = getActivity();
            if (activity!=null && scope!=null) {
                isListIniting = true;
                cacheMap.clear();
                // Every row is deleted, so the grid empties before the new pages arrive.
                activity.getContentResolver().delete(CruiseData.CONTENT_URI, null, null);
                mGvMode = order;
                try {
                    getLoaderManager().restartLoader(LOADER_CRUISE_CURSOR, null, this);
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }

                long dt;
                // Without a start time, paging starts now and has no future side. With one, the
                // start time is the pivot and mUpPageIndex -1 opens the future side, as after a
                // date is chosen in onDateSet.
                if (scope.mStartTime == CruiseConfig.NULL_TIME) {
                    dt = System.currentTimeMillis();
                    mUpPageIndex = 0;
                } else {
                    dt = scope.mStartTime;
                    mUpPageIndex = -1;
                }
                mDownPageIndex = 1;

                switch (mGvMode) {
                    case MODE_VIEW:
                        mTxViewLabel.setText(R.string.order_view);
                        mTxViewLabel.setTag(null);
                        break;
                    case MODE_SUTEKI:
                        mTxViewLabel.setText(R.string.order_suteki);
                        mTxViewLabel.setTag(null);
                        break;
                    case MODE_TAKE:
                        mTxViewLabel.setText(R.string.order_take);
                        // The tag gives the date picker its starting day.
                        mTxViewLabel.setTag(dt);
                        break;
                    case MODE_POST:
                        mTxViewLabel.setText(R.string.order_post);
                        mTxViewLabel.setTag(dt);
                        break;
                    default:
                        mTxViewLabel.setText("");
                        mTxViewLabel.setTag(null);
                        break;
                }
                txMsg.setText(ScopeHelper.toString(activity,scope));
                isFirstTime = true;

                if (mDownPageIndex > 0) {
                    // The second call reads mDownPageIndex after the first has advanced it, so it
                    // prefetches the following page: page 1 is fetched and page 33 cached. The
                    // future side is only prefetched here (page 1 under key -1); a pull fetches it
                    // for real.
                    getCruiseList(activity, scope, order, ApiCruiseList.VECTOR_DESC, mDownPageIndex, false);
                    getCruiseList(activity, scope, order, ApiCruiseList.VECTOR_DESC, mDownPageIndex, true);
                }
                if (mUpPageIndex < 0) {
                    getCruiseList(activity, scope, order, ApiCruiseList.VECTOR_ASC, -mUpPageIndex, true);
                }
                // Only enabled scopes are passed to app.saveScope.
                if (scope.mEnabled) {
                    app.saveScope(scope.mCenterLat, scope.mCenterLng, scope.mRDegree);
                }
            } else {
                // Without an activity or a scope, nothing is requested and both directions are
                // ended.
                closeRefreshView();
                mUpPageIndex = 0;
                mDownPageIndex = 0;
            }
        }
    }

    private void getCruiseListNextPast() {
        // Fetches the next past page and prefetches the one after it; skipped during a reload or
        // once the past is exhausted.
        if (!isListIniting) {
            if (mDownPageIndex!=0) {
                Activity activity = getActivity();
                if (activity != null) {
                    getCruiseList(activity,mScope, mGvMode, ApiCruiseList.VECTOR_DESC,mDownPageIndex,false);
                    getCruiseList(activity,mScope, mGvMode, ApiCruiseList.VECTOR_DESC,mDownPageIndex,true);
                }
            }
        }
    }

    private void getCruiseListNextFuture(boolean cacheflag) {
        // With cacheflag (from onScroll) only the prefetch is made. Without it (from onRefresh),
        // the next future page is fetched for real and the one after is prefetched.
        if (!isListIniting) {
            if (mUpPageIndex!=0) {
                Activity activity = getActivity();
                if (activity != null) {
                    if (cacheflag) {
                        getCruiseList(activity, mScope, mGvMode, ApiCruiseList.VECTOR_ASC, -mUpPageIndex, true);
                    } else {
                        getCruiseList(activity, mScope, mGvMode, ApiCruiseList.VECTOR_ASC, -mUpPageIndex, false);
                        getCruiseList(activity, mScope, mGvMode, ApiCruiseList.VECTOR_ASC, -mUpPageIndex, true);
                    }
                }
            }
        }
    }

    /**
     * Handles one request for a page index in a direction. A real request (cacheflag false)
     * advances the frontier, then uses the cached page if there is one or goes to the network. A
     * prefetch changes no index, only fills cacheMap, and does nothing if the page is already
     * cached.
     */
    private synchronized void getCruiseList(
            Context context, final Scope scope, final int order,
            final int vector, final int index, final boolean cacheflag) {
        double slat = 0;
        double wlng = 0;
        double nlat = 0;
        double elng = 0;
        long startDate;
        Log.d("getCruiseList","★Scope StartDate:" + FormatUtils326.strMatchLongDateTime(scope.mStartTime));
        final int cix = getCacheIndex(vector, index);
        // Runs only for a page at or beyond the frontier on its side while that side is open: a
        // past key needs cix >= mDownPageIndex with mDownPageIndex non-zero, and a future key
        // needs cix <= mUpPageIndex with mUpPageIndex non-zero. With mDownPageIndex 33, key 1 is
        // skipped and key 33 goes ahead.
        if(cix!=0 && (cix <= 0 || (cix >= mDownPageIndex && mDownPageIndex != 0))
                && (cix >= 0 || (cix <= mUpPageIndex && mUpPageIndex != 0))) {
            if (!cacheflag) {
                Activity acv = getActivity();
                // The screen stays on until the saver callback or closeRefreshView ends the load.
                if (acv!=null) {
                    acv.getWindow().addFlags(
                            WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }
                // Advances by one page: key 33 sets mDownPageIndex to 65, and key -1 sets
                // mUpPageIndex to -33.
                if (cix > 0) {
                    mDownPageIndex = cix + GRID_BLOCK_SIZE;
                } else {
                    mUpPageIndex = cix - GRID_BLOCK_SIZE;
                }
            }

            String cv = cacheMap.get(cix);
            if(cv!=null) {
                if (!cacheflag) {
                    cacheMap.remove(cix);
                    Log.d("getCruiseList", "cash:" + index);
                    // An empty cached page, or one shorter than a block, ends paging in its
                    // direction. Ending the future side also drops the start time, so the next
                    // pull reloads from now.
                    if (TextUtils.isEmpty(cv)) {
                        if (cix > 0) {
                            mDownPageIndex = 0;
                        } else {
                            mUpPageIndex = 0;
                            scope.mStartTime = CruiseConfig.NULL_TIME;
                        }
                        cruiseSaverCallback.onLoadFinished(null,null);
                    } else {
                        try {
                            JSONArray cl = new JSONArray(cv);
                            if (cl.length() < GRID_BLOCK_SIZE) {
                                if (cix > 0) {
                                    mDownPageIndex = 0;
                                } else {
                                    mUpPageIndex = 0;
                                    scope.mStartTime = CruiseConfig.NULL_TIME;
                                }
                            }
                            // This is the same bundle the network path builds, so the saver gets
                            // cached and fresh pages alike.
                            Bundle bundle = new Bundle();
                            bundle.putInt("count", cl.length());
                            bundle.putString("chiplist", cv);
                            bundle.putBoolean(KEY_FUTURE, mFutureFlag);
                            bundle.putInt("vector", vector);
                            try {
                                // forceLoad starts the restarted saver at once.
                                getLoaderManager().restartLoader(LOADER_CRUISE_SAVER, bundle, cruiseSaverCallback)
                                        .forceLoad();
                            } catch (IllegalStateException e) {
                                e.printStackTrace();
                                // If the loader cannot be restarted, the load is ended, so the
                                // refresh view and the busy flag do not stay set.
                                cruiseSaverCallback.onLoadFinished(null,null);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            cruiseSaverCallback.onLoadFinished(null,null);
                        }
                    }
                }
            } else {
                Log.d("getCruiseList","nwk:"+index);
                // A world-range or disabled scope leaves the area at zero.
                if (scope!=null && scope.mEnabled && scope.mRDegree!=ScopeHelper.WORLD_DEGREE) {
                    slat = scope.mSouthLat;
                    wlng = scope.mWestLng;
                    nlat = scope.mNorthLat;
                    elng = scope.mEastLng;
                }
                // The start date is the scope's pivot, or now; both sides page from it.
                if (scope!=null && scope.mStartTime != CruiseConfig.NULL_TIME) {
                    startDate = scope.mStartTime;
                } else {
                    startDate = System.currentTimeMillis();
                }

                ApiCruiseList apiCruiseList = new ApiCruiseList(context, CruiseConfig.DEV_FLAG){
                    @Override
                    protected void ResultOK(String token, JSONArray chipList, int cindex,  boolean cacheflag) {
                        // Every result saves its token with code 0 and the current time.
                        app.saveToken(token, 0, System.currentTimeMillis());
                        // Prefetch results only fill cacheMap, keyed by cindex; getCruiseList looks
                        // entries up by the signed key from getCacheIndex, and the code below
                        // takes cindex > 0 as the past side.
                        if (cacheflag) {
                            if (chipList==null || chipList.length()==0) {
                                cacheMap.put(cindex, "");
                            } else {
                                cacheMap.put(cindex, chipList.toString());
                            }
                        } else {
                            // A real request that returns nothing, or a short page, ends its
                            // direction just as the cached path does; a non-empty page goes to the
                            // saver.
                            if (chipList==null || chipList.length()==0) {
                                if (cindex > 0) {
                                    mDownPageIndex = 0;
                                } else {
                                    mUpPageIndex = 0;
                                    scope.mStartTime = CruiseConfig.NULL_TIME;
                                }
                                cruiseSaverCallback.onLoadFinished(null,null);
                            } else {
                                if (chipList.length() < GRID_BLOCK_SIZE) {
                                    if (cindex > 0) {
                                        mDownPageIndex = 0;
                                    } else {
                                        mUpPageIndex = 0;
                                        scope.mStartTime = CruiseConfig.NULL_TIME;
                                    }
                                }
                                Bundle bundle = new Bundle();
                                bundle.putInt("count", chipList.length());
                                bundle.putString("chiplist", chipList.toString());
                                bundle.putBoolean(KEY_FUTURE, mFutureFlag);
                                bundle.putInt("vector", vector);
                                try {
                                    getLoaderManager().restartLoader(
                                            LOADER_CRUISE_SAVER, bundle, cruiseSaverCallback).forceLoad();
                                } catch (IllegalStateException e) {
                                    e.printStackTrace();
                                    closeRefreshView();
                                }
                            }
                        }
                    }
                    @Override
                    protected void ResultError(String token, boolean cacheflag, int errCd, String errMsg) {
                        // On error the token is saved with the error code. A real request ends the
                        // refresh, and the message is shown as a toast for both kinds of request.
                        app.saveToken(token,errCd);
                        if (!cacheflag) {
                            closeRefreshView();
                        }
                        Toast.makeText(app.getApplicationContext(), errMsg, Toast.LENGTH_LONG).show();
                    }
                };

                // The area is sent as north, west, south, east. Requests go through app.rqueue
                // under TAG_API_CRUISE_LIST with the current token.
                apiCruiseList.setBasicParam(
                        app.mineniaId, app.themeId)
                        .setListParam(order, startDate, vector, index, GRID_BLOCK_SIZE)
                        .setArea(nlat, wlng, slat, elng)
                        .exec(app.rqueue, app.token, cacheflag, TAG_API_CRUISE_LIST);
            }
        }
    }

    /**
     * Signs the page index by direction: ASC page 33 becomes key -33, while DESC page 33 stays 33.
     */
    private int getCacheIndex(int vector, int index) {
        if (vector == ApiCruiseList.VECTOR_ASC) {
            return -index;
        } else {
            return index;
        }
    }

    //**************
    //***Get GPS
    //**************
    private void getNewCurrentLocation() {
        // Asks the host for its best fix; the answer comes back to this fragment as the location
        // listener.
        Log.d("CruiseGalleryFragment","getNewCurrentLocation");
        if (mActivity!=null && !mActivity.isFinishing()) {
            ((MainActivity)mActivity).getBestCurrentLocation(this);
        }

    }

    @Override
    public void onMyLocationChange(Location location) {
        Log.d("CGF onMyLocationChange","called");
        // The overlay is hidden when a fix or its failure arrives. A null fix reaches changeScope
        // as a null scope, which shows the no-position message and empties the grid.
        if (mActivity!=null && !mActivity.isFinishing()) {
            ((MainActivity) mActivity).mOverlay.hide();
        }
        if(location != null) {
            Log.d("CGF onMyLocationChange","location ok");
            ScopeHelper.setCenterDistance(mScope,
                    location.getLatitude(), location.getLongitude(),
                    mGetCurenntDistance);
            changeScope(mScope,true);
        } else {
            Log.d("CGF onMyLocationChange","location NULL");
            changeScope(null,true);
        }
    }

    @Override
    public void onMyLocationCancel() {
        Log.d("CGF onMyLocationChange","location cancel");
        // On cancel the library's default location is used; the range is its accuracy when a range
        // was asked for, and 0 otherwise.
        Location location = GPSLib.getDefaultLocation();
        float dist = mGetCurenntDistance>0?location.getAccuracy():0;
        ScopeHelper.setCenterDistance(mScope,
                location.getLatitude(), location.getLongitude(), dist);
        changeScope(mScope,true);
    }

    //**************
    //***Scope area
    //**************
    void changeScope(Scope scope, boolean canBack) {
        // With canBack, the last accepted scope becomes the back target. Both frontiers are
        // zeroed, so the refresh that follows runs initCruiseList.
        mBackScope = canBack && (mPreBackScope!=null) ? mPreBackScope.clone() : null;
        mUpPageIndex = 0;
        mDownPageIndex = 0;
        // Outcome: 1 applies the scope now; 0 waits for a GPS fix, after which onMyLocationChange
        // or onMyLocationCancel call back in; -1 means there is no position at all.
        int ck = 1;
        if (scope==null) {
            ck = -1;
        } else if(!scope.mEnabled) {
            // A disabled scope is filled in this order: the saved scope, then the current GPS
            // position with the range at start, then the saved position with the range at start
            // (app.scopeIni metres; 0 is the whole world). A saved position of exactly 0,0 counts
            // as none.
            if (app.saveScope && (app.saveLat != 0 || app.saveLng != 0)) {
                ScopeHelper.setCenterDegree(scope,app.saveLat, app.saveLng, app.saveDegree);
                Log.d("CGFragment Last Scope(1)",scope.toString());
            } else {
                Location loc = mGpsLib.getCurrentLocation();
                if (loc != null) {
                    ScopeHelper.setCenterDistance(scope, loc.getLatitude(), loc.getLongitude(), app.scopeIni);
                    Log.d("CGFragment Current Scope(2)",scope.toString());
                } else {
                    if (app.saveLat == 0 && app.saveLng == 0) {
                        ck = 0;
                        // The range at start is later passed to setCenterDistance by
                        // onMyLocationChange; onMyLocationCancel passes 0 (the whole world) for 0.
                        mGetCurenntDistance = app.scopeIni;
                        getNewCurrentLocation();
                        Log.d("CGFragment Current Scope(4)",scope.toString());
                    } else {
                        ScopeHelper.setCenterDistance(scope, app.saveLat, app.saveLng, app.scopeIni);
                        Log.d("CGFragment Last Scope(3)",scope.toString());
                    }
                }
            }
        }
        switch (ck) {
            case 1:
                // Copies keep later in-place edits of the passed scope from changing the back
                // target. Callers often pass mScope itself after moving its centre.
                mScope = scope.clone();
                mPreBackScope = scope.clone();
                mScopeBar.setEnabled(true);
                // Setting progress from code leaves the scope as it is, since the range listener
                // ignores changes not made by the user.
                mScopeBar.setProgress(
                        ScopeHelper.getProgress(mScope));
                // Starts the refresh, which reloads through onRefresh.
                mGvCruiseGallery.setRefreshing();
                // A missing address starts a lookup whose result fills the message board;
                // otherwise the scope text is shown directly.
                if (TextUtils.isEmpty(mScope.mAddress)) {
                    Bundle args = new Bundle();
                    args.putDouble("lat", mScope.mCenterLat);
                    args.putDouble("lng", mScope.mCenterLng);
                    try {
                        getLoaderManager().restartLoader(LOADER_MAP_ADDRESS,args,cruiseAddressLoaderCallback).forceLoad();
                    } catch ( IllegalStateException e) {
                        e.printStackTrace();
                    }
                } else {
                    txMsg.setText(ScopeHelper.toString(getActivity(),mScope));
                    txMsg.requestFocus();
                }
                Log.d("CGFragment scope check","ok");
                break;
            case 0:
                break;
            case -1:
                // No back step is kept and the grid is emptied; paging stays ended, since the
                // frontiers were zeroed above.
                mPreBackScope = null;
                Activity activity = getActivity();
                if (activity!=null) {
                    activity.getContentResolver().delete(CruiseData.CONTENT_URI, null, null);
                }
                txMsg.setText(getString(R.string.msg_no_lat_lng_scope));
                txMsg.requestFocus();
                Log.d("CGFragment scope check","ng");
                break;
        }
    }

    @Override
    public void onDateSet(DatePickerDialog datePickerDialog,int year,int month,int day) {
        // Without a scope, one is built on the default location with its accuracy as the range.
        if (mScope==null) {
            mScope = new Scope();
            Location loc = GPSLib.getDefaultLocation();
            ScopeHelper.setCenterDistance(mScope, loc.getLatitude(), loc.getLongitude(),loc.getAccuracy());
        }
        Calendar cal = Calendar.getInstance();
        // Today means no start time, so paging runs from now. Another day pins the start to
        // 23:59:59 of that day: picking a past day lists items up to its end toward the past and
        // opens the future side for later ones.
        if (year==cal.get(Calendar.YEAR) && month==cal.get(Calendar.MONTH) && day==cal.get(Calendar.DAY_OF_MONTH)) {
            mScope.mStartTime = CruiseConfig.NULL_TIME;
        } else {
            cal.set(year,month,day,23,59,59);
            mScope.mStartTime = cal.getTimeInMillis();
        }
        // Records a back step, so back returns to the scope and date in use before the pick.
        changeScope(mScope,true);
    }
}
