/*
 * Shows a paged, date-bounded list of charge-water records fetched from a signed form POST, with
 * the two money totals (tv_ys and tv_ss) above it. postData sends the current date range, the
 * filter ids and an offset equal to the rows already held; its callback runs off the main thread
 * and forwards results as numbered messages to handler, which appends rows, shows totals or errors
 * and starts or stops the list's load-more. pageId and count are shared by the refresh, load-more
 * and response paths: pageId -1 means a first page is pending behind the progress dialog, and
 * count is the server's total. Changing the date range or the filters clears the list and resets
 * both before fetching again.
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
import com.dalritec.hookwinmerchant.adapter.DataReportChargingtimeAdapter;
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
import com.squareup.okhttp.Call;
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

/**
 * Opens with report type 3 selected; the screen activity (request 11) and the detail activity
 * (extra "sb") are both started from here.
 */
public class DataReportChargingtimeActivity extends BaseActivity {

	TextView tv_title,tv_ys,tv_ss;
	LinearLayout ll_title,ll_time;
	Button btn_screen;//筛选按钮
	Intent intent;
	ZrcListView lv_data;//适配器ListView
	List<DataFlowingWater> list_data;//供给ListView数据
	DataFlowingWater datawater;//数据流水
	DataWater dataWater;//切换类别数据
	List<DataWater> list_popupWindow;//popupWindow供给数据
	DataReportChargingtimeAdapter dataAdapter;//适配器
	DataReportChangePopupWindow dataReportChangePopupWindow;
	TextView tv_time;//时间
	/**
	 * Six entries, one per report type; the index doubles as the type id given to the popup list.
	 */
	String[] dataname = new String[6];
	/**
	 * Index into dataname; 3 matches the title text set in initView, and is the entry marked
	 * selected in the popup.
	 */
	int reportType = 3;

	/**
	 * Months here are 1-based, unlike Calendar and DatePicker, so they are shifted by one on the
	 * way in and out.
	 */
	int year1 = 0, monthOfYear1 = 0, dayOfMonth1 = 0;//起始日期
	int year2 = 0, monthOfYear2 = 0, dayOfMonth2 = 0;//结束日期
	String user_ids = "";//筛选条件 用户id
	String shop_ids = "";//筛选条件 店铺id
	String end_date ="";//结束日期
	String start_date = "";//起始日期
	String money_ys = "";//应收
	String money_ss = "";//实收	
	String info = "";
	String trader_id="",shop_id="",user_id="";

	/**
	 * -1 while a first page is pending with pd showing; handler cases 1 and 2 cancel pd and set it
	 * to 0.
	 */
	private int pageId=-1;
	/**
	 * Total rows reported by the server; loadMore fetches only while list_data holds fewer than
	 * this, and a parse failure sets it to 0.
	 */
	private int count=0;
	public ProgressDialog pd = null; 

	/**
	 * Only delays the refresh and load-more work by one second; server results arrive through the
	 * separate handler field.
	 */
	private Handler mHandler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.data_report_chargingtime_activity);

		initData();

		initView();

		initLoad();

	}

	/**
	 * 数据初始化
	 */
	private void initData() {
		// Runs before initView, which reads pd, list_data and the date fields, so this order in
		// onCreate must hold.
		dataname[0] = getResources().getString(R.string.dianpls);
		dataname[1] = getResources().getString(R.string.jifls);
		dataname[2] = getResources().getString(R.string.chongzls);
		dataname[3] = getResources().getString(R.string.chongcls);
		dataname[4] = getResources().getString(R.string.shouyls);
		dataname[5] = getResources().getString(R.string.shangpxsls);
		
		pd = new ProgressDialog(this);
		pd.setMessage(getResources().getString(R.string.zhengzjz));		

		list_data=new ArrayList<DataFlowingWater>();
		list_popupWindow=new ArrayList<DataWater>();
		// Marks only the entry whose index equals reportType; the popup receives ids "0" to "5".
		for (int i = 0; i < dataname.length; i++) {
			dataWater=new DataWater();				
			dataWater.setMchange(reportType ==i);
			dataWater.setMid(i+"");
			dataWater.setName(dataname[i]);
			list_popupWindow.add(dataWater);
		}

		dataReportChangePopupWindow=new DataReportChangePopupWindow(DataReportChargingtimeActivity.this, list_popupWindow);

		Calendar c = Calendar.getInstance();
		// Defaults to the first of the current month through today; Calendar.MONTH is 0-based, so
		// in March it returns 2 and 3 is stored.
		if(year1==0){
			year1 = c.get(Calendar.YEAR);
			monthOfYear1 = c.get(Calendar.MONTH)+1;
			dayOfMonth1 = 1 ;
			year2 = c.get(Calendar.YEAR);
			monthOfYear2 = c.get(Calendar.MONTH)+1;
			dayOfMonth2 = c.get(Calendar.DAY_OF_MONTH)  ;
		}
	

	}
	/**
	 * 控件初始化
	 */
	private void initView() {
		tv_title=(TextView) findViewById(R.id.top_title2);
		tv_title.setText(getResources().getString(R.string.chongcls));
		ll_title=(LinearLayout) findViewById(R.id.ll_title2);		
		btn_screen=(Button) findViewById(R.id.top_btn_bj2);
		tv_ys = (TextView)findViewById(R.id.tv_drchargingtimea_ys);
		tv_ss = (TextView)findViewById(R.id.tv_drchargingtimea_ss);
		tv_time=(TextView) findViewById(R.id.tv_drchargingtimea_date);
		ll_time=(LinearLayout) findViewById(R.id.ll_drchargingtimea_date);
		lv_data=(ZrcListView) findViewById(R.id.lv_drchargingtimea_list);

		mHandler = new Handler();

		SimpleHeader header = new SimpleHeader(this);  
		header.setTextColor(0xff0066aa);  
		header.setCircleColor(0xff33bbee);  
		lv_data.setHeadable(header);  

		SimpleFooter footer = new SimpleFooter(this);  	
		footer.setCircleColor(0xff33bbee);   
		lv_data.setFootable(footer);

		lv_data.setItemAnimForTopIn(R.anim.topitem_in);
		lv_data.setItemAnimForBottomIn(R.anim.bottomitem_in);

		// Pull-down and pull-up both go through mHandler with a one second delay before any fetch.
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

		dataAdapter=new DataReportChargingtimeAdapter(this, list_data);
		lv_data.setAdapter(dataAdapter);

		// First page request; pageId is still -1, so the first response cancels pd.
		pd.show();
		postData();

		// No zero padding, so month 3 shows as 3, not 03; the same format is built in three
		// places.
		String textString=String.format("%d-%d-%d to %d-%d-%d", year1,
				monthOfYear1, dayOfMonth1, year2, monthOfYear2, dayOfMonth2 );
		tv_time.setText(textString);

		ll_time.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {				
				// The dialog takes 0-based months, hence the -1 on each month passed in below.
				DoubleDatePickerDialog dateDialog=new DoubleDatePickerDialog(DataReportChargingtimeActivity.this,
						0,new DoubleDatePickerDialog.OnDateSetListener() {
					@Override
					public void onDateSet(DatePicker startDatePicker,
							int startYear, int startMonthOfYear,
							int startDayOfMonth, DatePicker endDatePicker,
							int endYear, int endMonthOfYear, int endDayOfMonth) {
						year1 = startYear;
						// Back to the 1-based months that postData and the label use.
						monthOfYear1 = startMonthOfYear+1;
						dayOfMonth1 = startDayOfMonth;
						year2 = endYear;
						monthOfYear2 = endMonthOfYear+1;
						dayOfMonth2 = endDayOfMonth;
						String textString=String.format("%d-%d-%d to %d-%d-%d", year1,
								monthOfYear1, dayOfMonth1, year2, monthOfYear2, dayOfMonth2 );
						tv_time.setText(textString);

						// The list is cleared and paging reset before the fetch because postData
						// uses list_data.size() as the offset; without the clear the new range
						// would start mid-list.
						list_data.clear();
						dataAdapter.notifyDataSetChanged();
						pageId=-1;
						count=0;
						pd.show();
						postData();
					}
				}, year1, monthOfYear1-1, dayOfMonth1, year2, monthOfYear2-1, dayOfMonth2, true);

				dateDialog.show();
			}
		});

		btn_screen.setOnClickListener (new View.OnClickListener() {
			@Override
			public void onClick(View v) {				
				intent = new Intent();
				intent.setClass(DataReportChargingtimeActivity.this, DataReportChargingtimeScreenActivity.class);
				intent.putExtra("user_ids",user_ids);
				intent.putExtra("shop_ids",shop_ids);
				startActivityForResult(intent,11);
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
				intent.setClass(DataReportChargingtimeActivity.this, DataReportDetailsActivity.class);
				// The detail screen receives the report type plus the tapped row as a
				// Serializable.
				intent.putExtra("sb", reportType);

				Bundle bundle=new Bundle();
				bundle.putSerializable("water", list_data.get(position));
				intent.putExtras(bundle);

				startActivity(intent);
			}
		});

	}
	/**
	 * 数据加载
	 */
	private void initLoad() {}
	/**
	 * 控件数据加载
	 */
	private void dataLoad() {
		// Reads totals that the network callback wrote just before posting its message.
		tv_ss.setText(money_ss);
		tv_ys.setText(money_ys);
	}

	private void refresh() {
		mHandler.postDelayed(new Runnable() {

			@Override
			public void run() {

				// With a first page still pending, pull-down posts another request; otherwise it
				// re-fetches only when the list is empty, at offset 0.
				if(pageId==-1)
				{
					pd.show();
					postData();
					
					lv_data.setRefreshSuccess("加载成功"); //通知加载成功
				}else if(pageId>=0)
				{
					// A non-empty list is not reloaded; the header is only told the refresh
					// succeeded.
					if(list_data.size()==0)
					{
						postData();	
					}	
					lv_data.setRefreshSuccess("加载成功"); //通知加载成功
				}

			}
		}, 1000);
	}

	private void loadMore() {
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {	
				// Example: with 20 rows held and count 35, a request for offset 20 is sent; at 35
				// the footer is stopped instead.
				if(list_data.size()<count)
				{
					postData();
					lv_data.setLoadMoreSuccess();
				}else {
					lv_data.stopLoadMore();	
				}			

			}
		}, 1000);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		switch (requestCode) {
		case 11:
			// The screen activity must answer with result code 11 and both id extras; any other
			// result leaves the filters unchanged.
			if(resultCode == 11)
			{
				user_ids=data.getStringExtra("user_ids");
				shop_ids=data.getStringExtra("shop_ids");
				String textString=String.format("%d-%d-%d to %d-%d-%d", year1,
						monthOfYear1, dayOfMonth1, year2, monthOfYear2, dayOfMonth2 );
				tv_time.setText(textString);
				Log.d("lxm", "2 user_ids="+user_ids+";shop_ids="+shop_ids);

				// Same reset as a date change: empty list, pageId -1, count 0, then a first page
				// behind pd.
				list_data.clear();				
				dataAdapter.notifyDataSetChanged();
				pageId=-1;
				count=0;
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
		// Months and days are not padded, so a range reads like 2024-3-1 to 2024-3-15 in the
		// request.
		end_date =year2+"-"+monthOfYear2+"-"+dayOfMonth2 ;
		start_date = year1+"-"+monthOfYear1+"-"+dayOfMonth1;	

		trader_id=PreferencesUtils.getString(this, "trader_id");
		user_id=PreferencesUtils.getString(this, "user_id");
		shop_id=PreferencesUtils.getString(this,"user_shop_ids");

		// Keys are added in alphabetical order, and each value here must equal the matching form
		// field below, so a parameter change has to be made in both lists.
		String signString=SignPut.put("appid", "android");
		signString=signString+SignPut.put("end_date", end_date);
		signString=signString+SignPut.put("limit", "10");
		// The offset is the number of rows already shown, with a page size of 10.
		signString=signString+SignPut.put("offset", list_data.size()+"");
		signString=signString+SignPut.put("shop_id", shop_id);

		signString=signString+SignPut.put("shop_ids", shop_ids);
		signString=signString+SignPut.put("start_date", start_date);
		signString=signString+SignPut.put("trader_id", trader_id);
		signString=signString+SignPut.put("user_id", user_id);
		signString=signString+SignPut.put("user_ids", user_ids);

		String sign = Sign.sign(signString);

		String addr = "https://shop.example/app_interface/get_acharge_water?language="+PreferencesUtils.getString(this, "language");
		FormEncodingBuilder builder=new FormEncodingBuilder();
		builder.add("appid", "android");
		builder.add("sign", sign);
		builder.add("shop_id", shop_id);
		builder.add("trader_id",trader_id);
		builder.add("user_id",user_id);
		builder.add("limit","10");
		// Read again at build time; both reads see the same size, since rows are only added on the
		// main thread.
		builder.add("offset", list_data.size()+"");
		builder.add("user_ids", user_ids);
		builder.add("shop_ids", shop_ids);
		builder.add("end_date", end_date);
		builder.add("start_date", start_date);
		Request request = new Request.Builder().url(addr).post(builder.build()).build();

		//新建一个call对象  
		Call call=mOkHttpClient.newCall(request);  
		//请求加入调度  
		call.enqueue(new Callback() {  
			@Override  
			public void onFailure(Request request, IOException e) {  
				// A network failure shows the error text and stops load-more; list_data and the
				// totals stay as they were.
				info = getString(R.string.wangluoyc);
				handler.sendEmptyMessage(1);
				handler.sendEmptyMessage(3);
			}  

			@Override  
			public void onResponse(Response response) {  
				try {
					// Runs off the main thread, so rows are built in a local list and handed over
					// by message rather than added to list_data here.
					String htmlStr =  response.body().string();
					Log.d("lxm", "htmlStr="+htmlStr);

					JSONObject json = new JSONObject(htmlStr);
					info = ""+json.optString("info");

					// Status "n" zeroes both totals and shows the server's info text as a toast.
					if (json.optString("status").equals("n")) {

						money_ss = "0.00";
						money_ys = "0.00";

						handler.sendEmptyMessage(1);
						handler.sendEmptyMessage(3);
					}else {

						// A missing or non-numeric count throws here and falls into the catch
						// below, which takes the error path.
						count=Integer.valueOf(json.optString("count"));
						
						money_ss = ""+json.optString("all_sf_money");
						money_ys = ""+json.optString("all_yf_money");

						JSONArray rootJson = new JSONArray(json.optString("charge_water"));

						List<DataFlowingWater> rows = new ArrayList<DataFlowingWater>();
						for (int i = 0; i <rootJson .length(); i++) {
							datawater =new DataFlowingWater();
							datawater .setMdate (rootJson.optJSONObject(i).optString("date"));	
							datawater .setMorderNumber(rootJson.optJSONObject(i).optString("order_code"));	
							datawater .setMaccountsReceivable(rootJson.optJSONObject(i).optString("ys_money"));
							datawater .setMpaid(rootJson.optJSONObject(i).optString("ss_money"));
							datawater .setMoperator(rootJson.optJSONObject(i).optString("user"));	
							datawater .setMsettlementMethod(rootJson.optJSONObject(i).optString("pay_method"));	
							datawater .setMshopname(rootJson.optJSONObject(i).optString("shop"));	
							datawater .setMmemberName(rootJson.optJSONObject(i).optString("member_name"));	
							rows.add(datawater);
						}					
						// Example: 10 rows held, 10 parsed, count 25 gives true, so message 4
						// restarts load-more; with count 20 message 3 stops it.
						boolean more = list_data.size()+rows.size()<count;
						// Message 2 is sent before 3 or 4, so the rows are appended before the
						// footer state changes.
						handler.obtainMessage(2, rows).sendToTarget();
						if(more)
						{
							handler.sendEmptyMessage(4);	
						}else {
							handler.sendEmptyMessage(3);	
						}					
					}
				} catch (Exception e) {
					// Resetting count makes later loadMore calls stop instead of fetching.
					count=0;
					info = getString(R.string.wangluoyc);
					handler.sendEmptyMessage(1);
					handler.sendEmptyMessage(3);
				}

			}  
		});
	}

	/**
	 * Message codes: 1 error or empty result, 2 a page of rows in msg.obj, 3 stop load-more, 4
	 * start load-more; any other code is ignored.
	 */
	Handler handler = new Handler(){  
		public void handleMessage(android.os.Message msg) { 
			super.handleMessage(msg); 

			switch (msg.what) {
			// Cases 1 and 2 both end the first-page state; only the first response cancels pd.
			case 1:
				if(pageId==-1)
				{
					pd.cancel();
					pageId=0;
				}
				dataLoad();			
				Toast.makeText(DataReportChargingtimeActivity.this,info,Toast.LENGTH_SHORT).show();
				break;
			case 2:			
				if(pageId==-1)
				{
					pd.cancel();
					pageId=0;
				}
				dataLoad();
				// msg.obj is the rows list built in onResponse; the unchecked cast relies on that.
				list_data.addAll((List<DataFlowingWater>) msg.obj);
				dataAdapter.notifyDataSetChanged();


				break;
			case 3:

				// Sent after every reply that fails, is empty or has no more pages, so the footer
				// never keeps spinning.
				lv_data.stopLoadMore();

				break;
			case 4:
				// Starts the next page through the list's load-more listener, which calls loadMore
				// again.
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
