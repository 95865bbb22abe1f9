/*
 * Shows a filter screen for the charging-time report that lets the user pick shops and staff
 * users, then returns the picked ids to the caller. Comma-separated ids arrive in the intent
 * extras "shop_ids" and "user_ids", and become preselection lists. postData fetches both option
 * lists from the server on an OkHttp thread, builds the rows there, and passes them to the
 * main-thread handler, which fills the two grids. Tapping the confirm view joins the selected ids
 * back into comma strings and finishes with result code 11.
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
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 类描述：时段统计的筛选
 */
public class DataReportChargingtimeScreenActivity extends BaseActivity {
	/**
	 * Comma-separated id strings that come in through the intent and go back out in it; an empty
	 * string means the "all" entry is selected.
	 */
	String user_ids = "";// 用户id
	String shop_ids = "";// 门店id
	/**
	 * Set on the network thread just before message 1 is sent, so the handler's toast shows the
	 * latest failure text.
	 */
	String info = "";

	String trader_id = "";
	String shop_id = "";
	String user_id = "";

	DataWater dataWater;
	MyGridView gv_1;
	MyGridView gv_2;
	Intent intent;

	/**
	 * list1 backs the shop grid and list2 the user grid; index 0 of each is always the synthetic
	 * "all" row added by addall.
	 */
	List<DataWater> list1;
	List<DataWater> list2;
	List<String> shopIdList;
	List<String> userIdList;
	DataWaterAdapter adapter1;
	DataWaterAdapter2 adapter2;

	public ProgressDialog pd = null;

	/**
	 * Runs on the main thread, so the adapter-backed lists are only changed here and never from
	 * the OkHttp callback.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 1:// 获取数据失败
				pd.cancel();
				Toast.makeText(DataReportChargingtimeScreenActivity.this, info,
						Toast.LENGTH_SHORT).show();
				break;
			case 2:
				// rows[0] holds the shop rows and rows[1] the user rows, as packed at the end of
				// postData.
				Object[] rows = (Object[]) msg.obj;
				list1.addAll((List<DataWater>) rows[0]);
				list2.addAll((List<DataWater>) rows[1]);
				adapter1.notifyDataSetChanged();
				adapter2.notifyDataSetChanged();
				pd.cancel();
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// initData must run before initView, because the adapters are built over list1 and list2.
		// initLoad runs last, once the grids are bound.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.data_report_chargingtime_screen_activity);
		initData();
		initView();
		initLoad();
	}

	/**
	 * 功能描述：初始化数据
	 */
	private void initData() {
		pd = new ProgressDialog(DataReportChargingtimeScreenActivity.this);
		pd.setMessage(getResources().getString(R.string.zhengzjz));
		pd.show();
		list1 = new ArrayList<DataWater>();
		list2 = new ArrayList<DataWater>();
		shopIdList = new ArrayList<String>();
		userIdList = new ArrayList<String>();
		intent = getIntent();
		user_ids = intent.getStringExtra("user_ids");
		shop_ids = intent.getStringExtra("shop_ids");
		// Both extras must be present; for example "3,5" splits into ["3","5"], while an empty
		// string leaves the preselection list empty.
		if (!shop_ids.equals("")) {
			shopIdList = conversion(shop_ids.split(","));
		}
		if (!user_ids.equals("")) {
			userIdList = conversion(user_ids.split(","));
		}
		Log.d("lxm", "1 user_ids=" + user_ids + ";shop_ids=" + shop_ids);
	}

	/**
	 * 功能描述：初始化界面
	 */
	private void initView() {
		TextView tv_title = (TextView) findViewById(R.id.top_title);
		tv_title.setText(getResources().getString(R.string.shaix));
		Button btn_backto = (Button) findViewById(R.id.top_backto);
		btn_backto.setText(getResources().getString(R.string.qux));
		TextView tv_ok = (TextView) findViewById(R.id.top_extra);
		tv_ok.setVisibility(View.VISIBLE);
		tv_ok.setText(getResources().getString(R.string.qued));
		gv_1 = (MyGridView) findViewById(R.id.gv_drchargingtimesa_1);
		gv_2 = (MyGridView) findViewById(R.id.gv_drchargingtimesa_2);
		adapter1 = new DataWaterAdapter(DataReportChargingtimeScreenActivity.this, list1);
		adapter2 = new DataWaterAdapter2(DataReportChargingtimeScreenActivity.this, list2);
		gv_1.setAdapter(adapter1);
		gv_2.setAdapter(adapter2);
		gv_1.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Tapping "all" toggles it and clears every specific row, so "all" and specific
				// picks are never selected together.
				if (position == 0) {
					list1.get(position).setMchange(
							!list1.get(position).isMchange());
					for (int i = 1; i < list1.size(); i++) {
						list1.get(i).setMchange(false);
					}
				} else {
					// Toggling a specific row always clears "all" at index 0.
					list1.get(position).setMchange(
							!list1.get(position).isMchange());
					list1.get(0).setMchange(false);
				}
				adapter1.notifyDataSetChanged();
			}
		});
		gv_2.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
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
				// list2 is the user grid and list1 the shop grid, so each id string is rebuilt
				// from its own grid's selection.
				user_ids=getchangeString(list2,user_ids);
				shop_ids=getchangeString(list1,shop_ids);
				intent.putExtra("user_ids", user_ids);
				intent.putExtra("shop_ids", shop_ids);
				// Returns the same intent that started this screen, now carrying the updated
				// extras, with result code 11.
				setResult(11, intent);
				DataReportChargingtimeScreenActivity.this.finish();
			}
		});
	}

	private void initLoad() {
		postData();
	}

	private List<String> conversion(String s[]) {
		List<String> list = new ArrayList<String>();
		for (int i = 0; i < s.length; i++) {
			list.add(s[i]);
		}
		return list;
	}

	/**
	 * Linear scan that keeps going after a match; returns false for an empty list.
	 */
	public boolean judge(List<String> mlist, String id) {
		boolean b = false;
		if (mlist.size() > 0) {
			for (int j = 0; j < mlist.size(); j++) {
				if (id.equals(mlist.get(j))) {
					b = true;
				}
			}
		}
		return b;
	}

	/**
	 * Joins the mids of selected rows with commas. For example, if rows 1 and 3 with mids "7" and
	 * "9" are selected, the result is "7,9". If only "all" is selected, the result is its empty
	 * mid, "". The parameter s is not read.
	 */
	public String getchangeString(List<DataWater> mlist, String s) {
		StringBuilder sb = new StringBuilder(0);
		String s1 = "";
		for (int i = 0; i < mlist.size(); i++) {
			if (mlist.get(i).isMchange()) {
				if (sb.length() == 0) {
					s1 += mlist.get(i).getMid();
				} else {
					s1 += "," + mlist.get(i).getMid();
				}
				// sb only records whether a selected row has been seen yet, which decides whether
				// a comma goes before the next id.
				sb.append(i);
			}
		}
		return s1;
	}

	/**
	 * Adds the "all" row with an empty id, preselected exactly when the incoming id string is
	 * empty.
	 */
	public void addall(List<DataWater> mlist, String s) {
		dataWater = new DataWater();
		dataWater.setMid("");
		dataWater.setName(getResources().getString(R.string.quanb));
		dataWater.setMchange(s.equals(""));
		mlist.add(dataWater);
	}

	/**
	 *功能描述：获取筛选条件
	 */
	public void postData() {
		trader_id = PreferencesUtils.getString(
				DataReportChargingtimeScreenActivity.this, "trader_id");
		user_id = PreferencesUtils.getString(
				DataReportChargingtimeScreenActivity.this, "user_id");
		shop_id = PreferencesUtils.getString(
				DataReportChargingtimeScreenActivity.this, "user_shop_ids");
		// The signature covers the same four fields that are posted, in the order appid, shop_id,
		// trader_id, user_id.
		String signString = SignPut.put("appid", "android") + SignPut.put("shop_id", shop_id)
				+ SignPut.put("trader_id", trader_id)
				+ SignPut.put("user_id", user_id);
		String sign = Sign.sign(signString);

		FormEncodingBuilder builder = new FormEncodingBuilder();
		builder.add("appid", "android");
		builder.add("sign", sign);
		builder.add("shop_id", shop_id);
		builder.add("trader_id", trader_id);
		builder.add("user_id", user_id);

		// The saved language preference is sent as a query parameter, separate from the signed
		// form fields.
		Request request = new Request.Builder()
				.url("https://merchant-shop.example/app_interface/get_acharge_water_conditions?language="+PreferencesUtils.getString(DataReportChargingtimeScreenActivity.this, "language"))
				.post(builder.build()).build();
		mOkHttpClient.newCall(request).enqueue(new com.squareup.okhttp.Callback() {
			@Override
			public void onFailure(Request request, IOException e) {
				info = getString(R.string.wangluoyc);
				handler.sendEmptyMessage(1);
			}
			@Override
			public void onResponse(Response response) {
				try {
					// Runs on an OkHttp worker thread; the body is read once and parsed as a JSON
					// object.
					String htmlStr = response.body().string();
					Log.d("lxm", "htmlStr=" + htmlStr);
					JSONObject json = new JSONObject(htmlStr);
					info = json.optString("info") + "";
					// Only status "n" counts as failure; any other value, including a missing one,
					// is treated as success.
					if (json.optString("status").equals("n")) {
						handler.sendEmptyMessage(1);
					} else {// 请求成功
						// The rows are built in local lists and handed to the handler, so nothing
						// shared with the adapters is touched off the main thread.
						List<DataWater> rows1 = new ArrayList<DataWater>(), rows2 = new ArrayList<DataWater>();
						addall(rows1,shop_ids);
						addall(rows2,user_ids);
						// If "shop_lists" is missing, optString gives "", and the JSONArray
						// constructor throws, which leads to the catch block.
						JSONArray rootJson = new JSONArray(json.optString("shop_lists"));
						for (int i = 0; i < rootJson.length(); i++) {
							dataWater = new DataWater();
							dataWater.setMid(rootJson.optJSONObject(i).optString("shop_ids"));
							dataWater.setName(rootJson.optJSONObject(i).optString("shop_names"));
							dataWater.setMchange(judge(shopIdList,rootJson.optJSONObject(i).optString("shop_ids")));
							rows1.add(dataWater);
						}
						JSONArray rootJson2 = new JSONArray(json.optString("users_lists"));
						for (int i = 0; i < rootJson2.length(); i++) {
							dataWater = new DataWater();
							dataWater.setMid(rootJson2.optJSONObject(i).optString("user_ids"));
							dataWater.setName(rootJson2.optJSONObject(i).optString("user_names"));
							dataWater.setMchange(judge(userIdList,rootJson2.optJSONObject(i).optString("user_ids")));
							rows2.add(dataWater);
						}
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
	 * Starts a background thread that sleeps for two seconds and then sends message 13 to the
	 * handler.
	 */
	private void doNextSleepQuestion() {
		new Thread() {
			public void run() {
				boolean b=true;
				if (b) {
					try {
						Thread.sleep(2000);
						handler.sendEmptyMessage(13);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		}.start();
	}

}
