/*
 * Lets the user browse device images grouped by album, pick up to a limit, and append the picks to
 * a JSON list kept in shared preferences. onCreate loads every album once, then the screen
 * switches between an album list and an image grid. currentBucket decides which one is visible and
 * what the grid adapter shows. Tapping grid cells toggles items in and out of picked, and the
 * confirm button merges picked with the saved list and closes the screen.
 */
package com.dalritec.hookwinmerchant.view;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.dalritec.hookwinmerchant.BaseActivity;
import com.dalritec.hookwinmerchant.MyApplication;
import com.dalritec.hookwinmerchant.R;
import com.dalritec.hookwinmerchant.model.ImageBucket;
import com.dalritec.hookwinmerchant.model.ImageItem;
import com.dalritec.hookwinmerchant.util.CustomConstants;
import com.dalritec.hookwinmerchant.util.IntentConstants;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 从手机相册选图片：先列出相册，点相册显示其中的图片，最多勾选 can_add_image_size 张，点确定返回。
 * 选中的图片追加在 "myApp" 偏好的 "pref_temp_images" 后面（那是新增/修改商品在 onPause 时存的整张列表）。
 */
public class ImageBucketChooseActivity extends BaseActivity {
	private TextView title;
	private ListView bucketList;
	private GridView imageGrid;
	private Button confirm;
	private List<ImageBucket> buckets = new ArrayList<ImageBucket>();
	/** 正在看的相册，null 表示在相册列表 */
	private ImageBucket currentBucket;
	/**
	 * Selected items in tap order; they are the same objects as in the buckets, so their
	 * isSelected flag and this list change together.
	 */
	private List<ImageItem> picked = new ArrayList<ImageItem>();
	/**
	 * Maximum number of picks, taken from the intent and defaulting to the app's maximum image
	 * count.
	 */
	private int canAddSize;
	private BucketAdapter bucketAdapter;
	private ImageAdapter imageAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.image_bucket_choose_activity);
		canAddSize = getIntent().getIntExtra(IntentConstants.EXTRA_CAN_ADD_IMAGE_SIZE,
				CustomConstants.MAX_IMAGE_SIZE);
		title = (TextView) findViewById(R.id.image_bucket_choose_activity_title);
		bucketList = (ListView) findViewById(R.id.image_bucket_choose_activity_buckets);
		imageGrid = (GridView) findViewById(R.id.image_bucket_choose_activity_images);
		confirm = (Button) findViewById(R.id.image_bucket_choose_activity_confirm);
		// Albums are loaded before the adapters are set, because the album adapter reads this list
		// directly and is never told that it changed.
		loadBuckets();
		bucketAdapter = new BucketAdapter();
		bucketList.setAdapter(bucketAdapter);
		imageAdapter = new ImageAdapter();
		imageGrid.setAdapter(imageAdapter);
		bucketList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				showBucket(buckets.get(position));
			}
		});
		imageGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Reachable only while an album is open, because the grid is hidden and its count
				// is 0 when currentBucket is null.
				toggle(currentBucket.imageList.get(position));
			}
		});
		confirm.setOnClickListener(this);
		showBucket(null);
	}

	/**
	 * 按相册(bucket)分组读出手机里的图片，最新的在前。
	 */
	private void loadBuckets() {
		Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				new String[] { MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA,
						MediaStore.Images.Media.BUCKET_ID, MediaStore.Images.Media.BUCKET_DISPLAY_NAME },
				null, null, MediaStore.Images.Media.DATE_MODIFIED + " DESC");
		// A null cursor leaves the album list empty.
		if (cursor == null) {
			return;
		}
		// Insertion order keeps albums ordered by their newest image, because rows arrive newest
		// first; rows from albums A, B, A give A with 2 images, then B with 1.
		Map<String, ImageBucket> byId = new LinkedHashMap<String, ImageBucket>();
		while (cursor.moveToNext()) {
			ImageItem item = new ImageItem();
			item.imageId = cursor.getString(0);
			item.sourcePath = cursor.getString(1);
			// Rows are grouped by bucket id rather than by name, so two albums with the same
			// display name stay separate.
			ImageBucket bucket = byId.get(cursor.getString(2));
			if (bucket == null) {
				bucket = new ImageBucket();
				bucket.bucketName = cursor.getString(3);
				bucket.imageList = new ArrayList<ImageItem>();
				byId.put(cursor.getString(2), bucket);
			}
			bucket.imageList.add(item);
			bucket.count++;
		}
		cursor.close();
		buckets.addAll(byId.values());
	}

	private void showBucket(ImageBucket bucket) {
		currentBucket = bucket;
		title.setText(bucket == null ? getString(R.string.h6_xiangc) : bucket.bucketName);
		bucketList.setVisibility(bucket == null ? View.VISIBLE : View.GONE);
		imageGrid.setVisibility(bucket == null ? View.GONE : View.VISIBLE);
		// The grid adapter must be refreshed here, since its count depends on currentBucket.
		imageAdapter.notifyDataSetChanged();
	}

	private void toggle(ImageItem item) {
		if (item.isSelected) {
			item.isSelected = false;
			picked.remove(item);
		} else if (picked.size() < canAddSize) {
			item.isSelected = true;
			picked.add(item);
		} else {
			Toast.makeText(this, getString(R.string.h6_zuidhnxz, canAddSize), Toast.LENGTH_SHORT).show();
		}
		imageAdapter.notifyDataSetChanged();
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		if (v.getId() == R.id.image_bucket_choose_activity_confirm) {
			SharedPreferences sp = getSharedPreferences(CustomConstants.APPLICATION_NAME,
					Context.MODE_PRIVATE);
			List<ImageItem> all = new ArrayList<ImageItem>();
			String saved = sp.getString(CustomConstants.PREF_TEMP_IMAGES, null);
			// An absent or empty saved value starts a new list; otherwise the picks are appended
			// after the images already saved, in tap order.
			if (saved != null && saved.length() > 0) {
				all.addAll(JSON.parseArray(saved, ImageItem.class));
			}
			all.addAll(picked);
			// commit writes synchronously, so the merged list is stored before the screen closes.
			sp.edit().putString(CustomConstants.PREF_TEMP_IMAGES, JSON.toJSONString(all)).commit();
			finish();
		}
	}

	/**
	 * Back inside an album returns to the album list, and only back on the list closes the screen;
	 * selections are kept across albums.
	 */
	@Override
	public void onBackPressed() {
		if (currentBucket != null) {
			showBucket(null);
		} else {
			super.onBackPressed();
		}
	}

	private void displayImage(ImageItem item, ImageView imageView) {
		MyApplication.getInstance().getImgLoader().displayImage("file://" + item.sourcePath, imageView);
	}

	class BucketAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return buckets.size();
		}

		@Override
		public Object getItem(int position) {
			return buckets.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(ImageBucketChooseActivity.this)
						.inflate(R.layout.image_bucket_choose_activity_bucket_item, parent, false);
			}
			ImageBucket bucket = buckets.get(position);
			// Every album has at least one image, because an album is created only while its first
			// row is added, so index 0 always exists and serves as the cover.
			displayImage(bucket.imageList.get(0),
					(ImageView) convertView.findViewById(R.id.image_bucket_choose_activity_bucket_cover));
			((TextView) convertView.findViewById(R.id.image_bucket_choose_activity_bucket_name))
					.setText(bucket.bucketName);
			((TextView) convertView.findViewById(R.id.image_bucket_choose_activity_bucket_count))
					.setText(String.valueOf(bucket.count));
			return convertView;
		}
	}

	class ImageAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return currentBucket == null ? 0 : currentBucket.imageList.size();
		}

		@Override
		public Object getItem(int position) {
			return currentBucket.imageList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(ImageBucketChooseActivity.this)
						.inflate(R.layout.image_bucket_choose_activity_image_item, parent, false);
			}
			ImageItem item = currentBucket.imageList.get(position);
			displayImage(item, (ImageView) convertView.findViewById(R.id.image_bucket_choose_activity_image));
			((CheckBox) convertView.findViewById(R.id.image_bucket_choose_activity_check)).setChecked(item.isSelected);
			return convertView;
		}
	}
}
