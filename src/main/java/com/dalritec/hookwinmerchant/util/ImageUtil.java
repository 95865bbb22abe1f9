package com.dalritec.hookwinmerchant.util;

import android.graphics.Bitmap;
import android.widget.ImageView;

import com.dalritec.hookwinmerchant.MyApplication;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

/**
 * Loads pictures from the network into image views through the application's image loader.
 */
public class ImageUtil {
	private static final DisplayImageOptions DEF_OPTIONS = new DisplayImageOptions.Builder()
			.resetViewBeforeLoading(true)
			.cacheInMemory(true)
			.cacheOnDisk(true)
			.bitmapConfig(Bitmap.Config.RGB_565)
			.build();

	/**
	 * Shows the picture at url in view, loaded in the background and cached. The view is cleared
	 * first, so a reused list row never shows another row's picture; an empty url or one that
	 * fails to load leaves it empty.
	 */
	public static void displayImageUseDefOptions(String url, ImageView view) {
		MyApplication.getInstance().getImgLoader().displayImage(url, view, DEF_OPTIONS);
	}
}
