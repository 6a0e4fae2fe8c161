/*
 * Builds an AlertDialog from values that the nested Builder packs into the fragment's argument
 * Bundle, and sends button, item and cancel events to a listener. Builder.create() writes only the
 * values that were set, under fixed string keys, and onCreateDialog reads the same keys back, so
 * the two sides must keep those key names in step. The listener is chosen when the dialog is
 * created: the target fragment first, then the hosting activity, and otherwise a listener that
 * does nothing. An optional params Bundle rides along in the arguments and is handed back with
 * every event, together with the fragment's tag.
 */
package com.minenia.cruise.android;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;

public final class MyDialogFragment extends DialogFragment {

	/**
	 * Extra data from the "params" argument, passed back with each click; it stays null when no
	 * params were set on the Builder.
	 */
	private Bundle mMyParams;
	
	public static interface MyDialogListener {

		/**
		 * getTag()和當初產生MyDialogFragment傳入的tag值相同，塊回傳判斷dialog
		 * mParams 使用builder傳入的param參數，可以塊回夾帶資料
		 * which是按下的哪個按鈕，單選則回傳index，多選則回傳CheckBox.setChecked
		 * */
		public void onDialogClicked(String tag, Bundle mParams,
				int which, boolean isChecked);
		
		/**
		 * dialog返回鍵
		 */
		public void onDialogCancelled(String tag, Bundle mParams);
	}

	/**
	 * Assigned only in onCreateDialog, and onCancel calls it, so the dialog must have been created
	 * before a cancel arrives.
	 */
	private MyDialogListener mListener;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		// The target fragment takes precedence over the activity, and the empty fallback means the
		// click callbacks below never call a null listener.
		if (getTargetFragment() != null && getTargetFragment() instanceof MyDialogListener) {
			mListener = (MyDialogListener) getTargetFragment();
		} else if (getActivity() instanceof MyDialogListener) {
			mListener = (MyDialogListener) getActivity();
		} else {
			mListener = new MyDialogListener() {

				@Override
				public void onDialogClicked(String tag, Bundle mParams,
						int which, boolean isChecked) {
				}

				@Override
				public void onDialogCancelled(String tag, Bundle mParams) {
				}
			};
		}
		// Multi-choice clicks report the item index together with the new checked state of that
		// row.
		DialogInterface.OnMultiChoiceClickListener multiChoiceListener = new DialogInterface.OnMultiChoiceClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which,
					boolean isChecked) {
				mListener.onDialogClicked(getTag(), mMyParams, which, isChecked);
			}
		};
		// Shared by all three buttons and by the single-choice and plain item lists; for buttons,
		// which is one of DialogInterface's BUTTON constants, for items it is the row index, and
		// isChecked is always false.
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				mListener.onDialogClicked(getTag(), mMyParams, which, false);
			}
		};

		// Assumes arguments exist; a fragment from Builder.create() always has a Bundle, even an
		// empty one.
		Bundle args = getArguments();
		
		if(args.containsKey("params")) {
			mMyParams = args.getBundle("params");
		}
		
		AlertDialog.Builder adBuilder = new AlertDialog.Builder(getActivity());

		if (args.containsKey("icon")) {
			adBuilder.setIcon(args.getInt("icon"));
		}

		// A resource id wins over a string for the title, the message and each button, which
		// matches the Builder storing only one of the two.
		if (args.containsKey("title_id")) {
			adBuilder.setTitle(args.getInt("title_id"));
		} else if (args.containsKey("title")) {
			adBuilder.setTitle(args.getString("title"));
		}

		if (args.containsKey("message_id")) {
			adBuilder.setMessage(args.getInt("message_id"));
		} else if (args.containsKey("message")) {
			adBuilder.setMessage(args.getString("message"));
		}

		if (args.containsKey("positive_text_id")) {
			adBuilder.setPositiveButton(args.getInt("positive_text_id"), listener);
		} else if (args.containsKey("positive_text")) {
			adBuilder.setPositiveButton(args.getString("positive_text"),
					listener);
		}

		if (args.containsKey("negative_text_id")) {
			adBuilder.setNegativeButton(args.getInt("negative_text_id"), listener);
		} else if (args.containsKey("negative_text")) {
			adBuilder.setNegativeButton(args.getString("negative_text"),
					listener);
		}

		if (args.containsKey("neutral_text_id")) {
			adBuilder.setNeutralButton(args.getInt("neutral_text_id"), listener);
		} else if (args.containsKey("neutral_text")) {
			adBuilder.setNeutralButton(args.getString("neutral_text"), listener);
		}

		// The order picks the list type: checked_items gives a multi-choice list and checked_item
		// a single-choice list, both built from the "items" string array. items_id is used only
		// when neither choice key is present. Example: setSingleChoiceItems(array, 2) stores items
		// and checked_item=2, so a single-choice list opens with its third row selected.
		if (args.containsKey("checked_items")) {
			adBuilder.setMultiChoiceItems(args.getStringArray("items"),
					args.getBooleanArray("checked_items"), multiChoiceListener);
		} else if (args.containsKey("checked_item")) {
			adBuilder.setSingleChoiceItems(args.getStringArray("items"),
					args.getInt("checked_item"), listener);
		} else if (args.containsKey("items_id")) {
			adBuilder.setItems(args.getInt("items_id"),
					listener);
		} else if (args.containsKey("items")) {
			adBuilder.setItems(args.getStringArray("items"),
					listener);
		}

		return adBuilder.create();
	}
	
	@Override
	public void onCancel(DialogInterface dialog) {
		// Reads params from the arguments again rather than from mMyParams, and gets null when
		// none were set.
		mListener.onDialogCancelled(getTag(), this.getArguments().getBundle("params"));
	}
	
	/**
	 * Collects the dialog settings. For every int field, -1 means not set, so -1 cannot serve as a
	 * real resource id or checked index.
	 */
	public static class Builder {
		private int mIcon = -1;
		private String mTitle;
		private int mTitleId = -1;
		private String mMessage;
		private int mMessageId = -1;
		private String mPositiveText;
		private int mPositiveTextId = -1;
		private String mNegativeText;
		private int mNegativeTextId = -1;
		private String mNeutralText;
		private int mNeutralTextId = -1;
		private String[] mItems;
		private int mItemsId = -1;
		private boolean[] mCheckedItems;
		private int mCheckedItem = -1;
		/**
		 * Defaults to true; create() applies it through DialogFragment.setCancelable, which
		 * decides whether back or an outside touch can cancel the dialog and so reach onCancel.
		 */
		private boolean mCancelable = true;
		private Bundle mParams;
		private Fragment mTargetFragment = null;
		private int mRequestCode;

		public Builder setIcon(int resId) {
			mIcon = resId;
			return this;
		}

		public Builder setTitle(String title) {
			mTitle = title;
			return this;
		}

		public Builder setTitle(int resId) {
			mTitleId = resId;
			return this;
		}

		public Builder setMessage(String message) {
			mMessage = message;
			return this;
		}

		public Builder setMessage(int resId) {
			mMessageId = resId;
			return this;
		}

		public Builder setPositiveText(String text) {
			mPositiveText = text;
			return this;
		}

		public Builder setPositiveText(int resId) {
			mPositiveTextId = resId;
			return this;
		}

		public Builder setNegativeText(String text) {
			mNegativeText = text;
			return this;
		}

		public Builder setNegativeText(int resId) {
			mNegativeTextId = resId;
			return this;
		}

		public Builder setNeutralText(String text) {
			mNeutralText = text;
			return this;
		}

		public Builder setNeutralText(int resId) {
			mNeutralTextId = resId;
			return this;
		}

		public Builder setItems(String[] items) {
			mItems = items;
			return this;
		}

		public Builder setItems(int itemsId) {
			mItemsId = itemsId;
			return this;
		}

		public Builder setSingleChoiceItems(String[] items, int checkedItem) {
			mItems = items;
			mCheckedItem = checkedItem;
			return this;
		}

		public Builder setMultiChoiceItems(String[] items, boolean[] checkedItems) {
			mItems = items;
			mCheckedItems = checkedItems;
			return this;
		}

		public Builder setCancelable(boolean cancelable) {
			this.mCancelable = cancelable;
			return this;
		}

		public Builder setParams(Bundle params) {
			mParams = params;
			return this;
		}
		
		/**
		 * The target fragment also becomes the listener in onCreateDialog when it implements
		 * MyDialogListener.
		 */
		public Builder setTargetFragment(Fragment targetFragment, int requestCode) {
			mTargetFragment = targetFragment;
			mRequestCode = requestCode;
			return this;
		}

		public MyDialogFragment create() {
			// Each call makes a new fragment and a new argument Bundle from the Builder's current
			// fields, so one Builder can produce several dialogs.
			MyDialogFragment f = new MyDialogFragment();
			
			if(mTargetFragment != null) {
				f.setTargetFragment(mTargetFragment, mRequestCode);
			}
			
			Bundle args = new Bundle();

			if (mIcon != -1) {
				args.putInt("icon", mIcon);
			}

			if (mTitleId != -1) {
				args.putInt("title_id", mTitleId);
			} else if (mTitle != null) {
				args.putString("title", mTitle);
			}

			if (mMessageId != -1) {
				args.putInt("message_id", mMessageId);
			} else if (mMessage != null) {
				args.putString("message", mMessage);
			}

			// Button texts are checked with TextUtils.isEmpty, so an empty string leaves the
			// button out, while title and message only skip null and accept an empty string.
			if (mPositiveTextId != -1) {
				args.putInt("positive_text_id", mPositiveTextId);
			} else if (!TextUtils.isEmpty(mPositiveText)) {
				args.putString("positive_text", mPositiveText);
			}

			if (mNegativeTextId != -1) {
				args.putInt("negative_text_id", mNegativeTextId);
			} else if (!TextUtils.isEmpty(mNegativeText)) {
				args.putString("negative_text", mNegativeText);
			}

			if (mNeutralTextId != -1) {
				args.putInt("neutral_text_id", mNeutralTextId);
			} else if (!TextUtils.isEmpty(mNeutralText)) {
				args.putString("neutral_text", mNeutralText);
			}

			// items_id takes precedence over an items array, but the checked index and checked
			// array below are stored whatever happens here.
			if (mItemsId != -1) {
				args.putInt("items_id", mItemsId);
			} else if (mItems != null) {
				args.putStringArray("items", mItems);
			}

			if (mCheckedItem != -1) {
				args.putInt("checked_item", mCheckedItem);
			}

			if (mCheckedItems != null) {
				args.putBooleanArray("checked_items", mCheckedItems);
			}
			
			if(mParams != null) {
				args.putBundle("params", mParams);
			}

			// Cancelability and arguments are set before the fragment is returned, and so before
			// it is shown.
			f.setCancelable(mCancelable);
			f.setArguments(args);

			return f;
		}
	}
}
