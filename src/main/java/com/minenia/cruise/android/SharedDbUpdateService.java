package com.minenia.cruise.android;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;

import com.evrofen.lib.base.Log;
import com.minenia.lib.ApiChipList;
import com.minenia.lib.ChipListData;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Background sync of my page: pages my share book through ApiChipList in blocks and merges each
 * block into shared_tbl with ShareSyncSaver, the same steps as MySharedGalleryFragment's
 * syncServerData, but with no screen attached. Extras START_INDEX (1-based), BLOCK_SIZE,
 * LAST_INDEX (0: to the end; otherwise the block that reaches it is the last) and MSG_FLAG (show
 * the finish message). The progress goes to MainActivity as LIST_UPDATE broadcasts for
 * MySharedGalleryFragment.listUpdate: the number of chips merged so far after each block, then a
 * negative count at the end with the finish or error message.
 */
public class SharedDbUpdateService extends IntentService {
	static final String ACTION_LIST_UPDATE = "com.minenia.cruise.android.LIST_UPDATE";
	private static final String TAG_API_SHARED_DB_UPDATE = "API_SHARED_DB_UPDATE";
	// Volley gives up on its own well before this; it only guards against a lost answer.
	private static final long API_WAIT_SEC = 120;

	private CruiseApp app;
	// answer of the current block, set on the main thread by ApiChipList
	private ArrayList<ChipListData> mChipList;
	private String mErrMsg;

	public SharedDbUpdateService() {
		super("SharedDbUpdateService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		app = (CruiseApp) getApplication();
		int start = intent.getIntExtra("START_INDEX", 1);
		int blockSize = intent.getIntExtra("BLOCK_SIZE", 20);
		int last = intent.getIntExtra("LAST_INDEX", 0);
		boolean msgFlg = intent.getBooleanExtra("MSG_FLAG", false);
		Log.d("SharedDbUpdateService", "start " + start + " block " + blockSize + " last " + last);

		String endMsg = msgFlg ? getString(R.string.block_loading_finish) : null;
		int cnt = start - 1;
		boolean finisher = false;
		// Nothing is fetched once start has passed a given last index.
		while (!finisher && (last == 0 || start <= last)) {
			if (!fetchBlock(start, blockSize)) {
				endMsg = mErrMsg;
				break;
			}
			if (mChipList.size() < blockSize) {
				finisher = true;
			} else if (last != 0 && start + blockSize > last) {
				finisher = true;
			}

			Bundle bundle = new Bundle();
			bundle.putParcelableArrayList(ShareSyncSaver.KEY_CHIP_LIST, mChipList);
			bundle.putBoolean(ShareSyncSaver.KEY_FINISHER, finisher);
			bundle.putInt("start", start);
			bundle.putInt("block", blockSize);
			bundle.putInt(ShareSyncSaver.KEY_LAST, last);
			bundle.putBoolean("msg", msgFlg);
			// Already on a worker thread: the loader's work runs here directly.
			new ShareSyncSaver(this, bundle).loadInBackground();

			cnt += mChipList.size();
			broadcastUpdate(cnt, blockSize, null);
			start += blockSize;
		}
		broadcastUpdate(-1, blockSize, endMsg);
	}

	/**
	 * Asks the server for one block and waits for the answer. False on an error, with mErrMsg
	 * set.
	 */
	private boolean fetchBlock(int start, int blockSize) {
		final CountDownLatch latch = new CountDownLatch(1);
		mChipList = null;
		mErrMsg = null;
		ApiChipList apiChipList = new ApiChipList(getApplicationContext(), CruiseConfig.DEV_FLAG) {
			@Override
			protected void ResultOK(String token, List<ChipListData> chipList) {
				app.saveToken(token, 0);
				mChipList = (ArrayList<ChipListData>) chipList;
				latch.countDown();
			}

			@Override
			protected void ResultError(String token, int errCode, String msg) {
				app.saveToken(token, errCode);
				mErrMsg = msg;
				latch.countDown();
			}
		};
		apiChipList
			.setBasicParam(app.mineniaId, app.themeId, app.shareBookId, null, CruiseConfig.THUMBNAIL_S, null, 1)
			.setModeUpdate(start, blockSize)
			.exec(app.rqueue, app.token, TAG_API_SHARED_DB_UPDATE);
		try {
			if (!latch.await(API_WAIT_SEC, TimeUnit.SECONDS)) {
				app.rqueue.cancelAll(TAG_API_SHARED_DB_UPDATE);
				mErrMsg = getString(R.string.block_loading_cancel);
			}
		} catch (InterruptedException e) {
			app.rqueue.cancelAll(TAG_API_SHARED_DB_UPDATE);
			mErrMsg = getString(R.string.block_loading_cancel);
		}
		return mChipList != null;
	}

	private void broadcastUpdate(int cnt, int blockSize, String msg) {
		Intent intent = new Intent(ACTION_LIST_UPDATE);
		intent.setPackage(getPackageName());
		intent.putExtra("cnt", cnt);
		intent.putExtra("blockSize", blockSize);
		intent.putExtra("msg", msg);
		sendBroadcast(intent);
	}
}
