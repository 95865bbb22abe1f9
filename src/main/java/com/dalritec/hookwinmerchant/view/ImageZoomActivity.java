/*
 * Shows the images of a list full screen, one at a time; horizontal flings move between them, and
 * the image on screen can be deleted. The list comes from the intent. show() is the only place
 * where currentPosition changes, and it ignores positions out of range. Deleting writes the
 * shortened list to the shared preferences as JSON, and the screen closes when nothing is left.
 */
package com.dalritec.hookwinmerchant.view;

import android.content.Context;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.dalritec.hookwinmerchant.BaseActivity;
import com.dalritec.hookwinmerchant.MyApplication;
import com.dalritec.hookwinmerchant.R;
import com.dalritec.hookwinmerchant.model.ImageItem;
import com.dalritec.hookwinmerchant.util.CustomConstants;
import com.dalritec.hookwinmerchant.util.IntentConstants;

import java.util.ArrayList;
import java.util.List;

/**
 * 全屏查看 image_list 里的图片，从 current_img_position 开始，左右滑动切换。
 * 删除当前图片后，把剩下的列表写回 "myApp" 偏好的 "pref_temp_images"（修改商品从那里读）。
 */
public class ImageZoomActivity extends BaseActivity {
	private List<ImageItem> mDataList;
	private int currentPosition;
	private ImageView image;
	private TextView index;
	private Button delete;
	private GestureDetector detector;

	@SuppressWarnings("unchecked")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.image_zoom_activity);
		mDataList = (List<ImageItem>) getIntent().getSerializableExtra(IntentConstants.EXTRA_IMAGE_LIST);
		// A missing extra gives an empty list, so nothing is shown and the delete button does
		// nothing.
		if (mDataList == null) {
			mDataList = new ArrayList<ImageItem>();
		}
		image = (ImageView) findViewById(R.id.image_zoom_activity_image);
		index = (TextView) findViewById(R.id.image_zoom_activity_index);
		delete = (Button) findViewById(R.id.image_zoom_activity_delete);
		delete.setOnClickListener(this);
		detector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				// Returning true from onDown lets the detector keep receiving the gesture, so it
				// can report the fling.
				return true;
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				if (Math.abs(velocityX) > Math.abs(velocityY)) {
					// A leftward fling (negative velocity) moves to the next image and a rightward
					// one to the previous; flings that are more vertical than horizontal are
					// ignored.
					show(currentPosition + (velocityX < 0 ? 1 : -1));
				}
				return true;
			}
		});
		image.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return detector.onTouchEvent(event);
			}
		});
		show(getIntent().getIntExtra(IntentConstants.EXTRA_CURRENT_IMG_POSITION, 0));
	}

	private void show(int position) {
		if (position < 0 || position >= mDataList.size()) {
			return;
		}
		currentPosition = position;
		MyApplication.getInstance().getImgLoader()
				.displayImage("file://" + mDataList.get(position).sourcePath, image);
		// The counter is one-based: position 2 in a list of 5 shows 3/5.
		index.setText((position + 1) + "/" + mDataList.size());
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		if (v.getId() == R.id.image_zoom_activity_delete && currentPosition < mDataList.size()) {
			mDataList.remove(currentPosition);
			getSharedPreferences(CustomConstants.APPLICATION_NAME, Context.MODE_PRIVATE).edit()
					.putString(CustomConstants.PREF_TEMP_IMAGES, JSON.toJSONString(mDataList)).commit();
			if (mDataList.isEmpty()) {
				finish();
			} else {
				// Clamps the position after the last item is removed: deleting index 4 of 5 leaves
				// 4 items and shows index 3, while deleting from the middle shows the next image
				// at the same index.
				show(Math.min(currentPosition, mDataList.size() - 1));
			}
		}
	}
}
