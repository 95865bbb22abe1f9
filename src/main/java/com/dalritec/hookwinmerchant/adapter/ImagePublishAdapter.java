package com.dalritec.hookwinmerchant.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.dalritec.hookwinmerchant.R;
import com.dalritec.hookwinmerchant.model.ImageItem;
import com.dalritec.hookwinmerchant.util.CustomConstants;

import java.util.List;

/**
 * The goods pictures picked so far, read from their files, followed by an "add" cell while fewer
 * than CustomConstants.MAX_IMAGE_SIZE are picked. So the add cell's position is the number of
 * pictures. The list is public: a screen may swap it, then call notifyDataSetChanged.
 */
public class ImagePublishAdapter extends BaseAdapter {
	/** Longest side, in pixels, a thumbnail is decoded at (at least). */
	private static final int THUMB_SIZE = 200;

	public List<ImageItem> mDataList;
	private LayoutInflater inflater;
	Context context;

	public ImagePublishAdapter(Context context, List<ImageItem> mDataList) {
		this.mDataList = mDataList;
		this.context = context;
		this.inflater = LayoutInflater.from(context);
	}

	private int getDataSize() {
		return mDataList == null ? 0 : mDataList.size();
	}

	@Override
	public int getCount() {
		return getDataSize() < CustomConstants.MAX_IMAGE_SIZE ? getDataSize() + 1 : getDataSize();
	}

	@Override
	public Object getItem(int position) {
		return position < getDataSize() ? mDataList.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View contentView, ViewGroup viewGroup) {
		ImageView image;
		if (contentView != null && contentView.getTag() != null) {
			image = (ImageView) contentView.getTag();
		} else {
			contentView = inflater.inflate(R.layout.item_image_publish_adapter, null);
			image = (ImageView) contentView.findViewById(R.id.item_ipa_image);
			contentView.setTag(image);
		}
		if (position < getDataSize()) {
			ImageItem item = mDataList.get(position);
			String path = item.thumbnailPath != null ? item.thumbnailPath : item.sourcePath;
			image.setImageBitmap(path == null ? null : decodeThumbnail(path));
		} else {
			image.setImageResource(android.R.drawable.ic_input_add);
		}
		return contentView;
	}

	/** The picture in the file at path, scaled down by a power of two; null if it can't be read. */
	private static Bitmap decodeThumbnail(String path) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		int sample = 1;
		while (options.outWidth / (sample * 2) >= THUMB_SIZE
				&& options.outHeight / (sample * 2) >= THUMB_SIZE) {
			sample *= 2;
		}
		options.inJustDecodeBounds = false;
		options.inSampleSize = sample;
		return BitmapFactory.decodeFile(path, options);
	}
}
