/*
 * Shows a filter screen with three grids (order types, shops and users) whose entries come from
 * one signed POST request, and returns the user's new choices to the caller. initData splits the
 * comma-separated user_ids and shop_ids extras into lists before postData runs, because the
 * response parsing marks each row by comparing its id against those lists. The network callback
 * builds the rows off the main thread and hands them to handler, which fills list1 to list3, the
 * lists shared with the adapters and the click listeners. The confirm button joins each grid's
 * marked mids back into strings and finishes with result code 11.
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
import com.dalritec.hookwinmerchant.adapter.DataWaterAdapter3;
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

public class DataReportShopScreenActivity extends BaseActivity {

	/**
	 * The launching intent, reused as the result intent so the three extras are overwritten in
	 * place on confirm.
	 */
	Intent intent;
	MyGridView gv_1, gv_2, gv_3;

	/**
	 * list1 to list3 back the order-type, shop and user grids. They exist before the adapters are
	 * built but are filled only by handler message 2, so a click or confirm before loading sees
	 * empty lists.
	 */
	List<DataWater> list1;
	DataWaterAdapter adapter1;
	List<DataWater> list2;
	DataWaterAdapter2 adapter2;
	List<DataWater> list3;
	DataWaterAdapter3 adapter3;
	DataWater dataWater;

	/**
	 * Incoming filters as comma-separated ids. An empty string means nothing is preselected, and
	 * then the shop and user grids mark their leading "all" entry.
	 */
	String user_ids = "", shop_ids = "", order_type = "";

	/**
	 * Split forms of shop_ids and user_ids that judge checks each row against; they stay empty
	 * when the matching extra is empty.
	 */
	List<String> shopIdList;
	List<String> userIdList;

	/**
	 * Set during parsing to the index of the order type equal to order_type, so the first tap on
	 * gv_1 knows which entry to unmark.
	 */
	int selectedPosition = -1;
	/**
	 * Message text shown by handler case 1; the network callback writes it before sending that
	 * message.
	 */
	String info = "";

	public ProgressDialog pd = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.data_report_shop_screen_activity);
		initData();
		initView();
		initLoad();

	}

	private void initData() {

		// The dialog stays up until handler message 1 or 2 cancels it.
		pd = new ProgressDialog(this);
		pd.setMessage(getResources().getString(R.string.zhengzjz));
		pd.show();

		list1 = new ArrayList<DataWater>();
		list2 = new ArrayList<DataWater>();
		list3 = new ArrayList<DataWater>();
		shopIdList = new ArrayList<String>();
		userIdList = new ArrayList<String>();

		intent = getIntent();
		// The caller must pass all three extras, since each is compared with equals below and in
		// addall.
		user_ids = intent.getStringExtra("user_ids");
		shop_ids = intent.getStringExtra("shop_ids");
		order_type = intent.getStringExtra("order_type");

		// Splitting "" would give one empty element, so the empty case keeps the empty list; "4,9"
		// becomes ["4","9"].
		if (!shop_ids.equals("")) {

			shopIdList = conversion(shop_ids.split(","));

		}

		if (!user_ids.equals("")) {

			userIdList = conversion(user_ids.split(","));

		}

		Log.d("lxm", "1 user_ids=" + user_ids + ";shop_ids=" + shop_ids
				+ ";order_type=" + order_type);

	}

	private void initView() {

		TextView tv_title = (TextView) findViewById(R.id.top_title);
		tv_title.setText(getResources().getString(R.string.shaix));

		Button btn_backto = (Button) findViewById(R.id.top_backto);
		btn_backto.setText(getResources().getString(R.string.qux));

		TextView tv_ok = (TextView) findViewById(R.id.top_extra);
		tv_ok.setVisibility(View.VISIBLE);
		tv_ok.setText(getResources().getString(R.string.qued));

		gv_1 = (MyGridView) findViewById(R.id.gv_drshopsa_1);
		gv_2 = (MyGridView) findViewById(R.id.gv_drshopsa_2);
		gv_3 = (MyGridView) findViewById(R.id.gv_drshopsa_3);
		adapter1 = new DataWaterAdapter(this, list1);
		adapter2 = new DataWaterAdapter2(this, list2);
		adapter3 = new DataWaterAdapter3(this, list3);

		gv_1.setAdapter(adapter1);
		gv_2.setAdapter(adapter2);
		gv_3.setAdapter(adapter3);

		gv_1.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				// Order type is single choice. selectedPosition holds the marked index, or -1 when nothing
				// is marked. Tapping the marked item again unmarks it.
				if (selectedPosition == position) {

					// The item was marked, so toggling clears it and selectedPosition then drops
					// to -1.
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

						// Unmark the previous choice first so at most one order type stays marked.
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

				// Position 0 is the "all" entry from addall. Tapping it toggles it and unmarks
				// every shop, and tapping a shop toggles that shop and unmarks "all". So "all" and
				// specific shops are never marked together, though all entries can end up
				// unmarked.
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

		gv_3.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				// Same rule as the shop grid: entry 0 is "all" and excludes the individual users.
				if (position == 0) {

					list3.get(position).setMchange(
							!list3.get(position).isMchange());
					for (int i = 1; i < list3.size(); i++) {
						list3.get(i).setMchange(false);
					}

				} else {

					list3.get(position).setMchange(
							!list3.get(position).isMchange());

					list3.get(0).setMchange(false);

				}
				adapter3.notifyDataSetChanged();

			}
		});
		tv_ok.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Each field is replaced by the comma-joined mids of the marked entries. "All" has
				// an empty mid, so choosing only "all" sends "", the same as the empty input
				// meaning no preselection. A grid that never loaded keeps its incoming value.
				user_ids = getchangeString(list3, user_ids);
				shop_ids = getchangeString(list2, shop_ids);
				order_type = getchangeString(list1, order_type);
				intent.putExtra("user_ids", user_ids);
				intent.putExtra("shop_ids", shop_ids);
				intent.putExtra("order_type", order_type);
				// The caller reads the updated extras from the intent returned with result code
				// 11.
				setResult(11, intent);
				finish();

			}
		});

	}

	/**
	 * Only starts the request; the grids fill later, when handler receives the rows.
	 */
	private void initLoad() {
		postData();

	}

	// 将字符串数组转换为列表
	private List<String> conversion(String[] s) {

		List<String> list = new ArrayList<String>();
		for (int i = 0; i < s.length; i++) {

			list.add(s[i]);

		}

		return list;
	}

	/**
	 * Returns true when id equals any element of mlist, and false for an empty list. For mlist
	 * ["4","9"] and id "9" the result is true.
	 */
	public boolean judge(List<String> mlist, String id) {
		boolean changeok = false;
		if (mlist.size() > 0) {

			for (int i = 0; i < mlist.size(); i++) {

				if (id.equals(mlist.get(i))) {
					changeok = true;
				}

			}

		}

		return changeok;
	}

	/**
	 * Returns the mids of the marked entries joined by commas, for example "3,7". Returns "" when
	 * none are marked, and s unchanged when the list never loaded.
	 */
	public String getchangeString(List<DataWater> mlist, String s) {
		if (mlist.isEmpty()) {
			return s;
		}
		int count = 0;
		String s1 = "";
		for (int i = 0; i < mlist.size(); i++) {
			if (mlist.get(i).isMchange()) {
				// count is the number of ids already appended, so a comma only ever goes between two ids.
				if (count == 0) {
					s1 = s1 + mlist.get(i).getMid();
				} else {

					s1 = s1 + "," + mlist.get(i).getMid();
				}
				count++;
			}

		}
		// If no entry is marked, for example after "all" was tapped off, the result is "".
		return s1;

	}

	/**
	 * Adds the "all" entry with an empty mid, marked only when s is empty. It must be added before
	 * the server rows so it sits at position 0, which the grid listeners treat specially.
	 */
	public void addall(List<DataWater> mlist,String s) {
		dataWater = new DataWater();
		dataWater.setMid("");
		dataWater.setName(getResources().getString(R.string.quanb));
		dataWater.setMchange(s.equals(""));
		mlist.add(dataWater);
	}

	/**
	 * Read from preferences on each postData call; the saved user_shop_ids value is sent as
	 * shop_id.
	 */
	String trader_id = "", user_id = "", shop_id = "";
	public void postData() {

		trader_id = PreferencesUtils.getString(this, "trader_id");
		user_id = PreferencesUtils.getString(this, "user_id");
		shop_id = PreferencesUtils.getString(this, "user_shop_ids");

		// The sign covers the same four posted parameters in alphabetical key order; the language
		// query parameter is not part of it.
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
				.url("https://shop.storefront.example/app_interface/get_shop_water_conditions?"
						+ "language="
						+ PreferencesUtils.getString(this, "language"))
				.post(builder.build()).build();

		mOkHttpClient.newCall(request).enqueue(new com.squareup.okhttp.Callback() {

			@Override
			public void onResponse(Response response) {

				try {

					String htmlStr = response.body().string();

					Log.d("lxm", "htmlStr=" + htmlStr);

					JSONObject json = new JSONObject(htmlStr);

					// Stored before the status check so that a status "n" reply shows the server's
					// own message.
					info = "" + json.optString("info");

					// Any status other than "n", including a missing one, is treated as success.
					if (json.optString("status").equals("n")) {

						handler.sendEmptyMessage(1);

					} else {
						// Rows go into local lists rather than list1 to list3 because the adapters
						// read those lists on the main thread.
						List<DataWater> rows1 = new ArrayList<DataWater>(), rows2 = new ArrayList<DataWater>(), rows3 = new ArrayList<DataWater>();
						addall(rows2, shop_ids);
						addall(rows3, user_ids);

						JSONArray rootJson1 = new JSONArray(
								json.optString("order_types"));
						// An order type whose id equals order_type is marked and its index stored.
						// If none match, selectedPosition keeps -1 and nothing in the first grid
						// is marked.
						for (int i = 0; i < rootJson1.length(); i++) {
							if (rootJson1.optJSONObject(i)
									.optString("order_type").equals(order_type)) {
								selectedPosition = i;
							}
							dataWater = new DataWater();
							dataWater.setMid(rootJson1.optJSONObject(i)
									.optString("order_type"));
							dataWater.setName(rootJson1.optJSONObject(i)
									.optString("order_name"));
							dataWater.setMchange(rootJson1
									.optJSONObject(i)
									.optString("order_type")
									.equals(order_type));
							rows1.add(dataWater);
						}

						JSONArray rootJson2 = new JSONArray(
								json.optString("shop_lists"));
						// A shop row is marked when its shop_ids value is in shopIdList; incoming
						// "4,9" marks the rows with mids 4 and 9.
						for (int i = 0; i < rootJson2.length(); i++) {
							dataWater = new DataWater();
							dataWater.setMid(rootJson2.optJSONObject(i)
									.optString("shop_ids"));
							dataWater.setName(rootJson2.optJSONObject(i)
									.optString("shop_names"));
							dataWater.setMchange(judge(shopIdList, rootJson2
									.optJSONObject(i).optString("shop_ids")));
							rows2.add(dataWater);
						}

						JSONArray rootJson3 = new JSONArray(
								json.optString("users_lists"));
						// User rows are marked the same way, against userIdList.
						for (int i = 0; i < rootJson3.length(); i++) {
							dataWater = new DataWater();
							dataWater.setMid(rootJson3.optJSONObject(i)
									.optString("user_ids"));
							dataWater.setName(rootJson3.optJSONObject(i)
									.optString("user_names"));
							dataWater.setMchange(judge(userIdList, rootJson3
									.optJSONObject(i).optString("user_ids")));
							rows3.add(dataWater);
						}

						// OkHttp runs this callback off the main thread, so filling the lists, the
						// grid refresh and dialog dismissal are handed to the handler.
						handler.obtainMessage(2, new Object[]{rows1, rows2, rows3}).sendToTarget();
					}

				} catch (Exception e) {
					// A read or parse error takes the same message 1 path as a network failure, so
					// the dialog is still dismissed.
					info = getString(R.string.wangluoyc);
					handler.sendEmptyMessage(1);
				}
			}

			@Override
			public void onFailure(Request request, IOException e) {
				info = getString(R.string.wangluoyc);
				handler.sendEmptyMessage(1);
			}
		});

	}

	/**
	 * Message 1 means the server answered status "n", or the request failed, and info is shown.
	 * Message 2 fills the lists with the rows it carries and redraws the grids.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			switch (msg.what) {
			case 1:
				// After a failure the grids stay empty, and confirm then returns the incoming
				// values unchanged because getchangeString sees empty lists.
				pd.cancel();
				Toast.makeText(DataReportShopScreenActivity.this, info,
						Toast.LENGTH_SHORT).show();
				break;

			case 2:

				// Unpacks the three row lists in the order they were sent: order types, shops,
				// users.
				Object[] rows = (Object[]) msg.obj;
				list1.addAll((List<DataWater>) rows[0]);
				list2.addAll((List<DataWater>) rows[1]);
				list3.addAll((List<DataWater>) rows[2]);
				adapter1.notifyDataSetChanged();
				adapter2.notifyDataSetChanged();
				adapter3.notifyDataSetChanged();

				pd.cancel();

			default:
				break;

			}

		}

	};

	/**
	 * 
	 * 延时两秒后发送消息 13
	 */

	private void doNextSleepQuestion() {

		// Sleeps on a separate thread so the main thread is not blocked, then posts message 13 to
		// handler.
		new Thread() {

			public void run() {

				boolean isLive = true;

				if (isLive) {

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
