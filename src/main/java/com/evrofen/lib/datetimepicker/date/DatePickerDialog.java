/*
 * Shows the platform DatePicker inside an AlertDialog held by a DialogFragment. initialize or
 * newInstance seeds the date and listener, and setYearRange bounds the years. onCreateDialog
 * builds the picker, applies the range first and the date second. OK copies the picker's date back
 * into the fields and then calls the listener. The date and range go through the saved-state
 * Bundle, so a recreated fragment reopens on the same date.
 */
package com.evrofen.lib.datetimepicker.date;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.DatePicker;

import java.util.Calendar;

/**
 * Date picker dialog around the framework's DatePicker. OK reports the chosen date to the
 * OnDateSetListener; month is 0-based as in Calendar.
 */
public class DatePickerDialog extends DialogFragment {

	private static final String KEY_YEAR = "year";
	private static final String KEY_MONTH = "month";
	private static final String KEY_DAY = "day";
	private static final String KEY_MIN_YEAR = "minYear";
	private static final String KEY_MAX_YEAR = "maxYear";

	public interface OnDateSetListener {
		void onDateSet(DatePickerDialog dialog, int year, int month, int day);
	}

	private OnDateSetListener mListener;
	private int mYear;
	private int mMonth;
	private int mDay;
	/**
	 * Used until setYearRange or restored state replaces them.
	 */
	private int mMinYear = 1900;
	private int mMaxYear = 2100;
	private DatePicker mPicker;

	public DatePickerDialog() {
	}

	public static DatePickerDialog newInstance(OnDateSetListener listener, int year, int month, int day) {
		DatePickerDialog dialog = new DatePickerDialog();
		dialog.initialize(listener, year, month, day);
		return dialog;
	}

	public void initialize(OnDateSetListener listener, int year, int month, int day) {
		mListener = listener;
		mYear = year;
		mMonth = month;
		mDay = day;
	}

	/**
	 * Years offered run from minYear (Jan 1) to maxYear (Dec 31).
	 */
	public void setYearRange(int minYear, int maxYear) {
		mMinYear = minYear;
		mMaxYear = maxYear;
		if (mPicker != null)
			applyYearRange(mPicker);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A recreated fragment comes back through the no-argument constructor, so these saved
		// values take the place of what initialize would have set.
		if (savedInstanceState != null) {
			mYear = savedInstanceState.getInt(KEY_YEAR);
			mMonth = savedInstanceState.getInt(KEY_MONTH);
			mDay = savedInstanceState.getInt(KEY_DAY);
			mMinYear = savedInstanceState.getInt(KEY_MIN_YEAR);
			mMaxYear = savedInstanceState.getInt(KEY_MAX_YEAR);
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// The picker lives only while the dialog's view exists and is cleared again in
		// onDestroyView.
		mPicker = new DatePicker(getActivity());
		applyYearRange(mPicker);
		mPicker.updateDate(mYear, mMonth, mDay);
		return new AlertDialog.Builder(getActivity())
				.setView(mPicker)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Commits a value still being typed in the picker.
						mPicker.clearFocus();
						mYear = mPicker.getYear();
						mMonth = mPicker.getMonth();
						mDay = mPicker.getDayOfMonth();
						if (mListener != null)
							mListener.onDateSet(DatePickerDialog.this, mYear, mMonth, mDay);
					}
				})
				.setNegativeButton(android.R.string.cancel, null)
				.create();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The picker may hold a newer date than the fields, which only change on OK, so it is read
		// first when it exists.
		if (mPicker != null) {
			mYear = mPicker.getYear();
			mMonth = mPicker.getMonth();
			mDay = mPicker.getDayOfMonth();
		}
		outState.putInt(KEY_YEAR, mYear);
		outState.putInt(KEY_MONTH, mMonth);
		outState.putInt(KEY_DAY, mDay);
		outState.putInt(KEY_MIN_YEAR, mMinYear);
		outState.putInt(KEY_MAX_YEAR, mMaxYear);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// With the picker gone, later calls to setYearRange and onSaveInstanceState use only the
		// fields.
		mPicker = null;
	}

	private void applyYearRange(DatePicker picker) {
		Calendar cal = Calendar.getInstance();
		// clear() zeroes every field, so the lower bound is exactly 00:00:00.000 and no time of
		// day from now carries over.
		cal.clear();
		cal.set(mMinYear, Calendar.JANUARY, 1);
		long min = cal.getTimeInMillis();
		// Milliseconds stay 0 from clear(), so the upper bound is 23:59:59.000 of Dec 31.
		cal.set(mMaxYear, Calendar.DECEMBER, 31, 23, 59, 59);
		long max = cal.getTimeInMillis();
		// The order keeps min <= max at each step.
		if (min > picker.getMaxDate()) {
			picker.setMaxDate(max);
			picker.setMinDate(min);
		} else {
			picker.setMinDate(min);
			picker.setMaxDate(max);
		}
	}
}
