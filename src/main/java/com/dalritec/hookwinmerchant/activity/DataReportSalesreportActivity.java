/*
 * Shows a sales report for a chosen date range and set of filters, loading rows from the server in
 * pages of up to 100 by a signed form POST. The offset sent is the number of rows already held.
 * The OkHttp callbacks run off the main thread and pass results to `handler`, which updates the
 * views on the main thread. A new date range or new filters reset the shared state (clear the
 * list, set `pageId` to -1 and `count` to 0) before calling `postData` again. Pull-to-refresh and
 * load-more each wait one second before acting.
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
import com.dalritec.hookwinmerchant.adapter.DataReportSalesreportAdapter;
import com.dalritec.hookwinmerchant.model.Commodity;
import com.dalritec.hookwinmerchant.model.DataWater;
import com.dalritec.hookwinmerchant.refresh_lib.SimpleFooter;
import com.dalritec.hookwinmerchant.refresh_lib.SimpleHeader;
import com.dalritec.hookwinmerchant.refresh_lib.ZrcListView;
import com.dalritec.hookwinmerchant.util.PreferencesUtils;
import com.dalritec.hookwinmerchant.util.Sign;
import com.dalritec.hookwinmerchant.util.SignPut;
import com.dalritec.hookwinmerchant.view.DataReportChangePopupWindow;
import com.dalritec.hookwinmerchant.view.DoubleDatePickerDialog;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class DataReportSalesreportActivity extends BaseActivity {

	/**
	 * Titles of the three report types shown in the report-switch popup; filled from string
	 * resources in initData.
	 */
	String[] dataname=new String[3];
	ZrcListView lv_data;//数据相关Listview
	DataReportSalesreportAdapter dataAdapter;
	private Handler mHandler;
	List<Commodity> list_data;
	Commodity commodity;
	TextView tv_all,tv_time;
	LinearLayout ll_time;
	Button btn_screen;
	DataReportChangePopupWindow dataReportChangePopupWindow;
	List<DataWater> list_popupWindow;
	DataWater dataWater;
	/**
	 * Popup entries get ids 10, 11 and 12, so the value 10 marks the first entry (this sales
	 * report) as the selected one.
	 */
	int reportType=10;
	int year1=0;
	int monthOfYear1=0;
	int dayOfMonth1=0;
	int year2=0;
	int monthOfYear2=0;
	int dayOfMonth2=0;
	String user_ids="";
	String shop_ids="";
	String goods_type_ids="";
	String goods_name="";
	String end_date="";
	String start_date="";
	String num_all="";
	String info="";
	String trader_id="";
	String shop_id="";
	String user_id="";
	Intent intent;
	/**
	 * Only the first handled response moves this from -1 to 0 and cancels the progress dialog;
	 * later responses leave it at 0.
	 */
	private int pageId = -1;//-1表示首次加载尚未完成
	/**
	 * Total row count reported by the server; loadMore compares the number of rows held against it
	 * to decide whether to ask for more.
	 */
	private int count = 0;
	public ProgressDialog pd = null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.data_report_salesreport_activity);
		initData();
		initView();
		initLoad();
		
		
	}

	// 初始化数据
	private void initData() {
		dataname[0]=this.getResources().getString(R.string.xiaosbb);
		dataname[1]=this.getResources().getString(R.string.shouktj);
		dataname[2]=this.getResources().getString(R.string.yuangyjbb);
		pd = new ProgressDialog(this);
		pd.setMessage(getResources().getString(R.string.zhengzjz));
		list_data=new ArrayList<Commodity>();
		list_popupWindow=new ArrayList<DataWater>();
		for (int i = 0; i < dataname.length; i++){
			dataWater=new DataWater();
			// For i = 0 the id is "10", equal to reportType, so only the first entry is marked as
			// chosen.
			dataWater.setMchange(reportType==i+10);
			dataWater.setMid((i+10)+"");
			dataWater.setName(dataname[i]);
			list_popupWindow.add(dataWater);
		}
		dataReportChangePopupWindow=new DataReportChangePopupWindow(this, list_popupWindow);
		Calendar c=Calendar.getInstance();
		// The fields start at 0, so this runs on first creation and sets the default range to the
		// first day of the current month through today. Calendar.MONTH is zero-based: month index
		// 2 with today the 15th gives 3-1 to 3-15.
		if (year1==0) {
			year1=c.get(Calendar.YEAR);
			monthOfYear1=c.get(Calendar.MONTH)+1;
			dayOfMonth1=1;
			year2=c.get(Calendar.YEAR);
			monthOfYear2=c.get(Calendar.MONTH)+1;
			dayOfMonth2=c.get(Calendar.DAY_OF_MONTH);
		}
	}

	// 初始化控件
	private void initView() {
		TextView tv_title=(TextView) findViewById(R.id.top_title2);
		tv_title.setText(getResources().getString(R.string.xiaosbb));
		LinearLayout ll_title=(LinearLayout) findViewById(R.id.ll_title2);
		btn_screen=(Button) findViewById(R.id.top_btn_bj2);
		tv_all=(TextView) findViewById(R.id.tv_drsalesreporta_all);
		tv_time=(TextView) findViewById(R.id.tv_drsalesreporta_date);
		ll_time=(LinearLayout) findViewById(R.id.ll_drsalesreporta_date);
		lv_data=(ZrcListView)findViewById(R.id.lv_drsalesreporta_list);
		mHandler = new Handler();

		SimpleHeader header = new SimpleHeader(this);
		header.setTextColor(0xff0066aa);
		header.setCircleColor(0xff33bbee);
		lv_data.setHeadable(header);

		SimpleFooter footer = new SimpleFooter(this);
		footer.setCircleColor(0xff33bbee);
		lv_data.setFootable(footer);

		// 设置列表项出现动画
		lv_data.setItemAnimForTopIn(R.anim.topitem_in);
		lv_data.setItemAnimForBottomIn(R.anim.bottomitem_in);

		// 下拉刷新事件回调
		lv_data.setOnRefreshStartListener(new ZrcListView.OnStartListener() {
			@Override
			public void onStart() {
				refresh();
			}
		});

		// 加载更多事件回调
		lv_data.setOnLoadMoreStartListener(new ZrcListView.OnStartListener() {
			@Override
			public void onStart() {
				loadMore();
			}
		});
		dataAdapter=new DataReportSalesreportAdapter(this, list_data);
		lv_data.setAdapter(dataAdapter);
		// The dialog shown here is cancelled by the handler when the first response (message 1 or
		// 2) arrives while pageId is still -1.
		pd.show();
		postData();
		String textString = String.format("%d-%d-%d to %d-%d-%d",
				year1, monthOfYear1, dayOfMonth1,
				year2, monthOfYear2, dayOfMonth2);
		tv_time.setText(textString);
		
		ll_time.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The picker takes zero-based months, so the stored one-based months are reduced
				// by one when it opens and raised by one in onDateSet.
				new DoubleDatePickerDialog(
						DataReportSalesreportActivity.this, 0,
						new DoubleDatePickerDialog.OnDateSetListener() {

							@Override
							public void onDateSet(DatePicker startDatePicker,
												  int startYear, int startMonthOfYear,
												  int startDayOfMonth, DatePicker endDatePicker,
												  int endYear, int endMonthOfYear,
												  int endDayOfMonth) {
								year1=startYear;
								monthOfYear1=startMonthOfYear+1;
								dayOfMonth1=startDayOfMonth;
								year2=endYear;
								monthOfYear2=endMonthOfYear+1;
								dayOfMonth2=endDayOfMonth;
								String textString = String.format("%d-%d-%d to %d-%d-%d",
										year1, monthOfYear1, dayOfMonth1,
										year2, monthOfYear2, dayOfMonth2);
								tv_time.setText(textString);
								// Clearing the list makes the next offset 0; resetting pageId to
								// -1 lets the coming response cancel the dialog shown below.
								list_data.clear();
								dataAdapter.notifyDataSetChanged();
								pageId = -1;
								count=0;
								pd.show();
								postData();
							}
						}, year1, monthOfYear1 - 1, dayOfMonth1, year2, monthOfYear2 - 1, dayOfMonth2, true).show();
			
		}});
		btn_screen.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				intent=new Intent();
				intent.setClass(DataReportSalesreportActivity.this, DataReportSalesreportScreenActivity.class);
				intent.putExtra("user_ids", user_ids);
				intent.putExtra("shop_ids", shop_ids);
				intent.putExtra("goods_type_ids", goods_type_ids);
				intent.putExtra("goods_name", goods_name);
				// Request code 11; onActivityResult acts only when the result code is also 11.
				startActivityForResult(intent, 11);
			}
		});
		ll_title.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dataReportChangePopupWindow.showWindow(v);
			}
		});
		
	}
	private void initLoad() {
		
	}
	private void dataLoad() {
		tv_all.setText(num_all);
	}
	// 刷新事件  
	private void refresh() {
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				// If the first load never finished, it is issued again; otherwise the list is
				// cleared so paging restarts at offset 0. Refresh success is reported at once,
				// before the response arrives.
				if (pageId == -1) {//第一次请求
					pd.show();
					postData();
					lv_data.setRefreshSuccess(getResources().getString(R.string.jiazcg)); // 通知加载成功
				} else if (pageId >= 0) {//已经有数据
					list_data.clear();
					dataAdapter.notifyDataSetChanged();
					postData();
					lv_data.setRefreshSuccess(getResources().getString(R.string.jiazcg));//通知加载成功

				}
			}
		}, 1000);
	}

	// 加载更多 
	private void loadMore() {
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				// Example: with 200 rows held and count 250 another page is requested; with 250
				// held the footer is stopped.
				if (list_data.size() < count) {
					postData();
					lv_data.setLoadMoreSuccess();
				} else {
					lv_data.stopLoadMore();
				}
			}
		}, 1000);
	}
	// 接收intent传回来的数据        
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case 11:
				// The filter screen's values replace the current filters, and the same reset as a
				// date change follows so the new query starts at offset 0.
				if (resultCode == 11){
					user_ids=data.getStringExtra("user_ids");
					shop_ids=data.getStringExtra("shop_ids");
					goods_type_ids=data.getStringExtra("goods_type_ids");
					goods_name=data.getStringExtra("goods_name");
					String textString = String.format("%d-%d-%d to %d-%d-%d",
							year1, monthOfYear1, dayOfMonth1,
							year2, monthOfYear2, dayOfMonth2);
					tv_time.setText(textString);
					Log.d("lxm", "2 user_ids=" + user_ids + ";shop_ids=" + shop_ids + ";goods_type_ids=" + goods_type_ids + ";goods_name=" + goods_name);
					list_data.clear();
					dataAdapter.notifyDataSetChanged();
					pageId = -1;
					count=0;
					pd.show();
					postData();
				}
				break;
			default: break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	/**
	 * Created on the main thread, so its messages are handled there. 1 shows the total and toasts
	 * info, 2 shows the total and appends rows, 3 stops load-more, and 4 starts it.
	 */
	Handler handler=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
		switch (msg.what) {
		case 1:
			if (pageId == -1) {
				pd.cancel();
				pageId = 0;
			}
			dataLoad();
			Toast.makeText(DataReportSalesreportActivity.this, info, Toast.LENGTH_SHORT).show();
			break;
		case 2:
			if (pageId == -1) {
				pd.cancel();
				pageId = 0;
			}
			dataLoad();
			// msg.obj is the row list built in onResponse; rows are appended only here, on the
			// main thread.
			list_data.addAll((List<Commodity>) msg.obj);
			dataAdapter.notifyDataSetChanged();
			break;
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
	public void postData() {
		// Dates are sent without zero padding, for example a start date of year-3-1.
		end_date=year2+"-"+monthOfYear2+"-"+dayOfMonth2;
		start_date=year1+"-"+monthOfYear1+"-"+dayOfMonth1;
		trader_id= PreferencesUtils.getString(DataReportSalesreportActivity.this,"trader_id");
		user_id= PreferencesUtils.getString(DataReportSalesreportActivity.this,"user_id");
		shop_id= PreferencesUtils.getString(DataReportSalesreportActivity.this,"user_shop_ids");
		// The signed string holds the same keys, in alphabetical order and with the same values,
		// as the form body built below. Any change to one must be made in both.
		String sign= Sign.sign(SignPut.put("appid", "android")
				+SignPut.put("end_date", end_date)
				+SignPut.put("goods_name", goods_name)
				+SignPut.put("goods_type_ids", goods_type_ids)
				+SignPut.put("limit", "100")
				+SignPut.put("offset", list_data.size()+"")
				+SignPut.put("shop_id", shop_id)
				+SignPut.put("shop_ids", shop_ids)
				+SignPut.put("start_date", start_date)
				+SignPut.put("trader_id", trader_id)
				+SignPut.put("user_id", user_id)
				+SignPut.put("user_ids", user_ids));
		FormEncodingBuilder builder = new FormEncodingBuilder();
		builder.add("appid","android");
		builder.add("sign",sign);
		builder.add("shop_id", shop_id);
		builder.add("trader_id", trader_id);
		builder.add("user_id",user_id);
		builder.add("limit", "100");
		// Offset is the number of rows already held and limit is 100, so with 100 rows held the
		// next call asks for the rows after the first 100.
		builder.add("offset", list_data.size()+"");
		builder.add("user_ids", user_ids);
		builder.add("shop_ids", shop_ids);
		builder.add("goods_type_ids", goods_type_ids);
		builder.add("end_date",end_date);
		builder.add("start_date",start_date);
		builder.add("goods_name",goods_name);
		Request request = new Request.Builder().url("https://shop.merchant.example/app_interface/get_sales_reports?language="+PreferencesUtils.getString(DataReportSalesreportActivity.this,"language")) .post(builder.build()).build();
		mOkHttpClient.newCall(request).enqueue(new Callback() {
			@Override
			public void onFailure(Request request, IOException e) {
				// A network failure toasts an error text and stops the load-more footer. count and
				// the row list stay as they were.
				info = getString(R.string.wangluoyc);
				handler.sendEmptyMessage(1);
				handler.sendEmptyMessage(3);
			}

			@Override
			public void onResponse(Response response) {
				try {
				  String	htmlStr =  response.body().string();
					Log.d("lxm", "htmlStr=" + htmlStr);
					JSONObject json = new JSONObject(htmlStr);
					info=""+json.optString("info");
					// A status of "n" sets the total to "0" and shows the server's info text
					// instead of rows.
					if (json.optString("status").equals("n")){
						num_all="0";
						handler.sendEmptyMessage(1);
						handler.sendEmptyMessage(3);
					}else {
						// A missing or non-numeric count throws here, and the catch below then
						// treats the response like a network failure.
						count = Integer.valueOf(json.optString("count"));
						num_all=""+json.optString("all_amount");
						JSONArray rootJson = new JSONArray(json.optString("sales_reports"));
						List<Commodity> rows = new ArrayList<Commodity>();
						for (int i = 0; i < rootJson.length(); i++) {
							commodity = new Commodity();
							commodity.setMname(rootJson.optJSONObject(i).optString("goods_names"));
							commodity.setMnum(rootJson.optJSONObject(i).optString("num"));
							rows.add(commodity);
						}
						// Computed before the rows are appended on the main thread. For example,
						// 100 held plus 100 received is below a count of 250, so message 4
						// restarts load-more.
						boolean more = list_data.size() + rows.size() < count;
						handler.obtainMessage(2, rows).sendToTarget();
						if (more) {
							handler.sendEmptyMessage(4);
						} else {
							handler.sendEmptyMessage(3);
						}
					}

				}catch (Exception e){
					// Any error while reading or parsing the response resets count to 0, so
					// loadMore stops the footer until a later request succeeds.
					count = 0;
					info = getString(R.string.wangluoyc);
					handler.sendEmptyMessage(1);
					handler.sendEmptyMessage(3);
				}

			}
		});
	}
	/**
	 * Waits two seconds on a new thread, then sends message 13 to handler, whose switch has no
	 * case for 13.
	 */
	private void doNextSleepQuestion() {
		new Thread(){
			@Override
			public void run() {
				boolean isLive=true;
				if (isLive) {
					try {
						Thread.sleep(2000);
						handler.sendEmptyMessage(13);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			};
		}.start();
	}

}
