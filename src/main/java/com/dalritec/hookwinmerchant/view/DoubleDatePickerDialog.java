/*
 * An alert dialog holding two date pickers, for the start and the end of a range. The constructor
 * fills both pickers and can hide their day fields. Only the positive button reports, giving both
 * dates in one callback, while the negative button just closes the dialog.
 */
package com.dalritec.hookwinmerchant.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.DatePicker;

import com.dalritec.hookwinmerchant.R;

/**
 * 选择起止日期的对话框：上面是开始日期，下面是结束日期。月份从 0 开始，与 DatePicker 一致。
 */
public class DoubleDatePickerDialog extends AlertDialog implements DialogInterface.OnClickListener {

	public interface OnDateSetListener {
		void onDateSet(DatePicker startDatePicker, int startYear, int startMonthOfYear, int startDayOfMonth,
				DatePicker endDatePicker, int endYear, int endMonthOfYear, int endDayOfMonth);
	}

	private DatePicker mDatePicker_start;
	private DatePicker mDatePicker_end;
	private OnDateSetListener mCallBack;

	public DoubleDatePickerDialog(Context context, int theme, OnDateSetListener callBack, int startYear,
			int startMonthOfYear, int startDayOfMonth, int endYear, int endMonthOfYear, int endDayOfMonth,
			boolean isDayVisible) {
		super(context, theme);
		mCallBack = callBack;
		setButton(BUTTON_POSITIVE, context.getString(R.string.qued), this);
		// A null listener means the negative button only dismisses, with no callback.
		setButton(BUTTON_NEGATIVE, context.getString(R.string.qux), (DialogInterface.OnClickListener) null);
		View view = LayoutInflater.from(context).inflate(R.layout.double_date_picker_dialog, null);
		setView(view);
		mDatePicker_start = (DatePicker) view.findViewById(R.id.double_date_picker_dialog_start);
		mDatePicker_end = (DatePicker) view.findViewById(R.id.double_date_picker_dialog_end);
		mDatePicker_start.init(startYear, startMonthOfYear, startDayOfMonth, null);
		mDatePicker_end.init(endYear, endMonthOfYear, endDayOfMonth, null);
		// With days hidden the pickers still hold the day passed in, and that day is still
		// reported on confirm.
		if (!isDayVisible) {
			hideDay(mDatePicker_start);
			hideDay(mDatePicker_end);
		}
	}

	/**
	 * 隐藏滚轮式 DatePicker 的“日”
	 */
	private void hideDay(DatePicker datePicker) {
		// Looks up the platform's own id for the day field; a result of 0 means there is no such
		// id, and on picker styles without that child nothing is hidden.
		int id = Resources.getSystem().getIdentifier("day", "id", "android");
		View day = id == 0 ? null : datePicker.findViewById(id);
		if (day != null) {
			day.setVisibility(View.GONE);
		}
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		if (mCallBack != null) {
			// Clearing focus lets a value still being edited in a picker field be taken up before
			// the getters below are read.
			mDatePicker_start.clearFocus();
			mDatePicker_end.clearFocus();
			mCallBack.onDateSet(mDatePicker_start, mDatePicker_start.getYear(), mDatePicker_start.getMonth(),
					mDatePicker_start.getDayOfMonth(), mDatePicker_end, mDatePicker_end.getYear(),
					mDatePicker_end.getMonth(), mDatePicker_end.getDayOfMonth());
		}
	}
}
