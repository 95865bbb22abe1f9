/*
 * Collects a new goods item in a form and starts UploadService with its fields and up to three
 * photo files. Category, barcode and unit come back from three screens started for a result with
 * request codes 1, 2 and 3. Each is accepted only when the result code equals the request code.
 * Photos live in the static mDataList: the camera adds one in onActivityResult, while the gallery
 * and the image viewer exchange the whole list as JSON under "pref_temp_images" in the "myApp"
 * preferences. That JSON is written in onPause and taken back in onResume only when select is 2,
 * after which handler message 2 rebinds the grid.
 */
package com.dalritec.hookwinmerchant.activity;

import android.app.ProgressDialog;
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
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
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
import com.dalritec.hookwinmerchant.service.UploadService;
import com.dalritec.hookwinmerchant.util.CustomConstants;
import com.dalritec.hookwinmerchant.util.PreferencesUtils;
import com.dalritec.hookwinmerchant.util.ToastUtils;
import com.dalritec.hookwinmerchant.view.ImageBucketChooseActivity;
import com.dalritec.hookwinmerchant.view.ImageZoomActivity;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class NewGoods extends BaseActivity {
	/***
	 * 记录正常拍照操作的 requestCode
	 */
	private static final int TAKE_PICTURE = 0x000000;
	/**
	 * Set to the newest instance in onCreate and never reset in this class, so it can still point
	 * at a closed form.
	 */
	public static NewGoods instance = null;
	/**
	 * Static, so the list outlives a single screen. It is cleared only through handler message 1,
	 * sent from onDestroy when the form closes. Both the camera and gallery paths keep it at no
	 * more than three items.
	 */
	public static List<ImageItem> mDataList = new ArrayList<ImageItem>();
	private RelativeLayout sort, scan, unit_layout;
	public ProgressDialog pd = null;
	private LinearLayout root, line;
	private EditText et_name, et_nickname, et_standard, et_price,
			et_sellingPrice, et_userprice, et_limitprice, et_zjm;
	TextView tv_code, tv_unit, tv_sort, title;
	/**
	 * state starts as "1" to match the status checkbox, which initView ticks; it is sent to the
	 * upload as "status".
	 */
	private String name, nickname, price, sellingPrice, standard, goodsSort,
			goodsCode, userprice, limitprice, type_id, parent_id, unit_id,
			zjm, favorable, state = "1";
	private GridView mGridView;
	private ImagePublishAdapter mAdapter;
	private ArrayAdapter<String> adapter1;
	private ArrayAdapter<String> adapter2;
	private ArrayAdapter<String> adapter3;
	private List<String> list;
	private String[] goods_unit;
	private String[] goods_favorable;
	private String[] goods_state;
	private CheckBox cb_favor, ck_state;
	Handler mHandler = new Handler();
	private ScrollView scrollView;
	/**
	 * Created during construction on the main thread, so its messages run on the main looper after
	 * the current lifecycle callback has returned.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 1:
				mDataList.clear();
				removeTempFromPref();
				break;
			/**
			 * 数据发生改变
			 */
			case 2:
				// Needed after every onResume because getTempFromPref may have swapped mDataList
				// for a new list object that the adapter does not hold yet.
				notifyDataChanged();
				break;
			default:
				break;
			}
		};
	};
	private String file1, file2, file3;
	int size;
	/**
	 * 0 means no source pending, 1 means the camera was opened, 2 means the gallery or the image
	 * viewer was opened.
	 */
	int select = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_new_goods);
		Log.d("lpy", "onCreate");
		instance = this;
		// initData runs first so the progress dialog and ids exist before any click, and so the
		// grid adapter built in initView wraps the current mDataList.
		initData();
		initView();
	}

	public void initView() {
		/* 右上角 */
		extra = (TextView) this.findViewById(R.id.top_extra);
		extra.setVisibility(View.VISIBLE);
		extra.setText(this.getResources().getString(R.string.baoc));
		root = (LinearLayout) findViewById(R.id.new_goods_root);
		tv_unit = (TextView) this.findViewById(R.id.new_goods_unit);
		tv_sort = (TextView) findViewById(R.id.new_goods_sort);
		tv_code = (TextView) findViewById(R.id.new_goods_scan);
		ck_state = (CheckBox) this.findViewById(R.id.new_goods_state);
		et_name = (EditText) findViewById(R.id.new_goods_name);
		et_nickname = (EditText) findViewById(R.id.new_goods_nickname);
		et_standard = (EditText) findViewById(R.id.new_goods_standard);
		et_price = (EditText) findViewById(R.id.new_goods_price);
		et_sellingPrice = (EditText) findViewById(R.id.new_goods_sellingprice);
		et_userprice = (EditText) this.findViewById(R.id.new_goods_userprice);
		et_limitprice = (EditText) this.findViewById(R.id.new_goods_limitprice);
		sort = (RelativeLayout) findViewById(R.id.new_goods_layout1);
		scan = (RelativeLayout) findViewById(R.id.new_goods_layout2);
		unit_layout = (RelativeLayout) findViewById(R.id.new_goods_layout6);
		sort.setOnClickListener(this);
		scan.setOnClickListener(this);
		unit_layout.setOnClickListener(this);
		extra.setOnClickListener(this);
		scrollView = (ScrollView) this.findViewById(R.id.new_goods_scrollview);
		line = (LinearLayout) this.findViewById(R.id.new_goods_linearlayout);
		// Checked maps to "1" and unchecked to "2"; no other value is ever set.
		ck_state.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked == true) {
					state = "1";
				} else if (isChecked == false) {
					state = "2";
				}

			}
		});
		// A caller that passes "scroll" = "yes" opens the form scrolled to its bottom section.
		if ("yes".equals(this.getIntent().getStringExtra("scroll"))) {

			mHandler.post(new Runnable() {
				@Override
				public void run() {
					scrollToBottom(scrollView, line);
				}
			});
		}
		title = (TextView) findViewById(R.id.top_title);
		title.setText(this.getResources().getString(R.string.xingzsp));
		mGridView = (GridView) findViewById(R.id.newgoods_gridview);
		mGridView.setSelector(new ColorDrawable(Color.TRANSPARENT));
		// The adapter holds this exact list object; when the list is replaced, notifyDataChanged
		// hands it the new one.
		mAdapter = new ImagePublishAdapter(this, mDataList);
		mGridView.setAdapter(mAdapter);
		mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Only the cell just past the last image opens the photo source popup. A tap on
				// an image cell shows it in the image viewer.
				if (position == getDataSize()) {
					new PopupWindows(NewGoods.this, mGridView);
				} else {
					// 查看或删除这张图片，回来时读回剩下的图片
					select = 2;
					Intent intent = new Intent(NewGoods.this, ImageZoomActivity.class);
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
		// Called after the listener is attached, so state ends as "1" whether or not the layout
		// starts the box checked.
		ck_state.setChecked(true);

	}

	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.new_goods_layout1:
			Intent i = new Intent(NewGoods.this, NewGoods_Sort.class);
			// Answered in onActivityResult with result code 1 carrying "sort", "type_id" and
			// "parent_id".
			startActivityForResult(i, 1);
			break;
		case R.id.new_goods_layout2:
			Intent i2 = new Intent(NewGoods.this, CaptureActivity.class);
			i2.putExtra("Scan", "NewGoods");
			// Answered with result code 2 carrying the scanned "code".
			startActivityForResult(i2, 2);
			break;
		case R.id.new_goods_layout6:
			Intent i1 = new Intent(NewGoods.this, SelectNewGoodsUnit.class);
			// Answered with result code 3 carrying the unit "name" and "id".
			startActivityForResult(i1, 3);
			break;
		case R.id.top_extra:
			// The save action reads the text fields once and then checks them in a fixed order.
			name = et_name.getText().toString();
			nickname = et_nickname.getText().toString();
			standard = et_standard.getText().toString();
			price = et_price.getText().toString();
			sellingPrice = et_sellingPrice.getText().toString();
			userprice = et_userprice.getText().toString();
			limitprice = et_userprice.getText().toString();
			// The first failed check shows its toast and breaks out of the switch, so nothing is
			// sent and the dialog stays hidden.
			if (TextUtils.isEmpty(name)) {
				ToastUtils.show(NewGoods.this, this.getResources().getString(
						R.string.qingsrspmc));
				break;
			} else if (TextUtils.isEmpty(sellingPrice)) {
				ToastUtils.show(NewGoods.this, this.getResources().getString(
						R.string.qingsrspsj));
				break;
			} else if (tv_code.getText().toString()
					.equals(this.getResources().getString(R.string.shaoys))) {
				ToastUtils.show(NewGoods.this, this.getResources().getString(
						R.string.qingsm));
				break;
			} else if (type_id == null) {
				ToastUtils.show(NewGoods.this, this.getResources().getString(
						R.string.xuanzfl));
				break;
			} else if (TextUtils.isEmpty(tv_unit.getText().toString())) {
				ToastUtils.show(NewGoods.this, this.getResources().getString(
						R.string.qingxzspdw));
				break;
			} else {
				// Every extra is a String, including "size", which is "0" to "3" and tells how
				// many file/filePath pairs follow.
				Intent i11 = new Intent(NewGoods.this, UploadService.class);

				if (mDataList.size() == 0) {
					i11.putExtra("size", "0");
				} else if (mDataList.size() == 1) {
					// Each path is split at its last '/': "/sdcard/DCIM/a.png" gives file "a.png"
					// and filePath "/sdcard/DCIM/" with the trailing slash. A path with no '/'
					// gives the whole string as file and an empty filePath.
					String file1 = ""
							+ mDataList.get(0).sourcePath.substring(mDataList
									.get(0).sourcePath.lastIndexOf('/') + 1);// 前缀名（文件名）
					String filePath1 = ""
							+ mDataList.get(0).sourcePath.substring(0,
									mDataList.get(0).sourcePath.length()
											- file1.length());// 文件路径
					i11.putExtra("filePath1", filePath1);
					i11.putExtra(
							"file1",
							""
									+ mDataList.get(0).sourcePath
											.substring(mDataList.get(0).sourcePath
													.lastIndexOf('/') + 1));
					i11.putExtra("size", "1");
				} else if (mDataList.size() == 2) {
					String file1 = ""
							+ mDataList.get(0).sourcePath.substring(mDataList
									.get(0).sourcePath.lastIndexOf('/') + 1);
					String filePath1 = ""
							+ mDataList.get(0).sourcePath.substring(0,
									mDataList.get(0).sourcePath.length()
											- file1.length());
					i11.putExtra("filePath1", filePath1);
					String file2 = ""
							+ mDataList.get(1).sourcePath.substring(mDataList
									.get(1).sourcePath.lastIndexOf('/') + 1);
					String filePath2 = ""
							+ mDataList.get(1).sourcePath.substring(0,
									mDataList.get(1).sourcePath.length()
											- file2.length());
					i11.putExtra("filePath2", filePath2);
					i11.putExtra(
							"file1",
							""
									+ mDataList.get(0).sourcePath
											.substring(mDataList.get(0).sourcePath
													.lastIndexOf('/') + 1));
					i11.putExtra(
							"file2",
							""
									+ mDataList.get(1).sourcePath
											.substring(mDataList.get(1).sourcePath
													.lastIndexOf('/') + 1));
					i11.putExtra("size", "2");
				} else if (mDataList.size() == 3) {
					String file1 = ""
							+ mDataList.get(0).sourcePath.substring(mDataList
									.get(0).sourcePath.lastIndexOf('/') + 1);
					String filePath1 = ""
							+ mDataList.get(0).sourcePath.substring(0,
									mDataList.get(0).sourcePath.length()
											- file1.length());
					i11.putExtra("filePath1", filePath1);
					String file2 = ""
							+ mDataList.get(1).sourcePath.substring(mDataList
									.get(1).sourcePath.lastIndexOf('/') + 1);
					String filePath2 = ""
							+ mDataList.get(1).sourcePath.substring(0,
									mDataList.get(1).sourcePath.length()
											- file2.length());
					i11.putExtra("filePath2", filePath2);
					String file3 = ""
							+ mDataList.get(2).sourcePath.substring(mDataList
									.get(2).sourcePath.lastIndexOf('/') + 1);
					String filePath3 = ""
							+ mDataList.get(2).sourcePath.substring(0,
									mDataList.get(2).sourcePath.length()
											- file3.length());
					i11.putExtra("filePath3", filePath3);
					i11.putExtra(
							"file1",
							""
									+ mDataList.get(0).sourcePath
											.substring(mDataList.get(0).sourcePath
													.lastIndexOf('/') + 1));
					i11.putExtra(
							"file2",
							""
									+ mDataList.get(1).sourcePath
											.substring(mDataList.get(1).sourcePath
													.lastIndexOf('/') + 1));
					i11.putExtra(
							"file3",
							""
									+ mDataList.get(2).sourcePath
											.substring(mDataList.get(2).sourcePath
													.lastIndexOf('/') + 1));
					i11.putExtra("size", "3");
				}

				// These ids come from the category and unit screens; the form text fields are read
				// again here rather than from the copies taken above.
				i11.putExtra("parent_id", parent_id);
				i11.putExtra("type_id", type_id);
				i11.putExtra("goods_name", et_name.getText().toString());
				i11.putExtra("goods_code", tv_code.getText().toString());
				i11.putExtra("goods_price", et_sellingPrice.getText()
						.toString());
				i11.putExtra("goods_listprice", et_price.getText().toString());
				i11.putExtra("goods_min_price", et_limitprice.getText()
						.toString());
				i11.putExtra("goods_member_price", et_userprice.getText()
						.toString());
				i11.putExtra("goods_size", et_standard.getText().toString());
				i11.putExtra("goods_nick", et_nickname.getText().toString());
				i11.putExtra("unit_id", unit_id);
				i11.putExtra("status", state);
				this.startService(i11);
				// The dialog is shown only after the service has been started; it is not dismissed
				// anywhere in this class.
				pd.show();

				break;
			}
		}
	}

	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Each pick is applied only when its result code echoes the request code, so a cancelled
		// or unexpected result leaves the field as it was.
		if (requestCode == 1 && resultCode == 1) {
			goodsSort = data.getExtras().getString("sort");
			tv_sort.setText(goodsSort);
			type_id = data.getExtras().getString("type_id");
			parent_id = data.getExtras().getString("parent_id");
		} else if (requestCode == 2 && resultCode == 2) {
			goodsCode = data.getExtras().getString("code");
			tv_code.setText(goodsCode);
		} else if (requestCode == 3 && resultCode == 3) {

			tv_unit.setText(data.getExtras().getString("name"));
			unit_id = data.getExtras().getString("id");

		}
		switch (requestCode) {
		// The camera writes to the file prepared in takePhoto, so only the remembered path is
		// stored. An empty path, as in a new instance whose field starts as "", or a full list
		// adds nothing.
		case TAKE_PICTURE:
			if (mDataList.size() < CustomConstants.MAX_IMAGE_SIZE && resultCode == RESULT_OK
					&& !TextUtils.isEmpty(path)) {
				ImageItem item = new ImageItem();
				item.sourcePath = path;
				mDataList.add(item);
				// The grid is not refreshed here; onResume, which follows this callback, posts
				// message 2 to do it.
				Log.d("lxm", "mDataList.size()=" + mDataList.size());
			}
			break;
		}

	}

	/**
	 * Posts once more to the main looper; from initView this runs after onCreate has returned.
	 * Views not yet measured give heights of 0, so the offset clamps to 0.
	 */
	public static void scrollToBottom(final View scroll, final View inner) {
		Handler mHandler = new Handler();
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (scroll == null || inner == null) {
					return;
				}

				// The scroll distance is the content height beyond the visible height: content
				// 1800 in a 1200 high view scrolls to 600.
				int offset = inner.getMeasuredHeight() - scroll.getHeight();

				if (offset < 0) {
					offset = 0;
				}

				scroll.scrollTo(0, offset);
			}
		});
	}

	/**
	 * Building an instance shows it at once at the bottom of the given view's window; the buttons
	 * and the outside tap dismiss it.
	 */
	public class PopupWindows extends PopupWindow {

		@SuppressWarnings("deprecation")
		public PopupWindows(Context mContext, View parent) {
			mMenuView = ((LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
					.inflate(R.layout.item_popupwindow, null);
			Button cameraButton = (Button) mMenuView
					.findViewById(R.id.item_popupwindows_camera);
			Button galleryButton = (Button) mMenuView
					.findViewById(R.id.item_popupwindows_Photo);
			Button cancelButton = (Button) mMenuView
					.findViewById(R.id.item_popupwindows_cancel);
			cameraButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// select records which source was chosen. Only 2 (gallery or viewer) lets
					// the next onResume take the stored list.
					select = 1;
					// The stored list written in the coming onPause will not be taken back, so the
					// camera item added in onActivityResult survives the next onResume.
					takePhoto();
					dismiss();
				}
			});
			galleryButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					select = 2;
					Intent intent = new Intent(NewGoods.this,
							ImageBucketChooseActivity.class);
					// Tells the gallery how many more images fit, never below 0.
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
			// 设置弹出窗体的View
			this.setContentView(mMenuView);
			// 设置弹出窗体的宽
			this.setWidth(LayoutParams.FILL_PARENT);
			// 设置弹出窗体的高
			this.setHeight(LayoutParams.WRAP_CONTENT);
			// 设置弹出窗体可点击
			this.setFocusable(true);
			// 设置弹出窗体动画效果
			this.setAnimationStyle(R.anim.fade_ins);
			// 实例化一个ColorDrawable颜色为半透明
			ColorDrawable dw = new ColorDrawable(0xb0000000);
			// 设置弹出窗体的背景
			this.setBackgroundDrawable(dw);
			showAtLocation(parent, Gravity.BOTTOM, 0, 0);
			// 更新popupwindow的状态
			update();
			mMenuView.setOnTouchListener(new View.OnTouchListener() {
				public boolean onTouch(View v, MotionEvent event) {
					// Touches are in mMenuView's coordinates, so a release above the top of the
					// ll_popup panel is a tap on the dimmed area and closes the popup.
					int height = mMenuView.findViewById(R.id.ll_popup).getTop();
					int y = (int) event.getY();
					if (event.getAction() == MotionEvent.ACTION_UP) {
						if (y < height) {
							dismiss();
						}
					}
					return true; // 这样就将除Popup区域以外的其他区域事件消费掉！
				}
			});

		}

		private View mMenuView;
	}

	/***
	 * 记录拍照的照片路径
	 */
	private String path = "";

	@Override
	protected void onResume() {
		super.onResume();
		// Reads the stored list first, then posts message 2 so the grid shows whichever list is
		// current.
		getTempFromPref();
		handler.sendEmptyMessage(2);

	}

	@Override
	protected void onPause() {
		super.onPause();
		// Saves the whole list on every pause; commit returns only after the write has completed.
		// The gallery and viewer work from this stored list.
		getSharedPreferences("myApp", Context.MODE_PRIVATE).edit()
				.putString("pref_temp_images", JSON.toJSONString(mDataList)).commit();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Only when the form is closed: a screen rebuilt (e.g. on rotation) keeps the shared list. The
		// clear is posted, so it runs after onDestroy returns. The next form then starts with no
		// images and no stored temp list.
		if (isFinishing()) {
			handler.sendEmptyMessage(1);
		}
	}

	/**
	 * Reads the JSON array of ImageItem stored in "myApp" (the whole list: saved in onPause, with
	 * the gallery's picks added or the viewer's drops taken out). It takes that list only right
	 * after the gallery or the viewer and then resets select. Other resumes, and the call from
	 * initData while select is still 0, leave the list unchanged.
	 */
	private void getTempFromPref() {
		SharedPreferences sp = getSharedPreferences("myApp", Context.MODE_PRIVATE);
		// With nothing stored the list is left as it is.
		if (sp.getString("pref_temp_images", null) != null) {
			String prefStr = sp.getString("pref_temp_images", null);
			Log.d("lxm", "prefStr=" + prefStr);
			// Parsed on every call, even when select is not 2 and the result is discarded.
			List<ImageItem> tempImages = JSON.parseArray(prefStr,
					ImageItem.class);
			if (select == 2) {
				// 相册和查看图片都把整张列表写回 "myApp"
				mDataList = tempImages;
				select = 0;
			}

		}
	}

	private void removeTempFromPref() {
		SharedPreferences sp = getSharedPreferences("myApp",
				Context.MODE_PRIVATE);
		// Runs only through message 1, after the form finishes, so the next form does not take an
		// old list.
		sp.edit().remove("pref_temp_images").commit();
	}

	private void initData() {
		goods_unit = new String[3];
		goods_state = new String[2];
		goods_unit[0] = this.getResources().getString(R.string.ge);
		goods_unit[1] = this.getResources().getString(R.string.shuang);
		goods_unit[2] = this.getResources().getString(R.string.jian);
		goods_favorable = new String[2];
		goods_favorable[0] = this.getResources().getString(R.string.shi);
		goods_favorable[1] = this.getResources().getString(R.string.fou);
		goods_state[0] = this.getResources().getString(R.string.zhengc);
		goods_state[1] = this.getResources().getString(R.string.buzc);
		pd = new ProgressDialog(this);
		pd.setMessage(this.getResources().getString(R.string.zhengzjz));
		list = new ArrayList<String>();
		// These ids are fields of BaseActivity, read from the stored user preferences.
		shop_id = PreferencesUtils.getString(this, "user_shop_ids");
		trader_id = PreferencesUtils.getString(this, "trader_id");
		user_id = PreferencesUtils.getString(this, "user_id");
		getTempFromPref();
	}

	private int getDataSize() {
		// Counts a null list as empty; the grid uses this count to find the add cell just past the
		// last image.
		return mDataList == null ? 0 : mDataList.size();
	}

	private int getAvailableSize() {
		// Free slots left under MAX_IMAGE_SIZE, clamped so a list already at or over the limit
		// gives 0 instead of a negative count.
		int availSize = CustomConstants.MAX_IMAGE_SIZE - mDataList.size();
		if (availSize < 0) {
			availSize = 0;
		}
		return availSize;
	}

	public String getString(String s) {
		String path = null;
		if (s == null) {
			path = "";
		} else {
			for (int i = s.length() - 1; i > 0; i--) {
				char c = s.charAt(i);
			}
		}

		return path;
	}

	public void takePhoto() {
		// The photo goes to a file in the external storage root named by the current time in
		// milliseconds plus ".png", giving each shot its own name.
		Intent openCameraIntent = new Intent(
				MediaStore.ACTION_IMAGE_CAPTURE);

		// Environment.getExternalStorageDirectory()得到SD的文件目录
		File vFile = new File(Environment.getExternalStorageDirectory(),
				String.valueOf(System.currentTimeMillis()) + ".png");
		// System.currentTimeMillis()以毫秒为单位的当前时间，是.png后缀名

		if (!vFile.exists()) {
			// Makes sure the parent directory exists before the camera app writes into it.
			File vDirPath = vFile.getParentFile(); // 为目录创建File
			vDirPath.mkdirs(); // 创建文件夹
		} else {
			if (vFile.exists()) {
				// A file left under the same name is deleted so the camera writes a fresh one.
				vFile.delete();
			}
		}
		// Remembered before launching the camera because the camera result handled in
		// onActivityResult carries no path.
		path = vFile.getPath();
		Uri cameraUri = Uri.fromFile(vFile);// 为这个文件获得一个Uri
		// Asks the camera app to write the full image to this file URI.
		openCameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, cameraUri);
		startActivityForResult(openCameraIntent, TAKE_PICTURE);
	}

	private void notifyDataChanged() {
		// Rebinds the adapter to the current list object before asking it to redraw, since
		// getTempFromPref may have swapped the list.
		mAdapter.mDataList = mDataList;
		mAdapter.notifyDataSetChanged();

	}
}
