package com.minenia.cruise.android;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evrofen.lib.base.Log;

import java.util.List;

/**
 * Full-screen overlay over the activity. Built with clear() and the chained setters, then show().
 * Types: 0 title, message and OK/Cancel buttons; 1 the same with a wait spinner; 2 with a
 * horizontal progress bar; 3 a list to pick from. A button is shown only when it has a label;
 * pressing it hides the overlay and then calls its listener. The message and list only call
 * their listeners. While shown, the IOverlayBlock base layer of the activity is locked.
 */
public class OverlayLayout extends FrameLayout {

	/** A base layer that ignores touches while the overlay is shown. */
	public interface IOverlayBlock {
		void lock();

		void unlock();
	}

	public interface OverlayOkListener {
		void onClickOkBtn(int id);
	}

	public interface OverlayCancelListener {
		void onClickCancelBtn(int id);
	}

	public interface OverlayMsgListener {
		void onClickMsg(int id);
	}

	public interface OverlayListListener {
		void onClickList(int position);
	}

	protected Activity mActivity;

	private int mType;
	private String mTitle;
	private String mMessage;
	private String mOkLabel;
	private String mCancelLabel;
	private List<String> mListStrings;
	private boolean mKeepOnScreen;
	private OverlayOkListener mOkListener;
	private OverlayCancelListener mCancelListener;
	private OverlayMsgListener mMsgListener;
	private OverlayListListener mListListener;

	private IOverlayBlock mBaseLayer;
	private TextView mTxTitle;
	private TextView mTxMsg;
	private ProgressBar mPgbProgress;
	private ProgressBar mPgbCircle;
	private ListView mListView;
	private Button mBtnOk;
	private Button mBtnCancel;

	public OverlayLayout(Context context) {
		super(context);
		init(context);
	}

	public OverlayLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		// The inflating context may wrap the activity (e.g. a theme wrapper).
		Context c = context;
		while (c instanceof ContextWrapper && !(c instanceof Activity))
			c = ((ContextWrapper) c).getBaseContext();
		if (c instanceof Activity)
			mActivity = (Activity) c;

		LayoutInflater.from(context).inflate(com.evrofen.lib.net.R.layout.overlayer, this, true);
		mTxTitle = (TextView) findViewById(com.evrofen.lib.net.R.id.txtProgressTitle);
		mTxMsg = (TextView) findViewById(com.evrofen.lib.net.R.id.txtProgressMsg);
		mPgbProgress = (ProgressBar) findViewById(com.evrofen.lib.net.R.id.pgbProgress);
		mPgbCircle = (ProgressBar) findViewById(com.evrofen.lib.net.R.id.pgbCircle);
		mListView = (ListView) findViewById(com.evrofen.lib.net.R.id.listOverlay);
		mBtnOk = (Button) findViewById(com.evrofen.lib.net.R.id.btnProgressOK);
		mBtnCancel = (Button) findViewById(com.evrofen.lib.net.R.id.btnProgressCancel);

		mBtnOk.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Hidden first, so the listener may show the overlay again.
				OverlayOkListener l = mOkListener;
				hide();
				if (l != null)
					l.onClickOkBtn(v.getId());
			}
		});
		mBtnCancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				OverlayCancelListener l = mCancelListener;
				hide();
				if (l != null)
					l.onClickCancelBtn(v.getId());
			}
		});
		mTxMsg.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mMsgListener != null)
					mMsgListener.onClickMsg(v.getId());
			}
		});
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (mListListener != null)
					mListListener.onClickList(position);
			}
		});

		clear();
		setVisibility(View.GONE);
	}

	/**
	 * Back to type 0 with no title, message, buttons, list or listeners.
	 */
	public OverlayLayout clear() {
		mType = 0;
		mTitle = null;
		mMessage = null;
		mOkLabel = null;
		mCancelLabel = null;
		mListStrings = null;
		mKeepOnScreen = false;
		mOkListener = null;
		mCancelListener = null;
		mMsgListener = null;
		mListListener = null;
		return this;
	}

	public OverlayLayout setType(int type) {
		mType = type;
		return this;
	}

	public OverlayLayout setTitle(String title) {
		mTitle = title;
		return this;
	}

	public OverlayLayout setMessage(String message) {
		mMessage = message;
		return this;
	}

	/** Label of the OK button; null leaves the button out. */
	public OverlayLayout setOKBtn(String label) {
		mOkLabel = label;
		return this;
	}

	/** Label of the Cancel button; null leaves the button out. */
	public OverlayLayout setCancelBtn(String label) {
		mCancelLabel = label;
		return this;
	}

	public OverlayLayout setListStrings(List<String> list) {
		mListStrings = list;
		return this;
	}

	/** Keeps the device screen on while the overlay is shown. */
	public OverlayLayout setKeepOnScreen(boolean keep) {
		mKeepOnScreen = keep;
		return this;
	}

	public OverlayLayout setOkListener(OverlayOkListener listener) {
		mOkListener = listener;
		return this;
	}

	public OverlayLayout setCancelListener(OverlayCancelListener listener) {
		mCancelListener = listener;
		return this;
	}

	public OverlayLayout setMsgListener(OverlayMsgListener listener) {
		mMsgListener = listener;
		return this;
	}

	public OverlayLayout setListListener(OverlayListListener listener) {
		mListListener = listener;
		return this;
	}

	/**
	 * Shows the overlay as set up (again, if already shown) and locks the base layer.
	 */
	public void show() {
		Log.d("OverlayLayout", "show type:" + mType);
		setText(mTxTitle, mTitle);
		setText(mTxMsg, mMessage);
		mTxMsg.setClickable(mMsgListener != null);
		setText(mBtnOk, mOkLabel);
		setText(mBtnCancel, mCancelLabel);
		mPgbCircle.setVisibility(mType == 1 ? View.VISIBLE : View.GONE);
		mPgbProgress.setVisibility(mType == 2 ? View.VISIBLE : View.GONE);
		if (mType == 3 && mListStrings != null) {
			mListView.setAdapter(new ArrayAdapter<String>(getContext(),
					com.evrofen.lib.net.R.layout.overlayer_list_item, mListStrings));
			mListView.setVisibility(View.VISIBLE);
		} else {
			mListView.setAdapter(null);
			mListView.setVisibility(View.GONE);
		}
		setKeepScreenOn(mKeepOnScreen);

		boolean wasShown = isShow();
		setVisibility(View.VISIBLE);
		if (mBaseLayer == null && mActivity != null)
			mBaseLayer = findBaseLayer(mActivity.getWindow().getDecorView());
		if (mBaseLayer != null)
			mBaseLayer.lock();
		// Menus read isShow() when they are prepared.
		if (!wasShown && mActivity != null)
			mActivity.invalidateOptionsMenu();
	}

	/**
	 * Hides the overlay and unlocks the base layer.
	 */
	public void hide() {
		boolean wasShown = isShow();
		setVisibility(View.GONE);
		setKeepScreenOn(false);
		if (mBaseLayer != null)
			mBaseLayer.unlock();
		if (wasShown && mActivity != null)
			mActivity.invalidateOptionsMenu();
	}

	public boolean isShow() {
		return getVisibility() == View.VISIBLE;
	}

	private static void setText(TextView tv, String text) {
		tv.setText(text);
		tv.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
	}

	// First IOverlayBlock in the view tree under v.
	private static IOverlayBlock findBaseLayer(View v) {
		if (v instanceof IOverlayBlock)
			return (IOverlayBlock) v;
		if (v instanceof ViewGroup) {
			ViewGroup vg = (ViewGroup) v;
			for (int i = 0; i < vg.getChildCount(); i++) {
				IOverlayBlock b = findBaseLayer(vg.getChildAt(i));
				if (b != null)
					return b;
			}
		}
		return null;
	}
}
