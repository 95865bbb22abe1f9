/*
 * Lets a merchant edit one existing goods item: it loads the item's fields and pictures from the
 * server by goods_id, shows them in the form and picture grid, and posts the edited values back.
 * The picture list mDataList is static and is shared with the grid adapter. It is also saved as
 * JSON in SharedPreferences on pause and reloaded on every resume, so the stored copy replaces the
 * in-memory list each time the activity comes back. Saving runs on a worker thread: each picture
 * is uploaded first, and their returned addresses are then sent with the update. Server replies
 * arrive on OkHttp threads and reach the UI only through handler (what 1) or hand (what 99).
 */
package com.dalritec.hookwinmerchant.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.dalritec.hookwinmerchant.BaseActivity;
import com.dalritec.hookwinmerchant.R;
import com.dalritec.hookwinmerchant.adapter.ImagePublishAdapter;
import com.dalritec.hookwinmerchant.model.ImageItem;
import com.dalritec.hookwinmerchant.util.CustomConstants;
import com.dalritec.hookwinmerchant.util.PreferencesUtils;
import com.dalritec.hookwinmerchant.util.Sign;
import com.dalritec.hookwinmerchant.util.SignPut;
import com.dalritec.hookwinmerchant.util.ToastUtils;
import com.dalritec.hookwinmerchant.view.ImageBucketChooseActivity;
import com.dalritec.hookwinmerchant.view.ImageZoomActivity;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.MultipartBuilder;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 *
 * 修改商品
 *
 */
public class ChangeGoods extends BaseActivity {
	/**
	 * Used only to post the scroll-to-bottom step, so it runs after the current layout pass has
	 * queued.
	 */
	Handler mHandler = new Handler();
	private ImagePublishAdapter mAdapter;
	private GridView mGridView;
	private ScrollView scrollView;
	private LinearLayout line, root;
	private EditText et_name, et_nickname, et_standard, et_price, et_userprice, et_limitprice,et_sellingPrice;
	private RelativeLayout unit_layout, sort, scan;
	TextView tv_unit, tv_sort, tv_code;
	private CheckBox ck_state, cb_favor;
	private Button bn;
	private ArrayAdapter<String> adapter1, adapter2, adapter3;
	/**
	 * Filled from the form when the save button is pressed, just before validation.
	 */
	private String goodsSort, goodsCode, favorable, name, nickname, standard,sellingPrice, price, userprice, limitprice;
	private String[] goods_favorable;
	/**
	 * Status sent to the server. The checkbox listener sets "1" when checked and "2" when
	 * unchecked, and loading the item overwrites it with the server value.
	 */
	private String state = "1";
	private String unit_id;
	private String type_id;
	private String goods_id = "";
	/**
	 * Written on the OkHttp callback thread in doRequest, then copied into a Bundle so the UI
	 * thread never reads them directly.
	 */
	String goods_name,  goods_code, goods_listprice, pay_price, goods_size, unit_name, type_name, goods_nick, goods_member_price,goods_min_price,status;

	/**
	 * Created during activity construction on the main thread, so handleMessage runs there and may
	 * touch views. Message 1 carries the loaded goods record and its downloaded pictures.
	 */
	Handler handler = new Handler() {

		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 1:


				Bundle b = msg.getData();
				et_name.setText(b.getString("goods_name"));
				et_price.setText(b.getString("goods_listprice"));
				et_sellingPrice.setText(b.getString("pay_price"));
				tv_unit.setText(b.getString("unit_name"));
				tv_code.setText(b.getString("goods_code"));
				tv_sort.setText(b.getString("type_name"));
				et_nickname.setText(b.getString("goods_nick"));
				et_standard.setText(b.getString("goods_size"));
				et_userprice.setText(b.getString("goods_member_price"));
				et_limitprice.setText(b.getString("goods_min_price"));
				// Taken from the server so a save sends the stored status even if the checkbox is
				// never touched.
				state = b.getString("status");
				// Replaces the shared static list with the downloaded pictures; notifyDataChanged
				// then points the adapter at this new list object.
				mDataList = (List<ImageItem>) b.getSerializable("pictures");
				notifyDataChanged();
				// setChecked fires the listener only when the checked state actually changes, so
				// state keeps the server value when the box is already in the matching state.
				if (b.getString("status").equals("1")){
					ck_state.setChecked(true);
				}
				else {
					ck_state.setChecked(false);
				}

				break;
			default:
				break;
			}
		}
	};
	private String[] goods_unit;
	private String[] goods_state;

	/**
	 * Request code 0, kept apart from the picker codes 1, 2 and 3 that onActivityResult also
	 * checks.
	 */
	private static final int TAKE_PICTURE = 0x000000;
	/**
	 * Static, so the list outlives this activity instance; the adapter holds a reference that
	 * notifyDataChanged refreshes whenever the list object is replaced.
	 */
	public static List<ImageItem> mDataList = new ArrayList<ImageItem>();
	/**
	 * Camera output file path; set by takePhoto before launching the camera and read back when the
	 * result arrives.
	 */
	private String path = "";
	/**
	 * Content type given to every multipart picture part in uploadPictures.
	 */
	private static final MediaType MEDIA_TYPE_PNG = MediaType.parse("image/png");
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_change_goods);
		// Must run before initView, because initView builds the adapter from the list that
		// initData resets, and doRequest needs the shop, trader and user ids read here.
		initData();
		initView();
	}

	public void initView() {
		extra = (TextView) findViewById(R.id.top_extra);
		extra.setVisibility(View.VISIBLE);
		extra.setText(getResources().getString(R.string.baoc));
		root = (LinearLayout) findViewById(R.id.change_goods_root);
		tv_unit = (TextView) findViewById(R.id.change_goods_unit);
		tv_sort = (TextView) findViewById(R.id.change_goods_sort);
		tv_code = (TextView) findViewById(R.id.change_goods_scan);
		ck_state = (CheckBox) findViewById(R.id.change_goods_state);
		et_name = (EditText) findViewById(R.id.change_goods_name);
		et_nickname = (EditText) findViewById(R.id.change_goods_nickname);
		et_standard = (EditText) findViewById(R.id.change_goods_standard);
		et_price = (EditText) findViewById(R.id.change_goods_price);
		et_sellingPrice = (EditText) findViewById(R.id.change_goods_sellingprice);

		et_userprice = (EditText) findViewById(R.id.change_goods_userprice);
		et_limitprice = (EditText) findViewById(R.id.change_goods_limitprice);
		sort = (RelativeLayout) findViewById(R.id.change_goods_layout1);
		scan = (RelativeLayout) findViewById(R.id.change_goods_layout2);
		unit_layout = (RelativeLayout) findViewById(R.id.change_goods_layout6);
		sort.setOnClickListener(this);
		scan.setOnClickListener(this);
		unit_layout.setOnClickListener(this);
		extra.setOnClickListener(this);
		scrollView = (ScrollView) findViewById(R.id.change_goods_scrollview);
		line = (LinearLayout) findViewById(R.id.change_goods_linearlayout);
		ck_state.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					state = "1";
				} else {
					state = "2";
				}
			}
		});
		Intent intent = getIntent();
		// A caller passing "yes" gets the page scrolled to its bottom. The scroll is posted so it
		// runs after the views have been measured.
		if (intent.getStringExtra("scroll").equals("yes")) {
			mHandler.post(new Runnable() {

				@Override
				public void run() {
					scrollToBottom(scrollView, line);
				}
			});
		}
		goods_id =  intent.getStringExtra("goods_id");
		Log.d("id2",""+goods_id);

		// Asynchronous; the form stays empty until message 1 arrives on handler.
		doRequest();


		title = (TextView) findViewById(R.id.top_title);
		title.setText(getResources().getString(R.string.xiugsp));

		mGridView = (GridView) findViewById(R.id.changegoods_gridview);
		mGridView.setSelector(new ColorDrawable(Color.TRANSPARENT));
		//init Adapter
		mAdapter = new ImagePublishAdapter(this, mDataList);
		mGridView.setAdapter(mAdapter);

		mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v,
									int position, long id) {
				// A position equal to the picture count is the cell after the last picture, which
				// opens the camera/gallery popup; any other position opens the zoom viewer at that
				// picture.
				if (position == getDataSize()) {
					new PopupWindows(ChangeGoods.this, mGridView);
				} else {
					Intent intent = new Intent(ChangeGoods.this,
							ImageZoomActivity.class);
					intent.putExtra("image_list", (Serializable) mDataList);
					intent.putExtra("current_img_position", position);
					startActivity(intent);
				}
			}
		});
		controlKeyboardLayout(line, et_price);
		controlKeyboardLayout(line, et_sellingPrice);

		controlKeyboardLayout(line, et_userprice);
		controlKeyboardLayout(line, et_limitprice);
	}


	/**
	 * Request codes 1, 2 and 3 here must match the result-code checks in onActivityResult, which
	 * accepts a result only when both are equal.
	 */
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.change_goods_layout1:
			Intent i = new Intent(this, NewGoods_Sort.class);
			startActivityForResult(i, 1);
			break;
		case R.id.change_goods_layout2:
			Intent i2 = new Intent(this, CaptureActivity.class);
			i2.putExtra("Scan", "NewGoods");
			startActivityForResult(i2, 2);
			break;
		case R.id.change_goods_layout6:
			Intent i1 = new Intent(this, SelectNewGoodsUnit.class);
			startActivityForResult(i1, 3);
			break;
		case R.id.top_extra:
			name = et_name.getText().toString();
			nickname = et_nickname.getText().toString();
			standard = et_standard.getText().toString();
			price = et_price.getText().toString();
			sellingPrice = et_sellingPrice.getText().toString();
			userprice = et_userprice.getText().toString();
			limitprice = et_userprice.getText().toString();
			// Checks run in this order: name, selling price, scanned code, category. The first one
			// that fails shows a toast and stops the save.
			if (TextUtils.isEmpty(name)) {
				ToastUtils.show(this, getResources().getString(R.string.qingsrspmc));
				return;
			}
			if (TextUtils.isEmpty(sellingPrice)) {
				ToastUtils.show(this, "请输入商品售价");
				return;
			}

			if (TextUtils.isEmpty(tv_code.getText().toString())) {
				ToastUtils.show(this, "请扫码");
				return;
			}
			// type_id is null only before a category is picked and before the load finishes;
			// optString stores "" rather than null when the server omits it.
			if (type_id == null) {
				ToastUtils.show(this, "选择分类");
				return;
			}

			// 先上传图片再保存，不能在主线程上
			new Thread() {
				public void run() {
					doChangeRequest();
				}
			}.start();
			break;
		}

	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A result is applied only when its result code equals its request code. For example, the
		// category picker must return result code 1 for request 1.
		if (requestCode == 1 && resultCode == 1) {
			goodsSort = data.getExtras().getString("sort");
			tv_sort.setText(goodsSort);
			type_id =  data.getExtras().getString("type_id");
		} else if (requestCode == 2 && resultCode == 2) {
			goodsCode = data.getExtras().getString("code");
			tv_code.setText(goodsCode);
		} else if (requestCode == 3 && resultCode == 3) {
			tv_unit.setText(data.getExtras().getString("name"));
			unit_id = data.getExtras().getString("id");
		}
		switch (requestCode) {
		// A new photo is added only if the list is below CustomConstants.MAX_IMAGE_SIZE, the
		// camera returned RESULT_OK, and a path was recorded.
		case TAKE_PICTURE:
			if (mDataList.size() < CustomConstants.MAX_IMAGE_SIZE && resultCode == RESULT_OK && !TextUtils.isEmpty(path)) {
				ImageItem item = new ImageItem();
				item.sourcePath = path;
				mDataList.add(item);
				// Needed because onResume runs right after this and reloads the list from
				// preferences. The copy saved in onPause predates the photo, so without this save
				// the photo would be dropped.
				saveTempToPref();
			}
			break;
		}
	}

	/**
	 * Scrolls to offset = inner measured height minus scroll view height, clamped at 0. For
	 * example, 1800 and 1200 give 600, while 900 and 1200 give 0, meaning no scroll.
	 */
	public static void scrollToBottom(final View scroll, final View inner) {
		// Bound to the calling thread's looper, so this must be called from a thread that has one,
		// such as the main thread.
		Handler mHandler = new Handler();
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (scroll == null || inner == null) {
					return;
				}
				int offset = inner.getMeasuredHeight()
						- scroll.getHeight();
				if (offset < 0) {
					offset = 0;
				}
				scroll.scrollTo(0, offset);
			}
		});
	}

	protected void onPause() {
		super.onPause();
		// Stores the current pictures so the reload in onResume finds them after the camera or
		// gallery screen returns.
		saveTempToPref();
	}

	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		saveTempToPref();
	}

	/**
	 * Serialises the whole list with fastjson under pref_temp_images in the "myApp" file. commit
	 * writes synchronously before returning.
	 */
	private void saveTempToPref() {
		SharedPreferences sp = getSharedPreferences("myApp", Context.MODE_PRIVATE);
		String prefStr = JSON.toJSONString(mDataList);
		sp.edit().putString("pref_temp_images", prefStr).commit();
	}

	/**
	 * A missing or empty entry leaves mDataList untouched; otherwise the list is replaced with a
	 * newly parsed list object.
	 */
	private void getTempFromPref() {
		SharedPreferences sp = getSharedPreferences("myApp", Context.MODE_PRIVATE);
		String prefStr = sp.getString("pref_temp_images", null);
		if (!TextUtils.isEmpty(prefStr)) {
			List<ImageItem> tempImages = JSON.parseArray(prefStr, ImageItem.class);
			mDataList = tempImages;
		}
	}

	/**
	 * Clears any list left by an earlier edit so the first onResume of this screen does not load
	 * another item's pictures.
	 */
	private void removeTempFromPref() {
		SharedPreferences sp = getSharedPreferences("myApp", Context.MODE_PRIVATE);
		sp.edit().remove("pref_temp_images").commit();
	}

	private void initData() {
		goods_unit = new String[3];
		goods_unit[0] = getResources().getString(R.string.ge);
		goods_unit[1] = getResources().getString(R.string.shuang);
		goods_unit[2] = getResources().getString(R.string.jian);
		goods_favorable = new String[2];
		goods_favorable[0] = getResources().getString(R.string.shi);
		goods_favorable[1] = getResources().getString(R.string.fou);
		goods_state = new String[2];
		goods_state[0] = getResources().getString(R.string.zhengc);
		goods_state[1] = getResources().getString(R.string.buzc);
		// Ids used in every signed request and form body in this activity.
		shop_id = PreferencesUtils.getString(this, "user_shop_ids");
		trader_id = PreferencesUtils.getString(this, "trader_id");
		user_id = PreferencesUtils.getString(this,
				"user_id");

	
		// 每件商品从空的图片列表开始，图片由 get_goods_info 读回
		mDataList = new ArrayList<ImageItem>();
		removeTempFromPref();
		// Any pictures passed in by the caller are appended to the fresh list.
		List<ImageItem> incomingDataList = (List<ImageItem>) getIntent().getSerializableExtra("image_list");
		if (incomingDataList != null) {
			mDataList.addAll(incomingDataList);
		}
	}

	protected void onResume() {
		super.onResume();
		// 相册选图、查看删图后的整张列表
		getTempFromPref();
		notifyDataChanged();
	}
	private int getDataSize() {
		// Returns 0 while the list is null, so the grid click test still works.
		return mDataList == null ? 0 : mDataList.size();
	}

	private int getAvailableSize() {
		// Free picture slots, clamped at 0 so the gallery is never asked for a negative count.
		int availSize = CustomConstants.MAX_IMAGE_SIZE - mDataList.size();
		if (availSize < 0) {
			availSize = 0;
		}
		return availSize;
	}
	public String getString(String text) {
		String path = null;
		if (text == null) {
			path = "";
		} else {
			for (int i = text.length() - 1; i > 0; i++) {
				text.charAt(i);

			}
		}
		return path;

	}
	/**
	 * Camera capture writes to a new PNG named by the current time in milliseconds under external
	 * storage. Missing parent directories are created, and a file already at that name is deleted.
	 * path is set before launch so the result handler knows which file to add.
	 */
	public void takePhoto() {

		Log.d("fuck1", "fuck");
		Intent openCameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);



		File vFile = new File(Environment.getExternalStorageDirectory(), String.valueOf(System.currentTimeMillis()) + ".png");
		Log.d("fuck2", "" + vFile);
		if (!vFile.exists()) {
			File vDirPath = vFile.getParentFile();
			vDirPath.mkdirs();
		} else {
			if (vFile.exists()) {
				vFile.delete();
			}
		}
		path = vFile.getPath();
		Uri cameraUri = Uri.fromFile(vFile);
		openCameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, cameraUri);
		startActivityForResult(openCameraIntent, TAKE_PICTURE);

	}
	/**
	 * Full-screen, focusable popup shown at the bottom of parent as soon as it is constructed. Its
	 * three buttons open the camera, open the gallery, or just close it, and each one dismisses
	 * the popup.
	 */
	public class PopupWindows extends PopupWindow {

		public PopupWindows(Context mContext, View parent) {

			View view = View.inflate(mContext, R.layout.item_popupwindow, null);
			view.startAnimation(AnimationUtils.loadAnimation(mContext, R.anim.fade_ins));
			LinearLayout ll_popup = (LinearLayout) view.findViewById(R.id.ll_popup);
			ll_popup.startAnimation(AnimationUtils.loadAnimation(mContext, R.anim.push_bottom_in_2));

			setWidth(LayoutParams.MATCH_PARENT);
			setHeight(LayoutParams.MATCH_PARENT);
			setFocusable(true);
			setOutsideTouchable(true);
			setContentView(view);
			showAtLocation(parent, Gravity.BOTTOM, 0, 0);
			update();

			Button cameraButton = (Button) view
					.findViewById(R.id.item_popupwindows_camera);
			Button galleryButton = (Button) view
					.findViewById(R.id.item_popupwindows_Photo);
			Button cancelButton = (Button) view
					.findViewById(R.id.item_popupwindows_cancel);
			cameraButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					takePhoto();
					dismiss();
				}
			});
			galleryButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent intent = new Intent(ChangeGoods.this, ImageBucketChooseActivity.class);
					// Tells the gallery how many more pictures fit under the size limit.
					intent.putExtra("can_add_image_size", getAvailableSize());
					startActivity(intent);
					dismiss();
				}
			});
			cancelButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					dismiss();
				}
			});

		}
	}

	private void notifyDataChanged() {
		// Needed because the handler and getTempFromPref assign new list objects to mDataList, and
		// the adapter would otherwise keep showing the old list.
		mAdapter.mDataList = mDataList;
		mAdapter.notifyDataSetChanged();

	}
	/**
	 * Loads the item identified by goods_id. The signature covers appid, goods_id, shop_id,
	 * trader_id and user_id, concatenated in ascending key order, and the form sends the same
	 * values.
	 */
	private void doRequest () {


		String app_id = SignPut.put("appid", "android");

		String goods_ids =  SignPut.put("goods_id", goods_id);

		String shop_ids = SignPut.put("shop_id", shop_id);

		String trader_ids =	SignPut.put("trader_id", trader_id);

		String user_ids = SignPut.put("user_id", user_id);


		String sign = Sign.sign(app_id + goods_ids + shop_ids + trader_ids + user_ids);


		FormEncodingBuilder builder = new FormEncodingBuilder();

		builder.add("appid", "android");

		builder.add("sign", sign);

		builder.add("user_id", user_id);

		builder.add("shop_id", shop_id);

		builder.add("trader_id", trader_id);

		builder.add("goods_id", goods_id);



		Request request = new Request.Builder()

				.url("https://shop.example/app_interface/get_goods_info?language=" + PreferencesUtils.getString(this,"language"))

				.post(builder.build())

				.build();
		// The callback runs on an OkHttp background thread, and a failed call is ignored, leaving
		// the form empty.
		mOkHttpClient.newCall(request).enqueue(new com.squareup.okhttp.Callback() {

			@Override

			public void onFailure(Request request, IOException e) {

			}



			@Override

			public void onResponse(Response response) {

				String htmlStr;

				try {

					htmlStr = response.body().string();

					Log.d("home", "" + htmlStr);

					JSONObject json = new JSONObject(htmlStr);

					// A status of "n" sends the server's info text to hand as message 99, and the
					// form is not filled.
					if(json.optString("status").equals("n")){

						Message msg = new Message();

						msg.what = 99;

						Bundle b = new Bundle();

						b.putString("info",json.optString("info"));

						msg.setData(b);

						hand.sendMessage(msg);

					}else{
						// The record arrives as a JSON string under "types" and is parsed a second
						// time.
						JSONObject rootJson = new JSONObject(json.optString("types"));
						goods_name = rootJson.optString("goods_name");
                        goods_code = rootJson.optString("goods_code");
                        goods_listprice = rootJson.optString("goods_listprice");
                        pay_price = rootJson.optString("pay_price");
                        goods_size = rootJson.optString("goods_size");
                        unit_name = rootJson.optString("unit_name");
                        type_name = rootJson.optString("type_name");
                        type_id = rootJson.optString("type_id");
                        unit_id = rootJson.optString("unit_id");
                        goods_nick = rootJson.optString("goods_nick");
                        goods_size = rootJson.optString("goods_size");
                        goods_member_price= rootJson.optString("goods_member_price");
                        goods_min_price= rootJson.optString("goods_min_price");
                        status = rootJson.optString("status");
						// 商品图片下载到缓存目录，和本机图片一样显示、保存时再上传
						ArrayList<ImageItem> pictures = new ArrayList<ImageItem>();
						// picture_urls is split on commas and empty pieces are skipped, so ""
						// gives no pictures. Each picture is downloaded synchronously on this
						// callback thread into the cache directory, named after its last path
						// segment; for example "…/img/p1.png" becomes p1.png. Two addresses ending
						// in the same name share one cache file.
						for (String url : rootJson.optString("picture_urls").split(",")) {
							if (!url.equals("")) {
								File file = new File(getCacheDir(), url.substring(url.lastIndexOf('/') + 1));
								FileOutputStream out = new FileOutputStream(file);
								out.write(mOkHttpClient.newCall(new Request.Builder().url(url).build()).execute().body().bytes());
								out.close();
								ImageItem item = new ImageItem();
								item.sourcePath = file.getPath();
								pictures.add(item);
							}
						}

						// obtainMessage binds the message to handler, so sendToTarget delivers it
						// on the main thread.
						Message msg = handler.obtainMessage();

						Bundle b = new Bundle();

						b.putString("goods_name",goods_name);

						b.putString("goods_code",goods_code);

						b.putString("goods_listprice",goods_listprice);

						b.putString("pay_price",pay_price);

						b.putString("goods_size",goods_size);

						b.putString("unit_name",unit_name);

						b.putString("type_name",type_name);

						b.putString("goods_nick",goods_nick);

						b.putString("goods_size",goods_size);

						b.putString("goods_member_price",goods_member_price);
						b.putString("status",status);
						b.putString("goods_min_price",goods_min_price);
						b.putSerializable("pictures", pictures);

						msg.setData(b);

						msg.what = 1;

						msg.sendToTarget();



					}



				} catch (Exception e) {



				}

			}

		});

	}
	/** 依次上传每张图片，返回以逗号分隔的图片地址 */
	private String uploadPictures() throws Exception {
		// The signature covers only appid, shop_id, trader_id and user_id, not the file. Pictures
		// are uploaded one by one in list order with blocking calls. A reply with status "n"
		// throws its info text and stops the loop. Returned addresses are joined with commas, so
		// "a" then "b" gives "a,b", and an empty list returns "".
		String sign = Sign.sign(SignPut.put("appid", "android") + SignPut.put("shop_id", shop_id)
				+ SignPut.put("trader_id", trader_id) + SignPut.put("user_id", user_id));
		String urls = "";
		for (ImageItem item : mDataList) {
			File file = new File(item.sourcePath);
			RequestBody body = new MultipartBuilder().type(MultipartBuilder.FORM)
					.addFormDataPart("appid", "android").addFormDataPart("sign", sign)
					.addFormDataPart("user_id", user_id).addFormDataPart("shop_id", shop_id)
					.addFormDataPart("trader_id", trader_id)
					.addFormDataPart("files", file.getName(), RequestBody.create(MEDIA_TYPE_PNG, file)).build();
			Request request = new Request.Builder()
					.url("https://shop.merchant.example/app_interface/upload_imgs?").post(body).build();
			JSONObject json = new JSONObject(mOkHttpClient.newCall(request).execute().body().string());
			if (json.optString("status").equals("n")) {
				throw new IOException(json.optString("info"));
			}
			urls = urls + (urls.equals("") ? "" : ",") + json.optString("img_url");
		}
		return urls;
	}

	/**
	 * Runs on the worker thread started by the save button. If any upload fails, the
	 * picture-upload-failed text goes to hand as message 99 and the update is not sent.
	 */
	private void doChangeRequest () {
		String picture_urls;
		try {
			picture_urls = uploadPictures();
		} catch (Exception e) {
			Message msg = new Message();
			msg.what = 99;
			Bundle b = new Bundle();
			b.putString("info", getResources().getString(R.string.tupscsb));
			msg.setData(b);
			hand.sendMessage(msg);
			return;
		}

		String app_id = SignPut.put("appid", "android");

		String goods_code_ = SignPut.put("goods_code", tv_code.getText().toString());
		String goods_id_ =  SignPut.put("goods_id", goods_id);
		String goods_listprice_ =  SignPut.put("goods_listprice",et_price.getText().toString());

		String goods_member_price_ =  SignPut.put("goods_member_price", et_userprice.getText().toString());

		String goods_min_price_ =  SignPut.put("goods_min_price", et_limitprice.getText().toString());

		String goods_name_ =  SignPut.put("goods_name", et_name.getText().toString());

		String goods_nick_ =  SignPut.put("goods_nick", et_nickname.getText().toString());

		String goods_price_ =  SignPut.put("goods_price", et_sellingPrice.getText().toString());

		String goods_size_ =  SignPut.put("goods_size", et_standard.getText().toString());
		String picture_urls_ = SignPut.put("picture_urls", picture_urls);
		
		String shop_ids = SignPut.put("shop_id", shop_id);

		String status_ = SignPut.put("status", state);

		String trader_ids =	SignPut.put("trader_id", trader_id);

		String type_ids =	SignPut.put("type_id", type_id);
		String unit_id_ =	SignPut.put("unit_id", unit_id);
		String user_ids = SignPut.put("user_id", user_id);


		// Signs all seventeen parameters in ascending key order. Each value must match the one
		// added to the form below.
		String sign = Sign.sign(app_id  +  goods_code_+goods_id_+ goods_listprice_+  goods_member_price_+  goods_min_price_
				+ goods_name_+ goods_nick_	+  goods_price_ + goods_size_+ picture_urls_ + shop_ids + status_+  trader_ids + type_ids + unit_id_ + user_ids);


		FormEncodingBuilder builder = new FormEncodingBuilder();

		builder.add("appid", "android");

		builder.add("sign", sign);

		builder.add("user_id", user_id);

		builder.add("shop_id", shop_id);

		builder.add("trader_id", trader_id);

		builder.add("goods_id", goods_id);

		builder.add("type_id", type_id);

		builder.add("goods_name", et_name.getText().toString());
		builder.add("goods_code", tv_code.getText().toString());
		builder.add("goods_price", et_sellingPrice.getText().toString());
		builder.add("goods_listprice", et_price.getText().toString());
		builder.add("goods_min_price", et_limitprice.getText().toString());
		builder.add("goods_member_price", et_userprice.getText().toString());
		builder.add("goods_size", et_standard.getText().toString());
		builder.add("goods_nick", et_nickname.getText().toString());
		builder.add("unit_id", unit_id);
		builder.add("status", state);
		builder.add("picture_urls", picture_urls);





		Request request = new Request.Builder()

				.url("https://shop.example/app_interface/update_goods?language=" + PreferencesUtils.getString(this,"language"))

				.post(builder.build())

				.build();
		// The reply is handled on an OkHttp thread, and a failed call is ignored with no message
		// shown.
		mOkHttpClient.newCall(request).enqueue(new com.squareup.okhttp.Callback() {

			@Override

			public void onFailure(Request request, IOException e) {

			}



			@Override

			public void onResponse(Response response) {

				String htmlStr;

				try {

					htmlStr = response.body().string();

					Log.d("home111", "" + htmlStr);

					JSONObject json = new JSONObject(htmlStr);

					if(json.optString("status").equals("n")){

						Message msg = new Message();

						msg.what = 99;

						Bundle b = new Bundle();

						b.putString("info",json.optString("info"));

						msg.setData(b);

						hand.sendMessage(msg);

					}else{
						// On success the server's info text is still shown through message 99.
						// This screen then closes, the running GoodsManage instance is finished,
						// and a fresh GoodsManage is started so the list is reloaded.
						Message msg = new Message();

						msg.what = 99;

						Bundle b = new Bundle();

						b.putString("info",json.optString("info"));

						msg.setData(b);

						hand.sendMessage(msg);
						finish();

						GoodsManage.instance.finish();
						Intent i = new Intent(ChangeGoods.this, GoodsManage.class);
						startActivity(i);

					}



				} catch (Exception e) {



				}

			}

		});

	}

}
