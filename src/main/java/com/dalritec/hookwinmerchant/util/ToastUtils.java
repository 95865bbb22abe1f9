package com.dalritec.hookwinmerchant.util;

import android.content.Context;
import android.widget.Toast;

public class ToastUtils {
	/** A short toast; call it on the main thread. */
	public static void show(Context context, String text) {
		Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
	}
}
