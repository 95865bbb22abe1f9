/*
 * A dialog themed with R.style.dialog that shows the caller's view as its whole content; any
 * listeners must be set on that view before the dialog appears.
 */
package com.dalritec.hookwinmerchant.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.dalritec.hookwinmerchant.R;

/**
 * 支付给用户提示框
 * 
 */
public class CustomDialog_PayFor_Wechat extends Dialog {
	private Context context;
	private View layoutView;

	public CustomDialog_PayFor_Wechat(Context context, View layoutView) {
		super(context, R.style.dialog);
		this.context = context;
		this.layoutView = layoutView;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout view is attached here, at first creation, not in the constructor.
		setContentView(layoutView);
	}

}
