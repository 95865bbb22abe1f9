/*
 * A dialog in the app's dialog style whose whole content is the view given to the constructor;
 * that view is attached only when the dialog is first created.
 */
package com.dalritec.hookwinmerchant.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.dalritec.hookwinmerchant.R;

/**
 * 显示给定布局的对话框
 * 
 */
public class CustomDialog extends Dialog {
	private View layoutView;

	public CustomDialog(Context context, View layoutView) {
		super(context, R.style.dialog);
		this.layoutView = layoutView;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(layoutView);
	}

}
