/*
 * Shows a shop's transaction report as a paged pull-to-refresh list, with receivable and paid
 * totals above it, for a chosen date range and filter set. initView wires the list, date picker,
 * filter screen, report popup and item clicks, then starts the first load. postData sends a signed
 * form POST for the next page of up to 10 rows. Its background callback hands results to the
 * main-thread handler through message codes 1 to 4. pageId, count and list_data are shared state:
 * each reset of the date range or filters clears them before loading again.
 */
package com.dalritec.hookwinmerchant.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dalritec.hookwinmerchant.BaseActivity;
import com.dalritec.hookwinmerchant.R;
import com.dalritec.hookwinmerchant.adapter.DataReportShopAdapter;
import com.dalritec.hookwinmerchant.model.DataFlowingWater;
import com.dalritec.hookwinmerchant.model.DataWater;
import com.dalritec.hookwinmerchant.refresh_lib.SimpleFooter;
import com.dalritec.hookwinmerchant.refresh_lib.SimpleHeader;
import com.dalritec.hookwinmerchant.refresh_lib.ZrcListView;
import com.dalritec.hookwinmerchant.util.PreferencesUtils;
import com.dalritec.hookwinmerchant.util.Sign;
import com.dalritec.hookwinmerchant.util.SignPut;
import com.dalritec.hookwinmerchant.view.DataReportChangePopupWindow;
import com.dalritec.hookwinmerchant.view.DoubleDatePickerDialog;
import com.squareup.okhttp.Request;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class DataReportShopActivity extends BaseActivity {
	DataReportShopAdapter dataAdapter;
	DataReportChangePopupWindow dataReportChangePopupWindow;
	/**
	 * Backing list of the adapter; its size is also the offset sent with each page request.
	 */
	List<DataFlowingWater> list_data;
	List<DataWater> list_popupWindow;
	DataWater dataWater;
	Button btn_screen;
	TextView tv_ys, tv_ss, tv_time;
	LinearLayout ll_time;
	Intent intent;
	ZrcListView lv_data;
	/**
	 * Six labels for the report-type popup; the array index becomes each entry's id.
	 */
	String[] dataname = new String[6];
	int reportType = 0;
	/**
	 * Months are stored 1-based here, while Calendar and DatePicker use 0-based months, hence the
	 * +1 and -1 conversions below.
	 */
	int year1 = 0, monthOfYear1 = 0, dayOfMonth1 = 0;
	int year2 = 0, monthOfYear2 = 0, dayOfMonth2 = 0;
	String user_ids = "";
	String shop_ids = "";
	/**
	 * Filter values returned by DataReportShopScreenActivity and sent unchanged in every request.
	 */
	String order_type = "all";
	String end_date = "";
	String start_date = "";
	String money_ys = "";
	String money_ss = "";
	String info = "";
	String trader_id = "";
	String shop_id = "";
	String user_id = "";
	private Handler mHandler;
	private int pageId = -1;// -1为刷新
	/**
	 * Total row count reported by the server; loadMore fetches only while list_data holds fewer
	 * rows.
	 */
	private int count = 0;
	public ProgressDialog pd = null;
	DataFlowingWater datawater;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.data_report_shop_activity);

		initData();
		initView();
		initLoad();
	}

	private void initData() {
		dataname[0] = getResources().getString(R.string.dianpls);
		dataname[1] = getResources().getString(R.string.jifls);
		dataname[2] = getResources().getString(R.string.chongzls);
		dataname[3] = getResources().getString(R.string.chongcls);
		dataname[4] = getResources().getString(R.string.shouyls);
		dataname[5] = getResources().getString(R.string.shangpxsls);

		pd = new ProgressDialog(DataReportShopActivity.this);
		pd.setMessage(getResources().getString(R.string.zhengzjz));
		list_data = new ArrayList<>();

		list_popupWindow = new ArrayList<DataWater>();
		for (int i = 0; i < dataname.length; i++) {
			dataWater = new DataWater();
			// Marks as selected only the entry whose index equals reportType, which starts at 0.
			dataWater.setMchange(reportType == i);
			dataWater.setMid("" + i);
			dataWater.setName(dataname[i]);
			list_popupWindow.add(dataWater);
		}
		dataReportChangePopupWindow = new DataReportChangePopupWindow(
				DataReportShopActivity.this, list_popupWindow);

		Calendar c = Calendar.getInstance();
		// Default range runs from the first of the current month to today; with today as day 17 of
		// month 4, this is 4-1 through 4-17.
		if (year1 == 0) {
			year1 = c.get(Calendar.YEAR);
			monthOfYear1 = c.get(Calendar.MONTH) + 1;
			dayOfMonth1 = 1;
			year2 = c.get(Calendar.YEAR);
			monthOfYear2 = c.get(Calendar.MONTH) + 1;
			dayOfMonth2 = c.get(Calendar.DAY_OF_MONTH);
		}

	}

	/**
	 * Creates list_data and the adapter before postData runs, because the request offset and the
	 * handler's addAll both use that list.
	 */
	private void initView() {
		TextView tv_title = (TextView) findViewById(R.id.top_title2);
		tv_title.setText(getResources().getString(R.string.dianpls));

		LinearLayout ll_title = (LinearLayout) findViewById(R.id.ll_title2);

		btn_screen = (Button) findViewById(R.id.top_btn_bj2);
		tv_ys = (TextView) findViewById(R.id.tv_drshopa_ys);
		tv_ss = (TextView) findViewById(R.id.tv_drshopa_ss);
		tv_time = (TextView) findViewById(R.id.tv_drshopa_date);
		ll_time = (LinearLayout) findViewById(R.id.ll_drshopa_date);

		lv_data = (ZrcListView) findViewById(R.id.lv_drshopa_list);
		mHandler = new Handler();
		SimpleHeader header = new SimpleHeader(this);
		header.setTextColor(0xff0066aa);
		header.setCircleColor(0xff33bbee);
		lv_data.setHeadable(header);

		SimpleFooter footer = new SimpleFooter(this);
		footer.setCircleColor(0xff33bbee);
		lv_data.setFootable(footer);

		// 设置ListView截断顶部后上升、截断底部后下降的动画效果（可选）
		lv_data.setItemAnimForTopIn(R.anim.topitem_in);
		lv_data.setItemAnimForBottomIn(R.anim.bottomitem_in);

		lv_data.setOnRefreshStartListener(new ZrcListView.OnStartListener() {
			@Override
			public void onStart() {
				refresh();
			}
		});

		lv_data.setOnLoadMoreStartListener(new ZrcListView.OnStartListener() {
			@Override
			public void onStart() {
				loadMore();
			}
		});

		dataAdapter = new DataReportShopAdapter(DataReportShopActivity.this,
				list_data);
		lv_data.setAdapter(dataAdapter);
		// The dialog shown here is cancelled by the first handler message 1 or 2, while pageId is
		// still -1.
		pd.show();
		postData();
		String textString;
		textString = String.format("%d-%d-%d to %d-%d-%d", year1,
				monthOfYear1, dayOfMonth1, year2, monthOfYear2, dayOfMonth2);
		tv_time.setText(textString);

		ll_time.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Receives months as 0-based values and returns them as 0-based values, so both
				// directions adjust by one.
				new DoubleDatePickerDialog(DataReportShopActivity.this,
						0,
						new DoubleDatePickerDialog.OnDateSetListener() {
							public void onDateSet(DatePicker startDatePicker,
									int startYear, int startMonthOfYear,
									int startDayOfMonth,
									DatePicker endDatePicker, int endYear,
									int endMonthOfYear, int endDayOfMonth) {
								year1 = startYear;
								monthOfYear1 = startMonthOfYear + 1;
								dayOfMonth1 = startDayOfMonth;
								year2 = endYear;
								monthOfYear2 = endMonthOfYear + 1;
								dayOfMonth2 = endDayOfMonth;

								String textString = String.format(
										"%d-%d-%d to %d-%d-%d", year1,
										monthOfYear1, dayOfMonth1, year2,
										monthOfYear2, dayOfMonth2);
								tv_time.setText(textString);
								// A new range restarts paging: the list is emptied so the offset
								// becomes 0, pageId returns to -1 so the dialog is cancelled on
								// the reply, and count is cleared.
								list_data.clear();
								dataAdapter.notifyDataSetChanged();
								pageId = -1;
								count = 0;
								pd.show();
								postData();
							}
						}, year1, monthOfYear1 - 1, dayOfMonth1, year2,
						monthOfYear2 - 1, dayOfMonth2, true).show();
			}
		});

		btn_screen.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				intent = new Intent();
				intent.setClass(DataReportShopActivity.this,
						DataReportShopScreenActivity.class);
				intent.putExtra("user_ids", user_ids);
				intent.putExtra("shop_ids", shop_ids);
				intent.putExtra("order_type", order_type);
				// Request code 11 is matched in onActivityResult, which also requires result code
				// 11.
				startActivityForResult(intent, 11);
			}
		});

		ll_title.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dataReportChangePopupWindow.showWindow(v);
			}
		});

		lv_data.setOnItemClickListener(new ZrcListView.OnItemClickListener() {
			@Override
			public void onItemClick(ZrcListView parent, View view,
					int position, long id) {
				intent = new Intent();
				intent.setClass(DataReportShopActivity.this,
						DataReportDetailsActivity.class);
				intent.putExtra("sb", reportType);
				Bundle mBundle = new Bundle();
				// Passes the clicked row as a Serializable, together with the current reportType
				// under "sb".
				mBundle.putSerializable("water", list_data.get(position));
				intent.putExtras(mBundle);
				startActivity(intent);
			}
		});
	}

	private void initLoad() {

	}

	/**
	 * Shows the totals that the last response stored; called from handler messages 1 and 2.
	 */
	private void dataLoad() {
		tv_ss.setText(money_ss);
		tv_ys.setText(money_ys);
	}

	/**
	 * Runs one second after the pull gesture starts.
	 */
	private void refresh() {
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				// No response has arrived since the last reset, so the first page is requested
				// again with the progress dialog.
				if (pageId == -1) {
					pd.show();
					postData();
					lv_data.setRefreshSuccess(getResources().getString(
							R.string.jiazcg));
				} else if (pageId >= 0) {
					list_data.clear();
					dataAdapter.notifyDataSetChanged();
					postData();
					lv_data.setRefreshSuccess(getResources().getString(
							R.string.jiazcg));
				}
			}
		}, 1 * 1000);
	}

	private void loadMore() {
		mHandler.postDelayed(new Runnable() {
			public void run() {
				// With 20 rows loaded and count 25, one more request is sent; once the list
				// reaches 25, loading more is stopped.
				if (list_data.size() < count) {
					postData();
					lv_data.setLoadMoreSuccess();
				} else {
					lv_data.stopLoadMore();
				}
			}
		}, 1 * 1000);
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case 11:
			// The filters are replaced only when the screen activity returns code 11; afterwards
			// the list is reset in the same way as after a date change.
			if (resultCode == 11) {
				user_ids = data.getStringExtra("user_ids");
				shop_ids = data.getStringExtra("shop_ids");
				order_type = data.getStringExtra("order_type");
				String textString;
				textString = String.format("%d-%d-%d to %d-%d-%d", year1,
						monthOfYear1, dayOfMonth1, year2, monthOfYear2,
						dayOfMonth2);
				tv_time.setText(textString);
				Log.d("lxm", "2 user_ids=" + user_ids + ";shop_ids="
						+ shop_ids + ";order_type=" + order_type);
				list_data.clear();
				dataAdapter.notifyDataSetChanged();
				pageId = -1;
				count = 0;
				pd.show();
				postData();
			}
			break;
		default:
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	public void postData() {
		// Dates are not zero-padded, so month 3 and day 5 end in "-3-5".
		end_date = year2 + "-" + monthOfYear2 + "-" + dayOfMonth2;
		start_date = year1 + "-" + monthOfYear1 + "-" + dayOfMonth1;
		trader_id = PreferencesUtils.getString(this, "trader_id");
		user_id = PreferencesUtils.getString(this, "user_id");
		shop_id = PreferencesUtils.getString(this, "user_shop_ids");
		// Each key and value goes through SignPut in alphabetical key order before Sign.sign. The
		// form then carries the same values plus the result as "sign".
		String signString = "";
		signString += SignPut.put("appid", "android");
		signString += SignPut.put("end_date", end_date);
		signString += SignPut.put("limit", "10");
		// The offset equals the rows already loaded; with 10 rows shown, the next page starts at
		// 10.
		signString += SignPut.put("offset", list_data.size() + "");
		signString += SignPut.put("order_type", order_type);
		signString += SignPut.put("shop_id", shop_id);
		signString += SignPut.put("shop_ids", shop_ids);
		signString += SignPut.put("start_date", start_date);
		signString += SignPut.put("trader_id", trader_id);
		signString += SignPut.put("user_id", user_id);
		signString += SignPut.put("user_ids", user_ids);
		signString = Sign.sign(signString);
		com.squareup.okhttp.FormEncodingBuilder builder = new com.squareup.okhttp.FormEncodingBuilder();
		builder.add("appid", "android");
		builder.add("sign", signString);
		builder.add("shop_id", shop_id);
		builder.add("trader_id", trader_id);
		builder.add("user_id", user_id);
		builder.add("limit", "10");
		builder.add("offset", list_data.size() + "");
		builder.add("user_ids", user_ids);
		builder.add("shop_ids", shop_ids);
		builder.add("order_type", order_type);
		builder.add("end_date", end_date);
		builder.add("start_date", start_date);
		Request request = new Request.Builder()
				.url("https://shop.example/app_interface/get_shop_water?language="
						+ PreferencesUtils.getString(this, "language"))
				.post(builder.build()).build();
		// OkHttp runs these callbacks off the main thread. Views and list_data are therefore
		// changed only through handler messages.
		mOkHttpClient.newCall(request).enqueue(new com.squareup.okhttp.Callback() {
			@Override
			public void onFailure(Request request, IOException e) {
				info = getString(R.string.wangluoyc);
				handler.sendEmptyMessage(1);
			}

			@Override
			public void onResponse(com.squareup.okhttp.Response response) {
				try {
					String htmlStr = response.body().string();
					Log.d("lxm", "htmlStr=" + htmlStr);
					JSONObject json = new JSONObject(htmlStr);
					info = "" + json.optString("info");
					// Status "n" resets both totals to zero and shows the server's info text as a
					// toast, without changing the list.
					if (json.optString("status").equals("n")) {
						money_ss = "0.00元";
						money_ys = "0.00元";
						handler.sendEmptyMessage(1);
					} else {
						// A missing or non-numeric count throws here and is handled by the catch
						// block below.
						count = Integer.valueOf(json.optString("count"));
						money_ss = "" + json.optString("moneys");
						money_ys = "" + json.optString("original_moneys");
						JSONArray rootJson = new JSONArray(json.optString("shop_water"));
						// Rows are collected in a local list and added to list_data later on the
						// main thread by message 2.
						List<DataFlowingWater> rows = new ArrayList<DataFlowingWater>();
						for (int j = 0; j < rootJson.length(); j++) {
						datawater = new DataFlowingWater();
						datawater.setMdate(rootJson.optJSONObject(j).optString("date"));
						datawater.setMorderNumber(rootJson.optJSONObject(j).optString("order_code"));
						datawater.setMmemberOrFit(rootJson.optJSONObject(j).optString("member"));
						datawater.setMaccountsReceivable(rootJson.optJSONObject(j).optString("original_money"));
						datawater.setMpaid(rootJson.optJSONObject(j).optString("money"));
						datawater.setMorderType(rootJson.optJSONObject(j).optString("type"));
						datawater.setMoperator(rootJson.optJSONObject(j).optString("user"));
						datawater.setMcommissionStaff(rootJson.optJSONObject(j).optString("cutdetail_user"));
						datawater.setMsettlementMethod(rootJson.optJSONObject(j).optString("pay_method"));
						rows.add(datawater);
					}
						// Example: 10 rows loaded, 10 received and count 25 gives 20 < 25, so
						// message 4 starts loading more; with count 20 it sends 3 instead.
						boolean more = list_data.size() + rows.size() < count;
						// Sent before 3 or 4, so the handler adds the rows before it changes the
						// load-more state.
						handler.obtainMessage(2, rows).sendToTarget();
						if (more) {
							handler.sendEmptyMessage(4);
						} else {
							handler.sendEmptyMessage(3);
						}

					}
				} catch (Exception e) {
					// Zeroing count keeps loadMore from asking again until a successful reply sets
					// it.
					count = 0;
					info = getString(R.string.wangluoyc);
					handler.sendEmptyMessage(1);
					handler.sendEmptyMessage(3);
				}
			}
		});
	}

	/**
	 * Created with the activity on the main thread, so its messages run where views may be
	 * changed.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			// Error or empty status: updates the totals and shows info, and ends the first-load
			// dialog if it is open.
			case 1:
				if (pageId == -1) {
					pd.cancel();
					pageId = 0;
				}
				dataLoad();
				Toast.makeText(DataReportShopActivity.this, info,
						Toast.LENGTH_SHORT).show();
				break;
			// Success: appends the page's rows and refreshes the adapter.
			case 2:
				if (pageId == -1) {
					pd.cancel();
					pageId = 0;
				}
				dataLoad();
				list_data.addAll((List<DataFlowingWater>) msg.obj);
				dataAdapter.notifyDataSetChanged();
				break;
			// Codes 3 and 4 stop or start the list's load-more footer.
			case 3:
				lv_data.stopLoadMore();
				break;
			case 4:
				lv_data.startLoadMore();
				break;
			default:
				break;

			}

		}

	};

	private void doNextSleepQuestion() {
		new Thread() {
			public void run() {
				boolean isLive = true;
				if (isLive) {
					try {
						sleep(2000);
						handler.sendEmptyMessage(13);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		}.start();
	}
}
