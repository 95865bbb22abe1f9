package com.dalritec.hookwinmerchant.versionupdate;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;

public class Utils {
	/** The free bytes on the external storage, where the update is downloaded to. */
	public static long getSdCardSize(Context context) {
		StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
		return stat.getAvailableBytes();
	}
}
