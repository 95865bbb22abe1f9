/*
 * Shows a filter screen for a points report and returns the chosen point type and shops to the
 * caller. onCreate runs initData (shows the progress dialog and parses the incoming shop_ids and
 * points_type extras), then initView (binds list1 and list2 to the two grids), then initLoad
 * (posts the request). The OkHttp callback builds row lists off the main thread and passes them to
 * the handler, which appends them and refreshes both grids. Confirming joins the checked ids into
 * comma-separated strings, writes them back into the launching intent and finishes with result
 * code 11.
 */
package com.dalritec.hookwinmerchant.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.dalritec.hookwinmerchant.BaseActivity;
import com.dalritec.hookwinmerchant.R;
import com.dalritec.hookwinmerchant.adapter.DataWaterAdapter;
import com.dalritec.hookwinmerchant.adapter.DataWaterAdapter2;
import com.dalritec.hookwinmerchant.model.DataWater;
import com.dalritec.hookwinmerchant.util.PreferencesUtils;
import com.dalritec.hookwinmerchant.util.Sign;
import com.dalritec.hookwinmerchant.util.SignPut;
import com.dalritec.hookwinmerchant.view.MyGridView;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class DataReportIntegralScreenActivity extends BaseActivity {

	MyGridView gv_1, gv_2;

	DataWaterAdapter adapter1;
	DataWaterAdapter2 adapter2;
	List<DataWater> list1;
	List<DataWater> list2;
	List<String> shopIdList;
	String shop_ids = "";
	String points_type = "";
	/**
	 * Index in list1 of the one checked point type, or -1 when none is checked; the click listener
	 * and onResponse both write it.
	 */
	int selectedPosition = -1;
	/**
	 * Text shown by the handler's case 1; the network callback sets it before sending message 1.
	 */
	String info = "";
	DataWater dataWater;
	String trader_id = "", shop_id = "", user_id = "";
	public ProgressDialog pd = null;
	/**
	 * Message 1 cancels the dialog and toasts info; message 2 carries Object[]{rows1, rows2} built
	 * by onResponse.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 1:
				pd.cancel();
				Toast.makeText(DataReportIntegralScreenActivity.this, info,
						Toast.LENGTH_SHORT).show();
				break;
			case 2:
				// The rows were built on the network thread; appending them here keeps every
				// change to the adapter-backed lists on the main thread.
				Object[] rows = (Object[]) msg.obj;
				list1.addAll((List<DataWater>) rows[0]);
				list2.addAll((List<DataWater>) rows[1]);
				adapter1.notifyDataSetChanged();
				adapter2.notifyDataSetChanged();
				pd.cancel();
				break;
			default:
				break;

			}
		}

	};
	Intent intent;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.data_report_integral_screen_activity);
		initData();
		initView();
		initLoad();
	}

	private void initData() {
		pd = new ProgressDialog(DataReportIntegralScreenActivity.this);
		pd.setMessage(getResources().getString(R.string.zhengzjz));
		pd.show();
		list1 = new ArrayList<DataWater>();
		list2 = new ArrayList<DataWater>();
		shopIdList = new ArrayList<String>();
		intent = getIntent();
		shop_ids = intent.getStringExtra("shop_ids");
		points_type = intent.getStringExtra("points_type");
		// An empty string means no shop filter, so shopIdList stays empty; for example "3,7"
		// becomes ["3", "7"] for judge to match against.
		if (!shop_ids.equals("")) {
			shopIdList = conversion(shop_ids.split(","));
		}
		Log.d("lxm", "1" + " ;shop_ids=" + shop_ids + ";points_type="
				+ points_type);

	}

	private void initView() {
		TextView tv_title = (TextView) findViewById(R.id.top_title);
		tv_title.setText(getResources().getString(R.string.shaix));
		Button btn_backto = (Button) findViewById(R.id.top_backto);
		btn_backto.setText(getResources().getString(R.string.qux));
		TextView tv_ok = (TextView) findViewById(R.id.top_extra);
		tv_ok.setVisibility(View.VISIBLE);
		tv_ok.setText(getResources().getString(R.string.qued));
		gv_1 = (MyGridView) findViewById(R.id.gv_drintegralsa_1);
		gv_2 = (MyGridView) findViewById(R.id.gv_drintegralsa_2);
		adapter1 = new DataWaterAdapter(DataReportIntegralScreenActivity.this,
				list1);
		adapter2 = new DataWaterAdapter2(DataReportIntegralScreenActivity.this,
				list2);
		gv_1.setAdapter(adapter1);
		gv_2.setAdapter(adapter2);
		gv_1.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				// Single selection with toggle: tapping the checked item unchecks it and resets
				// selectedPosition to -1. With 2 checked, tapping 4 clears 2 and checks 4.
				if (selectedPosition == position) {
					list1.get(position).setMchange(
							!list1.get(position).isMchange());
					adapter1.notifyDataSetChanged();
					selectedPosition = list1.get(position).isMchange() ? position : -1;
				} else {
					if (selectedPosition == -1) {
						list1.get(position).setMchange(true);
						adapter1.notifyDataSetChanged();
						selectedPosition = position;
					} else {
						list1.get(selectedPosition).setMchange(false);
						list1.get(position).setMchange(true);
						adapter1.notifyDataSetChanged();
						selectedPosition = position;
					}
				}
			}
		});
		gv_2.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				// Position 0 is the "all" row added by addall. Toggling it clears every specific
				// shop, and toggling any shop clears "all"; otherwise several shops can be checked
				// together.
				if (position == 0) {
					list2.get(position).setMchange(
							!list2.get(position).isMchange());
					for (int i = 1; i < list2.size(); i++) {
						list2.get(i).setMchange(false);

					}
				} else {
					list2.get(position).setMchange(
							!list2.get(position).isMchange());
					list2.get(0).setMchange(false);
				}
				adapter2.notifyDataSetChanged();
			}
		});

		tv_ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The "all" row has mid "", so if only it is checked shop_ids becomes ""; shops 3
				// and 7 checked give "3,7".
				shop_ids = getchangeString(list2, shop_ids);
				points_type = getchangeString(list1, points_type);
				intent.putExtra("shop_ids", shop_ids);
				intent.putExtra("points_type", points_type);
				// The same intent that started the screen is returned, now holding the updated
				// extras.
				setResult(11, intent);
				finish();

			}
		});
	}

	private void initLoad() {
		postData();
	}

	private List<String> conversion(String[] s) {
		List<String> list = new ArrayList<String>();
		for (int i = 0; i < s.length; i++)
			list.add(s[i]);
		return list;
	}

	/**
	 * Returns true when id equals any entry; an empty list gives false, so no shop starts checked
	 * when there is no prior filter.
	 */
	public boolean judge(List<String> mlist, String id) {

		boolean changeok = false;
		if (mlist.size() > 0) {
			for (int i = 0; i < mlist.size(); i++) {
				if (id.equals(mlist.get(i))) {
					changeok = true;
					Log.d("lxm", "积分" + " ;mlist.size()=" + mlist.size());
				}
			}
		}
		return changeok;
	}

	/**
	 * Joins the mid of each checked item in list order, with commas only between items; if nothing
	 * is checked the result is "".
	 */
	public String getchangeString(List<DataWater> mlist, String s) {
		int count = 0;
		String s1 = "";
		for (int i = 0; i < mlist.size(); i++) {

			if (mlist.get(i).isMchange()) {
				if (count == 0) {
					s1 = s1 + mlist.get(i).getMid();
				} else {
					s1 = s1 + "," + mlist.get(i).getMid();
				}
				count++;
			}
		}
		return s1;
	}

	// 添加“全部”选项
	public void addall(List<DataWater> mlist, String s) {
		// It starts checked only when the current shop filter is empty, so a first visit shows
		// "all" selected.
		dataWater = new DataWater();
		dataWater.setMid("");
		dataWater.setName(getResources().getString(R.string.quanb));
		dataWater.setMchange(s.equals(""));
		mlist.add(dataWater);
	}

	public void postData() {
		trader_id = PreferencesUtils
				.getString(DataReportIntegralScreenActivity.this,
						"trader_id");
		user_id = PreferencesUtils.getString(
				DataReportIntegralScreenActivity.this, "user_id");
		shop_id = PreferencesUtils.getString(
				DataReportIntegralScreenActivity.this, "user_shop_ids");
		// The signature covers the same four values that are added to the form below, so a
		// parameter added or changed in one place must also change in the other.
		String sign = Sign.sign(SignPut.put("appid", "android")
				+ SignPut.put("shop_id", shop_id)
				+ SignPut.put("trader_id", trader_id)
				+ SignPut.put("user_id", user_id));
		FormEncodingBuilder builder = new FormEncodingBuilder();
		builder.add("appid", "android");
		builder.add("sign", sign);
		builder.add("shop_id", shop_id);
		builder.add("trader_id", trader_id);
		builder.add("user_id", user_id);
		Request request = new Request.Builder()
				.url("https://shop.merchant.example/app_interface/get_points_water_conditions?language="
						+ PreferencesUtils.getString(
								DataReportIntegralScreenActivity.this,
								"language")).post(builder.build()).build();
		// enqueue runs these callbacks off the main thread, so they only set fields and post
		// messages to the handler, which does the UI work.
		mOkHttpClient.newCall(request).enqueue(new Callback() {

			@Override
			public void onFailure(Request request, IOException e) {
				info = getString(R.string.wangluoyc);
				handler.sendEmptyMessage(1);
			}

			@Override
			public void onResponse(Response response) {

				try {
					String htmlStr = response.body().string();
					Log.d("lxm", "htmlStr=" + htmlStr);
					JSONObject json = new JSONObject(htmlStr);
					info = "" + json.optString("info");
					// A status of "n" takes the error path and shows the server's info text.
					if (json.optString("status").equals("n")) {
						handler.sendEmptyMessage(1);
					} else {
						List<DataWater> rows1 = new ArrayList<DataWater>(), rows2 = new ArrayList<DataWater>();
						// The "all" row goes in first so it sits at position 0, which the gv_2
						// click logic depends on.
						addall(rows2, shop_ids);
						JSONArray rootJson1 = new JSONArray(json
								.optString("points_types"));
						for (int i = 0; i < rootJson1.length(); i++) {
							if (rootJson1.optJSONObject(i).optString(
									"points_type").equals(points_type)) {
								// i matches the item's later position in list1 only because list1
								// starts empty and is filled once by message 2.
								selectedPosition = i;
							}
							dataWater = new DataWater();
							dataWater.setMid(rootJson1.optJSONObject(i)
									.optString("points_type"));
							dataWater.setName(rootJson1.optJSONObject(i)
									.optString("points_name"));
							// Exactly one point type matches an incoming value; with an empty
							// points_type none may match, and selectedPosition stays -1.
							dataWater.setMchange(rootJson1.optJSONObject(i)
									.optString("points_type")
									.equals(points_type));
							rows1.add(dataWater);
						}
						JSONArray rootJson2 = new JSONArray(json
								.optString("shop_lists"));
						for (int i = 0; i < rootJson2.length(); i++) {
							dataWater = new DataWater();
							dataWater.setMid(rootJson2.optJSONObject(i)
									.optString("shop_ids"));
							dataWater.setName(rootJson2.optJSONObject(i)
									.optString("shop_names"));
							// A shop starts checked when its id is among the comma-separated ids
							// passed in.
							dataWater.setMchange(judge(shopIdList,
									rootJson2.optJSONObject(i).optString(
											"shop_ids")));
							rows2.add(dataWater);
						}
						// Both lists are sent together so the two grids refresh and the dialog
						// closes in one step on the main thread.
						handler.obtainMessage(2, new Object[]{rows1, rows2}).sendToTarget();
					}
				} catch (Exception e) {
					info = getString(R.string.wangluoyc);
					handler.sendEmptyMessage(1);
				}
			}
		});

	}

	/**
	 * Starts a thread that sleeps two seconds and then sends message 13, which handleMessage
	 * passes to its default branch, where nothing happens.
	 */
	private void doNextSleepQuestion() {
		Thread t = new Thread() {
			@Override
			public void run() {
				boolean isLive = true;
				if (isLive) {
					try {
						Thread.sleep(2 * 1000);
						handler.sendEmptyMessage(13);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}

		};
		t.start();
	}
}
