/*
 * Shows the user's own shared posts in a pull-to-refresh grid, backed by a CursorLoader over
 * SharedData sorted by mark_date, newest first. Server data reaches that table in two ways.
 * onStart and the reload menu item start SharedDbUpdateService in the background. A
 * pull-to-refresh runs a chain inside the fragment: syncServerData fetches one block from the chip
 * list API, the sync loader saves it, and that loader's finish callback calls syncServerData again
 * for the next block until a finisher flag is set. Tapping a post opens a viewer or a retry
 * dialog, chosen by its upload status, and the dialog's answer returns through onDialogClicked.
 * The shared state is mRefreshView, mMiReload and txMyPageMsg, which refresh, sync, listUpdate and
 * uploadProgress all update.
 */
package com.minenia.cruise.android;

import android.app.Activity;
import android.app.Fragment;
import android.app.LoaderManager;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.minenia.lib.ApiChipList;
import com.minenia.lib.ChipListData;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.evrofen.lib.base.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MySharedGalleryFragment extends Fragment
implements MySharedGalleryAdapter.MySharedGalleryAdapterListener,
MyDialogFragment.MyDialogListener {
    /**
     * Chip-list API requests are queued under this tag so onStop can cancel them together; the
     * four dialog tags are compared in onDialogClicked to tell which retry dialog answered.
     */
    static final String TAG_API_SHARED_CHIP_LIST = "API_SHARED_CHIP_LIST";
    static final String TAG_RETRY_ADD_DIALOG = "RETRY_ADD_DIALOG";
    static final String TAG_RETRY_DEL_DIALOG = "RETRY_DEL_DIALOG";
    static final String TAG_RETRY_EDIT_DIALOG = "RETRY_EDIT_DIALOG";
    static final String TAG_RETRY_TIMEOUT_DIALOG = "RETRY_TIMEOUT_DIALOG";
    
	/**
	 * Block size for a pull-to-refresh sync and the starting value of mUpdateLastIndex; the
	 * background service is sent DEFAULT_BACKGROUND_SINC_BLOCK instead.
	 */
	private static final int DEFAULT_UPDATE_COUNT = 30;
   	private static final int DEFAULT_LAST_INDEX = DEFAULT_UPDATE_COUNT;
	private static final int DEFAULT_BACKGROUND_SINC_BLOCK = 20;

    /**
     * Loader ids must differ within this fragment's LoaderManager, because restartLoader and
     * initLoader look loaders up by id.
     */
    private static final int LOADER_MY_SHARED_GALLERY = 0;
    private static final int LOADER_MY_SHARED_SYNC = 1;
    private static final int LOADER_SHARE_NET_TO_LOCAL_SAVER = 2;
    
	/**
	 * Display mode handed to the adapter; onCreateView always sets MODE_TIMELINE before the
	 * adapter is built.
	 */
	static final int MODE_TIMELINE = 0;
	static final int MODE_SUTEKI = 1;
	int mMode;
	
    /**
     * Bundle keys written when a retry dialog is built and read back in onDialogClicked.
     */
    private static final String KEY_SHARE_ID = "SHARE_ID";
    private static final String KEY_CRUISE_CHIP_ID = "CRUISE_CHIP_ID";
    
   	// リクエストコード
	private static final int REQ_EDIT = 101;
	
	private CruiseApp app;

	MySharedGalleryAdapter mAdapter;
	FrameLayout loGalleryFrame;
	PullToRefreshGridView mGridView;
	PullToRefreshBase<GridView> mRefreshView;
	
	// メッセージ表示
	TextView txMyPageMsg;
	ProgressBar mPgbListUpdate;
	
	private ImageLoader mImageLoader;
	ContentResolver mResolver;
	private MenuItem mMiCruise;
	private MenuItem mMiMyPage;
	private MenuItem mMiReload;
	private String mFinMsg;
	private String mProgressMsg;
	private String mCancelMsg;
	private boolean mDelayMsgFlg;
	
	/**
	 * Upper item index for the next pull-to-refresh; the menu reload sets it to 0, which
	 * syncServerData treats as no upper limit, and each pull resets it to 30 after use.
	 */
	private int mUpdateLastIndex;
	
	public static MySharedGalleryFragment newInstance() {
		return new MySharedGalleryFragment();
	}

	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		// Without this the options menu is never created, and mMiReload stays null.
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	    View vFg = inflater.inflate(R.layout.fragment_mypage, container, false);
	    loGalleryFrame = (FrameLayout)vFg.findViewById(R.id.loGalleryFrame);
	    txMyPageMsg = (TextView)vFg.findViewById(R.id.tx_mypage_msg_boad);
	    
	    // Each new view starts with a bounded first refresh of one block.
	    mUpdateLastIndex = DEFAULT_UPDATE_COUNT;
	    
	    mGridView = (PullToRefreshGridView)vFg.findViewById(R.id.gvGallery);
	    // Refresh can be pulled only from the top of the grid.
	    mGridView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
	    mGridView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<GridView>() {
			
	        @Override
	        public void onRefresh(PullToRefreshBase<GridView> refreshView) {
	        	// mMiReload is assigned in onCreateOptionsMenu, so this relies on the menu
	        	// existing by the time the user pulls.
	        	mMiReload.setEnabled(false);
	        	
	        	// 一応矛盾状態を回復しておく。
	            if(mRefreshView != null){
	            	// A refresh view still held from an earlier pull is completed first, so its
	            	// spinner and keep-screen-on flag are released before it is replaced.
	            	closeRefreshView();
	            }
	            mRefreshView = refreshView;
	            // The screen stays on for the whole block chain; closeRefreshView turns this off
	            // when the chain ends or fails.
	            mRefreshView.setKeepScreenOn(true);
	            
	            // For example, with the default last index of 30, start 1 plus block 30 gives 31,
	            // which is greater than 30, so the first response sets finisher and only one block
	            // is fetched.
	            syncServerData(1, DEFAULT_UPDATE_COUNT, mUpdateLastIndex, true);
	            mUpdateLastIndex = DEFAULT_UPDATE_COUNT;
	        }
	        
	    });
	    mPgbListUpdate = (ProgressBar)vFg.findViewById(R.id.pgbListUpdate);
	    // The bar has no range until the cursor loader reports a row count.
	    mPgbListUpdate.setMax(0);
	    
	    mMode = MODE_TIMELINE;
	    return vFg;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
        final Activity activity = getActivity();
	    app = (CruiseApp)activity.getApplication();
	    mImageLoader = ImageLoader.getInstance();
	    
		// Create an empty adapter we will use to display the loaded data.
		mResolver = activity.getContentResolver();
	    // The adapter starts with no cursor; the gallery loader's callbacks swap the cursor in and
	    // out.
	    mAdapter = new MySharedGalleryAdapter(activity, R.layout.item_shared_view, null,
				new String[] {"_id"}, new int[] {R.id.loSharedItemView}, 0);
	    mAdapter.setMode(mMode);
	    mAdapter.setMySharedGalleryAdapterListener(this);
	    mGridView.setAdapter(mAdapter);
	    // Both flags are false, so image loading continues while the grid scrolls or flings.
	    mGridView.setOnScrollListener(new PauseOnScrollListener(mImageLoader, false, false));
	    
	    mFinMsg = getString(R.string.block_loading_finish);
	    // The "[s]" and "[c]" placeholders in this text are replaced by the block start and block
	    // size in syncServerData.
	    mProgressMsg = getString(R.string.block_loading, 0, 1);
	    mCancelMsg = getString(R.string.block_loading_cancel);
	    // Records that the update service was running when the cursor last loaded, so the first
	    // load after the service ends delays the summary message.
	    mDelayMsgFlg = false;
	    
		LoaderManager loaderManager = getLoaderManager();
		
		// カーソルローダーを作成
		loaderManager.initLoader(LOADER_MY_SHARED_GALLERY, null, new LoaderManager.LoaderCallbacks<Cursor>() {
			    
		    @Override
		    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		    	
				Uri baseUri;
				String[] projection = new String[] {
						"_id",
						"link_chip_id",
						"chip_id",
						"up_status",
						"mark_date",
						"comment",
						"dvt_img_thumbnail",
						"net_img_thumbnail",
						"view_count",
						"suteki_count"};
				baseUri = SharedData.CONTENT_URI;
				// Newest mark_date first, so recently shared posts appear at the top of the grid.
				String sort = "mark_date" + " DESC";
				
		    	return new CursorLoader(
						activity, baseUri, projection, null, null, sort);
		    }

		    @Override
		    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
				mAdapter.swapCursor(cursor);
				// The progress bar range follows the number of rows currently shown.
				mPgbListUpdate.setMax(mAdapter.getCount());

				// While the background service is still writing rows, the summary message is held
				// back; the flag makes the next load after the service ends wait 3000 ms before
				// posting it.
				if(app != null && app.isServiceRunning(SharedDbUpdateService.class.getCanonicalName())){
					mDelayMsgFlg = true;
				} else {
					long delay = 0L;
					if(mDelayMsgFlg){
						delay = 3000L;
						mDelayMsgFlg = false;
					}
					
					// The Handler binds to the thread running onLoadFinished, so delayMsg runs
					// there.
					final Handler handler = new Handler();
					handler.postDelayed(delayMsg, delay);
				}
				
				// saveMyPage(2) is called only when rows exist and myPageCurrent is not already 2,
				// which avoids a repeated save on every load.
				if(mAdapter.getCount() > 0 && app != null && app.myPageCurrent != 2){
					app.saveMyPage(2);
				}
		    }
			
		    @Override
		    public void onLoaderReset(Loader<Cursor> loader) {
				mAdapter.swapCursor(null);
				mPgbListUpdate.setMax(0);
		    }
		});
		
		// Registering both saver loaders here reconnects these callbacks to any loaders with the
		// same ids that already exist when the fragment is recreated.
		loaderManager.initLoader(LOADER_SHARE_NET_TO_LOCAL_SAVER, null, ShareNetToLocalSaverCallbacks);
		loaderManager.initLoader(LOADER_MY_SHARED_SYNC, null, SyncSaverCallbacks);
	}

	@Override
	public void onStart() {
		super.onStart();
		
		// Time of the last shared-DB update; 0 means no update has been recorded.
		long upd = DBHelper.getInstance(app.getApplicationContext()).updSharedDB;
		// Three cases. If the service is running, reload stays disabled. If there has been no
		// update, or the last one is older than DB_UPDATE_TERM, a background sync starts from item
		// 1 with no upper index. Otherwise reload is enabled.
		if(app != null && app.isServiceRunning(SharedDbUpdateService.class.getCanonicalName())){
			if(mMiReload != null){
				mMiReload.setEnabled(false);
			}
		} else if(upd == 0L || (System.currentTimeMillis() - upd > CruiseConfig.DB_UPDATE_TERM)){
			if(mMiReload != null){
				mMiReload.setEnabled(false);
			}
        	mPgbListUpdate.setProgress(0);
    	    mPgbListUpdate.setMax(mAdapter.getCount());
			// A last index of 0 lets the service run past any fixed item count.
			syncSharedDataService(1, DEFAULT_BACKGROUND_SINC_BLOCK, 0, true);
		} else if(mMiReload != null){
			mMiReload.setEnabled(true);
		}
		
	    // Google Analytics 記録：Labelとして画面固有名を付加。
	    Tracker t = app.getTracker(CruiseApp.TrackerName.APP_TRACKER);
	    t.setScreenName("CRUISE My Page Posted");
	    t.send(new HitBuilders.AppViewBuilder().build());
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
	}
	

	@Override
	public void onStop() {
		super.onStop();

    	// cancel APIs
        app.rqueue.cancelAll(TAG_API_SHARED_CHIP_LIST);
        closeRefreshView();
	}

	
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.mypage_shared, menu);
        
		// These items stay null until the menu is inflated, which is why other methods check
		// mMiReload for null.
		mMiCruise = menu.findItem(R.id.action_cruise);
		mMiMyPage = menu.findItem(R.id.action_mypage);
		mMiReload = menu.findItem(R.id.action_reload_all);
    }

    @Override
    public void onPrepareOptionsMenu (Menu menu ){
    	super.onPrepareOptionsMenu ( menu ) ;

    	Activity activity = getActivity();
    	if(activity != null){
    		// All three items are hidden while the drawer is about to open or is open, or while
    		// the overlay is showing. Otherwise they are shown, and reload is enabled only if the
    		// update service is not running.
    		if(((MainActivity)activity).mDrawerPreOpen
    				|| ((MainActivity)activity).mDrawerLayout.isDrawerOpen(((MainActivity)activity).mDrawerMenu)
    				|| ((MainActivity)activity).mOverlay.isShow()){
				mMiCruise.setVisible(false);
				mMiMyPage.setVisible(false);
				mMiReload.setVisible(false);
    			
    		} else {
				mMiCruise.setVisible(true);
				mMiMyPage.setVisible(true);
				mMiReload.setVisible(true);
				
				if(app != null && app.isServiceRunning(SharedDbUpdateService.class.getCanonicalName())){
					mMiReload.setEnabled(false);
				} else {
					mMiReload.setEnabled(true);
				}
    		}
    	}
    	
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean res = true;
        Log.d("MyPageFragment", "SELETC:"+item.getItemId());
        switch (item.getItemId()) {
            // 全件再読み込み
            case R.id.action_reload_all:
            	// ロード中チェック
            	item.setEnabled(false);
    			if(!app.isServiceRunning(SharedDbUpdateService.class.getCanonicalName())){
	    			// Before the full resync, every row whose up_status equals STATUS_DONE is
	    			// rewritten with up_status 2.
	    			ContentValues values = new ContentValues();
	    			values.put("up_status", 2);
		    	    StringBuilder where = new StringBuilder();
		    	    where.append("up_status").append("=").append(CruiseUploadService.STATUS_DONE);
		    	    app.getContentResolver().update(SharedData.CONTENT_SILENT_URI,
		    	    		values, where.toString(), null);
		    	    // パラメータセット
		    	    mUpdateLastIndex = 0;
		        	mPgbListUpdate.setProgress(0);
		    	    mPgbListUpdate.setMax(mAdapter.getCount());
		    	    syncSharedDataService(1, DEFAULT_BACKGROUND_SINC_BLOCK, mUpdateLastIndex, true);
    			}
    	        break;
    	
            default:
                res = super.onOptionsItemSelected(item);
                break;
        }
        return res;
    }
    
    /**
     *  処理結果を受け取る
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    	
    	// Results for REQ_EDIT are consumed with no action; other request codes go to the
    	// superclass.
    	switch(requestCode) {
	        case REQ_EDIT:
	        	break;
	        
	        default:
	        	super.onActivityResult(requestCode, resultCode, data);
	        	break;
    	}
    }
    
	/**
	 * Does nothing when no refresh view is held, so it can be called from any end or error path;
	 * it assumes mMiReload is set whenever a refresh view is held.
	 */
	private void closeRefreshView(){
	    if(mRefreshView != null){
	        mRefreshView.setKeepScreenOn(false);
	        mRefreshView.onRefreshComplete();
	        mRefreshView = null;
	        mMiReload.setEnabled(true);
	    }
	}
	
	// 子アイテムコンポーネントのクリック
	@Override
	public void onSharedItemClick(SharedItemView v) {
		long shareId;
		
		// The item's upload status picks the action: open the viewer, or show the matching retry
		// or timeout dialog.
		switch(v.mUpStatus){
	    	case CruiseUploadService.STATUS_DONE: //完了済（閲覧）
	    		Log.d("onSharedItemClick", "UPSTATUS_DONE");
	        	Intent intent;
	    	    // クルーズシェア確認
	        	intent = new Intent(app.getApplicationContext(), PictureViewMySharedActivity.class);
	        	
	        	// DB操作不要になる方法＝pos値＝マイナス値を渡す＝タグは毎回設定する
	        	intent.putExtra(PictureViewMySharedPageAdapter.KEY_POS, -(Integer)v.mFrame.getTag());
	        	startActivity(intent);
	        	break;
	        case CruiseUploadService.STATUS_ERROR_ADD: // アップロード失敗: 追加
	    		Log.d("onSharedItemClick", "UPSTATUS_ERROR_ADD");
	        	// The dialog carries the share id to onDialogClicked: the negative button deletes
	        	// the row and the positive button resends it.
	        	Bundle args = new Bundle();
	        	shareId = v.mShareId;
	        	args.putLong(KEY_SHARE_ID, shareId);
	        	
	        	// 再試行を確認するダイアログを表示
	        	MyDialogFragment.Builder builder =  new MyDialogFragment.Builder();
	        	builder.setTargetFragment(this, 0)
	        	.setMessage(R.string.retry_add_dlg_msg)
	        	.setCancelable(false)
	        	.setNegativeText(R.string.retry_dlg_delete)
	        	.setPositiveText(R.string.retry_dlg_send)
	        	.setParams(args)
	        	.create()
	        	.show(getFragmentManager(), TAG_RETRY_ADD_DIALOG);
	        	break;
	        case CruiseUploadService.STATUS_ERROR_EDIT: // アップロード失敗: 編集
	    		Log.d("onSharedItemClick", "UPSTATUS_ERROR_EDIT");
	        	// Only the positive button has an effect: it reopens the post in the edit screen.
	        	// Cancel leaves the row unchanged.
	        	Bundle eargs = new Bundle();
	        	shareId = v.mShareId;
	        	eargs.putLong(KEY_SHARE_ID, shareId);
	        	
	        	// 再試行を確認するダイアログを表示
	        	MyDialogFragment.Builder ebuilder =  new MyDialogFragment.Builder();
	        	ebuilder.setTargetFragment(this, 0)
	        	.setMessage(R.string.retry_edit_dlg_msg)
	        	.setCancelable(false)
	        	.setNegativeText(android.R.string.cancel)
	        	.setPositiveText(R.string.retry_dlg_edit)
	        	.setParams(eargs)
	        	.create()
	        	.show(getFragmentManager(), TAG_RETRY_EDIT_DIALOG);
	        	break;
	        case -3: // アップロード失敗: 削除
	    		Log.d("onSharedItemClick", "UPSTATUS_ERROR_DEL");
	        	// The cruise chip id is added because the delete retry in onDialogClicked passes
	        	// it to ShareActivity.deletePicture.
	        	Bundle dargs = new Bundle();
	        	shareId = v.mShareId;
	        	dargs.putLong(KEY_SHARE_ID, shareId);
	        	dargs.putLong(KEY_CRUISE_CHIP_ID, v.mCruiseChipId);
	        	
	        	// 再試行を確認するダイアログを表示
	        	MyDialogFragment.Builder dbuilder =  new MyDialogFragment.Builder();
	        	dbuilder.setTargetFragment(this, 0)
	        	.setMessage(R.string.retry_del_dlg_msg)
	        	.setCancelable(false)
	        	.setPositiveText(R.string.retry_dlg_delete)
	        	.setParams(dargs)
	        	.create()
	        	.show(getFragmentManager(), TAG_RETRY_DEL_DIALOG);
	        	break;
	        case CruiseUploadService.STATUS_TIMEOUT: // タイムアウト
	    		Log.d("onSharedItemClick", "UPSTATUS_TIMEOUT");
	        	// The timeout dialog has only an OK button, and onDialogClicked takes no action
	        	// for its tag.
	        	Bundle targs = new Bundle();
	        	shareId = v.mShareId;
	        	targs.putLong(KEY_SHARE_ID, shareId);
	        	targs.putLong(KEY_CRUISE_CHIP_ID, v.mCruiseChipId);
	        	
	        	// タイムアウトを通知するダイアログを表示
	        	MyDialogFragment.Builder tbuilder =  new MyDialogFragment.Builder();
	        	tbuilder.setTargetFragment(this, 0)
	        	.setMessage(R.string.retry_timeout_dlg_msg)
	        	.setCancelable(false)
	        	.setPositiveText(android.R.string.ok)
	        	.setParams(targs)
	        	.create()
	        	.show(getFragmentManager(), TAG_RETRY_TIMEOUT_DIALOG);
	        	break;
		}
	}

	@Override
	public void onSharedItemLongClick(SharedItemView v) {
		// Long press acts only on completed posts and needs an attached activity.
		Log.d("onSharedItemLongClick", v.mUpStatus);
		if (v.mUpStatus == CruiseUploadService.STATUS_DONE) {
			final Activity act = getActivity();
			if (act != null) {
				
				// 投稿の位置を取得
			    Uri uri = ContentUris.withAppendedId(SharedData.CONTENT_SILENT_URI, v.mShareId);
			    String[] projection = new String[] {
			    		"latitude",
			    		"longitude"};
			    Cursor c = act.getContentResolver().query(uri, projection, null, null, null);
			    if(c != null && c.moveToFirst()){
			    	double lat = c.getDouble(0);
			    	double lng = c.getDouble(1);
			    	
			    	// 位置情報がなければタップに相当する処理
			    	if(lat == 0 && lng == 0){
			    		onSharedItemClick(v);
			    	} else {
						// 投稿の位置を中心にScopeを設定
						Scope scp = new Scope();
						// Builds a scope centred on the post using app.scopeLongTap as the
						// distance; the page switches only if the host is MainActivity.
						ScopeHelper.setCenterDistance(scp, lat, lng, app.scopeLongTap);
			
				    	if(act instanceof MainActivity){
							((MainActivity)act).changePage(MainActivity.PAGE_CRUISE, scp);
				    	}
			    	}
			    }
			    // The cursor is closed whether or not a row was found.
			    if(c != null) c.close();
			}
		}
	}
	
    // ネット上の画像を取得して表示・保存する
	@Override
	public void onSharedItemGetNetImg(final long shareId, final String netPath, final ImageView iv) {
		// The first attempt starts with retry 0, so a cancelled load is tried once more.
		loadNetImgAndSave(shareId, netPath, iv, 0);
	}
	
	private void loadNetImgAndSave(final long shareId, final String netPath, final ImageView iv, final int retry){
		// The placeholder colour shows the outcome: green for no URL, yellow for a failed load,
		// purple for a second cancellation.
		if(TextUtils.isEmpty(netPath)){
			iv.setImageResource(R.drawable.noimg_small_green);
		} else {
			mImageLoader.loadImage(netPath, new SimpleImageLoadingListener(){
				@Override
				public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
			        // 画像の保存しつつメイン画像にセット
					iv.setImageBitmap(loadedImage);

					// ローカルへ保存しＤＢ更新
					StringBuilder sb = new StringBuilder();
					// The local file is appPictDir, then DEV_SMALL_PREFIX, the share id and
					// ".jpg"; share 42 gives a file ending in prefix + "42.jpg".
					sb.append(app.appPictDir.getPath())
					.append(File.separator)
					.append(CruiseConfig.DEV_SMALL_PREFIX).append(shareId).append(".jpg");
					
					// The saver is told the row id, the bitmap, the target file and the column to
					// update, which is dvt_img_thumbnail; the medium and original entries are
					// null.
					Bundle args = new Bundle();
					args.putLong("id", shareId);
					args.putParcelable("bmp", loadedImage);
					args.putString("savefile", sb.toString());
					args.putString("savefield", "dvt_img_thumbnail");
					args.putString("medium", null);
					args.putString("original", null);
					
					try {
						// getLoaderManager throws IllegalStateException when the fragment is
						// detached; it is caught so an image that arrives late does not crash the
						// app, and that save is skipped.
						Loader<Void> loader = getLoaderManager().restartLoader(LOADER_SHARE_NET_TO_LOCAL_SAVER,
								args, ShareNetToLocalSaverCallbacks);
						if(loader != null){
							loader.forceLoad();
						}
					} catch(IllegalStateException e){
						e.printStackTrace();
			    	}
				}

				@Override
				public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
					iv.setImageResource(R.drawable.noimg_small_yellow);
				}

				@Override
				public void onLoadingCancelled(String imageUri, View view) {
					// キャンセル時は一度だけ再試行する
					if(retry==0){
						loadNetImgAndSave(shareId, netPath, iv, retry+1);
					} else {
						iv.setImageResource(R.drawable.noimg_small_purple);
					}
				}
			});
		}
	}
	
	
	// タイムアウト時は再同期、それ以外は該当アイテムの進捗を表示
	void uploadProgress(long tag, int status){
		// A timeout starts a short resync from item 1 with block 5 and last index 5; 1 + 5 = 6 >
		// 5, so it ends after one block.
		if(status == CruiseUploadService.STATUS_TIMEOUT){
			syncServerData(1, 5, 5, false);
		} else {
			// Progress goes only to an item view currently in the grid with this tag; off-screen
			// items are skipped.
			SharedItemView siv = (SharedItemView)mGridView.findViewWithTag(tag);
			if(siv != null) siv.progress(status);
		}
	}
	
	
	// 更新状況を表示する。cnt が負の値なら更新終了
	void listUpdate(int cnt, int blockSize, String msg){
		Log.d("MySharedGalleryFragment listUpdate", cnt);
		// A negative count ends the update: the bar resets, any message is shown and reload is
		// enabled again.
		if(cnt < 0){
	    	mPgbListUpdate.setProgress(0);
	    	if(!TextUtils.isEmpty(msg)) txMyPageMsg.setText(msg);
			if(mMiReload != null) mMiReload.setEnabled(true);
		} else {
			if(mMiReload != null) mMiReload.setEnabled(false);
	    	int max = mAdapter.getCount();
	    	// When the count passes the rows shown, the range grows by one block. For example, 40
	    	// rows and a count of 50 with block 20 give a max of 60 and the zero-style progress
	    	// text for 50; a count of 10 instead shows 10 against 40.
	    	if(max < cnt){
	    		mPgbListUpdate.setMax(max + blockSize);
	    	}
	    	mPgbListUpdate.setProgress(cnt);
	    	if(TextUtils.isEmpty(msg)){
		    	if(max < cnt){
		    		txMyPageMsg.setText(getString(R.string.block_loading_progress_zero, cnt));
		    	} else {
		    		txMyPageMsg.setText(getString(R.string.block_loading_progress, cnt, max));
		    	}
	    	} else {
		    	txMyPageMsg.setText(msg);
	    	}
	    }
	}
	
	
	/**
	 * Parameters go to SharedDbUpdateService as intent extras, which the service reads on its
	 * side.
	 */
	private void syncSharedDataService(int startItemIndex, int blockSize, int lastItemIndex, boolean msgFlg){
		Log.d("MySharedGalleryFragment", "syncSharedDataService called");
		Intent intent = new Intent(app.getApplicationContext(), SharedDbUpdateService.class);
		intent.putExtra("START_INDEX", startItemIndex);
		intent.putExtra("BLOCK_SIZE", DEFAULT_BACKGROUND_SINC_BLOCK);
		intent.putExtra("LAST_INDEX", lastItemIndex);
		intent.putExtra("MSG_FLAG", msgFlg);
		app.getApplicationContext().startService(intent);
		
	}

	/**
	 * One step of the block chain. A response ends the chain when it returns fewer items than the
	 * block size, or when a non-zero last index would be passed. For example, start 31, block 30,
	 * last 60 gives 61 > 60.
	 */
	private void syncServerData(final int startItemIndex, final int blockSize, final int lastItemIndex, final boolean msgFlg){
		// サーバーからデータ取得
	    ApiChipList apiChipList = new ApiChipList(app.getApplicationContext(), CruiseConfig.DEV_FLAG){

			@Override
			protected void ResultOK(String token, List<ChipListData> chipList) {
				// The token is saved on both success and error.
				app.saveToken(token, 0);
				boolean finisher = false;
				Log.d("CHIP LIST SIZE", chipList.size() + " / " + blockSize);
				// 更新終了
				if(chipList.size() < blockSize){
					Log.d("CHIP LIST SIZE", "FINISH TRUE");
					finisher = true;
				} else if(lastItemIndex != 0 && startItemIndex + blockSize > lastItemIndex){
					finisher = true;
				}
				
				Bundle bundle = new Bundle();
				// The bundle holds the page and the chain parameters, so the sync loader's finish
				// callback can compute the next start.
				bundle.putParcelableArrayList("chipList", (ArrayList<ChipListData>)chipList);
				bundle.putBoolean("finisher", finisher);
				bundle.putInt("start", startItemIndex);
				bundle.putInt("block", blockSize);
				bundle.putInt("last", lastItemIndex);
				bundle.putBoolean("msg", msgFlg);
				
				// Loader開始
				Log.d("SYNC_LOADER", "INIT LOADER CALL:" +  finisher);
				
				try{
					// restartLoader gives the loader this page's bundle, and forceLoad starts it.
					// If the fragment is detached, the exception is caught, the refresh ends and
					// the cancel message is shown.
					getLoaderManager().restartLoader(LOADER_MY_SHARED_SYNC,
							bundle, SyncSaverCallbacks).forceLoad();
		    	} catch (IllegalStateException e){
					e.printStackTrace();
					closeRefreshView();
                	txMyPageMsg.setText(mCancelMsg);
		    	}
			}

			@Override
			protected void ResultError(String token, int errCode, String msg) {
				app.saveToken(token, errCode);
				closeRefreshView();
            	txMyPageMsg.setText(msg);
			}
	    };
	    
	    // リセットだけして終わる場合（またはすでに取得済）
	    if(lastItemIndex != 0 && startItemIndex > lastItemIndex){
	    	// 繰り返し不要の場合は終了
			closeRefreshView();
		} else {
			// 引数はそのままASCで渡す
	    	if(msgFlg){
	    		// With start 31 and block 30, "[s]" becomes 31 and "[c]" becomes 30.
	    		String msg = mProgressMsg
	    				.replace("[s]", String.valueOf(startItemIndex))
	    				.replace("[c]", String.valueOf(blockSize));
	    		txMyPageMsg.setText(msg);
	    	}
			// サーバーからデータ取得
			Log.d("API CHIP LIST", "CALL:"+startItemIndex);
			
	        // The request is queued on the app's queue under TAG_API_SHARED_CHIP_LIST, so onStop
	        // can cancel it.
	        apiChipList
				.setBasicParam(
						app.mineniaId, app.themeId, app.shareBookId, null, CruiseConfig.THUMBNAIL_S, null, 1)
				.setModeUpdate(startItemIndex, blockSize)
				.exec(app.rqueue, app.token, TAG_API_SHARED_CHIP_LIST);
		}
	}


	// 同期用Loader
	private final LoaderManager.LoaderCallbacks<Bundle> SyncSaverCallbacks
	= new LoaderManager.LoaderCallbacks<Bundle> () {

		@Override
		public Loader<Bundle> onCreateLoader(int loaderId, Bundle args) {
			// Each sync saver is built from the bundle prepared in syncServerData.
			return new ShareSyncSaver(
					getActivity(), args);
		}

		@Override
		public void onLoadFinished(Loader<Bundle> loader, Bundle bundle) {
			Log.d("SYNC_LOADER", "FINISH LOADER CALL:" +  bundle.getBoolean("finisher"));
			// Without the finisher flag the next block starts right after this one; start 1 with
			// block 30 moves to 31, keeping the same last index and message flag.
			if(bundle.getBoolean("finisher")){
				// 通常終了
				Log.d("SYNC_LOADER", "FINISH LOADER CALL:" + mFinMsg);
				closeRefreshView();
            	txMyPageMsg.setText(mFinMsg);
			} else {
				// 次の取得へ進む
				int start = bundle.getInt("start");
				int blockSize = bundle.getInt("block");
				int last = bundle.getInt("last");
				boolean msgFlg = bundle.getBoolean("msg");
				syncServerData(start + blockSize, blockSize, last, msgFlg);
			}
		}

		@Override
		public void onLoaderReset(Loader<Bundle> loader) {
			Log.d("SYNC_LOADER", "CANCEL LOADER CALL");
			closeRefreshView();
        	txMyPageMsg.setText(mCancelMsg);
		}
	};
	
	
	// ネットから取得した画像をローカルへ保存
	private final LoaderManager.LoaderCallbacks<Void> ShareNetToLocalSaverCallbacks
	= new LoaderManager.LoaderCallbacks<Void> () {

		@Override
		public Loader<Void> onCreateLoader(int id, Bundle args) {
			return new ShareNetToLocalSaver(getActivity(), args);
		}

		@Override
		public void onLoadFinished(Loader<Void> loader, Void data) {
		}

		@Override
		public void onLoaderReset(Loader<Void> loader) {
			
		}
	};
	
	
	/**
	 * Shows the post count, or a zero message when empty. getString throws IllegalStateException
	 * if the delayed run happens after the fragment is detached, and that is caught.
	 */
	private final Runnable delayMsg = new Runnable() {
        public void run() {
        	try{
	        	int photoCount = mAdapter.getCount();
	        	String s;
	        	if(photoCount > 0){
		        	s = getString(R.string.msg_shared_page, photoCount);
	        	} else {
		        	s = getString(R.string.msg_shared_page_zero);
	        	}
				txMyPageMsg.setText(s);
				txMyPageMsg.requestFocus();
        	} catch(IllegalStateException e){
        		e.printStackTrace();
        	}
        }
    };

    
	// マイダイアログ処理
	@Override
	public void onDialogClicked(String tag, Bundle args, int which, boolean isChecked) {
		
		// Every dialog built in onSharedItemClick puts the share id under this key.
		long shareId = args.getLong(KEY_SHARE_ID);
		
		if(tag.equals(TAG_RETRY_ADD_DIALOG)){
			switch(which){
				// 削除
				case DialogInterface.BUTTON_NEGATIVE:
				    // Delete removes the row through CONTENT_URI rather than the silent URI used
				    // elsewhere.
				    Uri uri = ContentUris.withAppendedId(SharedData.CONTENT_URI, shareId);
					app.getContentResolver().delete(uri, null, null);
					break;
				// 再送
				case DialogInterface.BUTTON_POSITIVE:
				    uri = ContentUris.withAppendedId(SharedData.CONTENT_SILENT_URI, shareId);
					// Column indexes matter here: 0 mark_date, 1 comment, 2 and 3 latitude and
					// longitude, 4 to 6 the image paths, and 7 create_date.
					Cursor c = app.getContentResolver().query(uri,
							new String[] {
									"mark_date",
									"comment",
									"latitude",
									"longitude",
									"dev_img_src",
									"dvt_img_thumbnail",
									"dev_img_medium",
									"create_date"
							}, null, null, null);
					if(c.moveToFirst()){
						ApiCruiseShare apiCruiseShare = new ApiCruiseShare(
				        		app.getApplicationContext(), CruiseConfig.USER_AGENT, CruiseConfig.DEV_FLAG);
				        apiCruiseShare
				        	.setAuth(app.mineniaId, app.themeId, app.token)
				        	.setData(shareId, c.getLong(0), c.getString(1),
				        			c.getDouble(2), c.getDouble(3), c.getLong(7))
				        	.setFilePath(c.getString(4), c.getString(5), c.getString(6))
				        	.execute();
					}
					c.close();
					break;
			}
		} else if(tag.equals(TAG_RETRY_EDIT_DIALOG)){
			switch(which){
			    // 再編集
			    case DialogInterface.BUTTON_POSITIVE:
			    	Uri uri = ContentUris.withAppendedId(SharedData.CONTENT_SILENT_URI, shareId);
					Cursor c = app.getContentResolver().query(uri,
							new String[] {
								"link_chip_id",
								"chip_id",
								"mark_date",
								"comment",
								"latitude",
								"longitude",
								"dvt_img_thumbnail"
							}, null, null, null);
			        // 投稿用アクティビティ起動
					if(c.moveToFirst()){
						// The edit intent takes the thumbnail at index 6 before mark_date at index
						// 2, so the query and argument orders must stay aligned.
						Intent intent = ShareActivity.editIntent(app.getApplicationContext(), shareId,
								c.getLong(0), c.getLong(1), c.getString(6),
								c.getLong(2), c.getString(3), c.getDouble(4), c.getDouble(5));
			    		// 結果通知で戻ってくる
						startActivityForResult(intent, REQ_EDIT);
					}
					c.close();
			        break;
			    default:
			    	break;
			}
		} else if(tag.equals(TAG_RETRY_DEL_DIALOG)){
        	// The cruise chip id defaults to 0 when the bundle lacks it.
        	long cruiseChipId = args.getLong(KEY_CRUISE_CHIP_ID, 0L);
        	ShareActivity.deletePicture(app, app.getContentResolver(), shareId, cruiseChipId);

		} else if(tag.equals(TAG_RETRY_TIMEOUT_DIALOG)){
			
		}
	}


	/**
	 * Every dialog here is built with setCancelable(false), and a cancel needs no action.
	 */
	@Override
	public void onDialogCancelled(String tag, Bundle args) {
		// Nothing To Do
		
	}

}
