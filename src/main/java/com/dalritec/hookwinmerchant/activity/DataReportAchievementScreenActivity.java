/*
 * Lets the user choose which shops and which cutdetail_user entries filter a report, and returns
 * the choice to the caller as comma-separated id strings. onCreate reads the current selection
 * from the launching intent, builds two grids over empty lists, and posts a signed form request.
 * The OkHttp callback parses both option arrays on its worker thread and hands the rows to the
 * Handler, which fills the grids on the main thread and closes the progress dialog. The confirm
 * button joins the selected ids and finishes with result code 11.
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

public class DataReportAchievementScreenActivity extends BaseActivity{
	/**
	 * Selections received from the caller, replaced with the new selection when the confirm button
	 * is pressed.
	 */
	String cutdetail_user_id = "",shop_ids = "";
	DataWaterAdapter adapter1;
	DataWaterAdapter2 adapter2;
	/**
	 * list1 backs the shop grid gv_1 and list2 the cutdetail_user grid gv_2; both start empty and
	 * are filled only from the Handler.
	 */
	List<DataWater> list1,list2;
	/**
	 * Incoming ids split into lists, used by judge to preselect matching rows once the server data
	 * arrives.
	 */
	List<String> shopIdList,cutdetailUserIdList;
	DataWater dataWater;
	Intent intent;
	MyGridView gv_1,gv_2;
	String info = "",trader_id = "",shop_id = "",user_id = "";
	public ProgressDialog pd = null;

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.data_report_achievement_screen_activity);


		// initData must run first, since it creates the lists the adapters in initView wrap and
		// the id lists the request callback reads.
		initData();
		initView();
		initLoad();
	}

	private void initData() {
		pd = new ProgressDialog(this);
		pd.setMessage(getResources().getString(R.string.zhengzjz));
		pd.show();
		list1=new ArrayList<DataWater>();
		list2=new ArrayList<DataWater>();

		shopIdList=new ArrayList<String>();
		cutdetailUserIdList=new ArrayList<String>();
		intent=getIntent();
		// Both extras are expected as comma-separated id strings; an empty string leaves the
		// matching "all" row selected.
		cutdetail_user_id=intent.getStringExtra("cutdetail_user_id");
		shop_ids=intent.getStringExtra("shop_ids");

		// Skipped when empty because "".split(",") yields one empty element rather than none;
		// "3,7" becomes ["3", "7"].
		if (!shop_ids.equals("")) {
			shopIdList=conversion(shop_ids.split(","));
		}
		if (!cutdetail_user_id.equals("")) {
			cutdetailUserIdList=conversion(cutdetail_user_id.split(","));
		}

		Log.d("lxm", "1 user_ids=" + cutdetail_user_id + ";shop_ids=" + shop_ids);
		
	}

	private void initView() {
		TextView tv_title=(TextView)findViewById(R.id.top_title);
		tv_title.setText(getResources().getString(R.string.shaix));

		Button btn_backto=(Button)findViewById(R.id.top_backto);
		btn_backto.setText(getResources().getString(R.string.qux));

		final TextView tv_ok=(TextView)findViewById(R.id.top_extra);
		tv_ok.setVisibility(View.VISIBLE);
		tv_ok.setText(getResources().getString(R.string.qued));

		gv_1=(MyGridView)findViewById(R.id.gv_drachievementsa_1);
		gv_2=(MyGridView)findViewById(R.id.gv_drachievementsa_2);

		adapter1=new DataWaterAdapter(this, list1);
		adapter2=new DataWaterAdapter2(this, list2);
		gv_1.setAdapter(adapter1);
		gv_2.setAdapter(adapter2);

		gv_1.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// Row 0 is the "all" row: toggling it clears every other row, while toggling any
				// other row clears row 0, so after a click "all" and specific rows are not
				// selected together.
				if(position==0){
					//点击的是全部
					list1.get(position).setMchange(!list1.get(position).isMchange());
					for (int i = 1; i < list1.size(); i++) {
						list1.get(i).setMchange(false);
					}
				}else{
					list1.get(position).setMchange(!list1.get(position).isMchange());
					list1.get(0).setMchange(false);
				}

				adapter1.notifyDataSetChanged();
			}
		});
		// Same exclusive "all" rule as the shop grid, applied to list2.
		gv_2.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				if(position==0){
					//点击的是全部
					list2.get(position).setMchange(!list2.get(position).isMchange());
					for (int i = 1; i < list2.size(); i++) {
						list2.get(i).setMchange(false);
					}
				}else{
					list2.get(position).setMchange(!list2.get(position).isMchange());
					list2.get(0).setMchange(false);
				}

				adapter2.notifyDataSetChanged();
			}
		});

		tv_ok.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// If only "all" is selected, or nothing at all, the result is an empty string,
				// because the "all" row's id is empty.
				cutdetail_user_id = getchangeString(list2,cutdetail_user_id);
				shop_ids = getchangeString(list1,shop_ids);

				intent.putExtra("cutdetail_user_id", cutdetail_user_id);
				intent.putExtra("shop_ids", shop_ids);
				// Returns the launching intent with both extras overwritten, so the caller reads
				// the new selection with result code 11.
				setResult(11, intent);
		        finish();
			}
		});
	}

	private void initLoad() {
		postData();
	}
	private List<String> conversion(String[] str ){
		List<String> list=new ArrayList<String>();
		for (int i = 0; i < str.length; i++) {
			list.add(str[i]);
		}
		return list;
	}

	/**
	 * Linear scan returning true when id equals any element; an empty list gives false, so no
	 * server row is preselected.
	 */
	public boolean judge(List<String> mlist,String id){
		boolean changeok=false;
		if(mlist.size()>0){
		for (int i = 0; i < mlist.size(); i++) {
			if(id.equals(mlist.get(i))){
				changeok=true;
			}
		  }
		}
		return changeok;
	}

	/**
	 * Joins getMid() of the selected rows in list order with commas: with "all" off, id 3 on and
	 * id 7 on, the result is "3,7".
	 */
	public String getchangeString(List<DataWater> mlist,String selectedIds){
		int count=0;
		String s1="";
		for (int i = 0; i < mlist.size(); i++) {
			if(mlist.get(i).isMchange()){
				if(count==0){
					s1+=mlist.get(i).getMid();
				}else{
					s1+=","+mlist.get(i).getMid();
				}
			    count++;
			}
		}
		return s1;
	}
	/**
	 * Adds the leading "all" row with an empty id, selected only when the incoming selection
	 * string is empty.
	 */
	public void addall(List<DataWater> mlist,String selectedIds){
		dataWater = new DataWater();
		dataWater.setMid("");
		dataWater.setName(getResources().getString(R.string.quanb));
		dataWater.setMchange(selectedIds.equals(""));
		mlist.add(dataWater);
	}

	public void postData(){
		trader_id = PreferencesUtils.getString(DataReportAchievementScreenActivity.this, "trader_id");
		user_id = PreferencesUtils.getString(DataReportAchievementScreenActivity.this, "user_id");
		shop_id = PreferencesUtils.getString(DataReportAchievementScreenActivity.this, "user_shop_ids");

		// The signature covers the same four values sent in the form body; the language preference
		// goes in the query string and is not part of it.
		String sign = Sign.sign(SignPut.put("appid", "android")
				+SignPut.put("shop_id",shop_id)
				+SignPut.put("trader_id",trader_id)
				+SignPut.put("user_id",user_id));
		FormEncodingBuilder builder = new FormEncodingBuilder();
		builder.add("appid","android");
		builder.add("sign", sign);
		builder.add("shop_id",shop_id);
		builder.add("trader_id",trader_id);
		builder.add("user_id",user_id);
		Request request = new Request.Builder()
		.url("https://shop.example/app_interface/get_results_reports_conditions?language="+ PreferencesUtils.getString(DataReportAchievementScreenActivity.this,"language"))
		

				.post(builder.build())
				.build();
		mOkHttpClient.newCall(request).enqueue(new com.squareup.okhttp.Callback() {
			
			@Override
			public void onFailure(Request request, IOException e) {
				// info is written on the worker thread and read by the Handler when it shows the
				// toast.
				info = getString(R.string.wangluoyc);
				handler.sendEmptyMessage(1);
			}
			
			@Override
			public void onResponse(Response response) {
				String htmlStr;
				try {
					htmlStr = response.body().string();
					Log.d("lxm", "htmlStr="+htmlStr);

					JSONObject json;
					json = new JSONObject(htmlStr);
					
					info =""+json.optString("info");
					// A status of "n" shows the server's own info text; any other status is
					// treated as success.
					if (json.optString("status").equals("n")) {
						handler.sendEmptyMessage(1);
					}else{
						// Rows go into local lists because this runs off the main thread; list1
						// and list2 are changed only by the Handler.
						List<DataWater> rows1 = new ArrayList<DataWater>(), rows2 = new ArrayList<DataWater>();
						//商铺id
						addall(rows1, shop_ids);
						addall(rows2, cutdetail_user_id);
						// A missing key makes optString return "", which the JSONArray constructor
						// rejects, ending in the generic error toast below.
						JSONArray rootJson1 = new JSONArray(json.optString("shop_lists"));
				        for (int i = 0; i < rootJson1.length(); i++) {
				        	dataWater=new DataWater();
				        	dataWater.setMid(rootJson1.optJSONObject(i).optString("shop_ids"));
				        	dataWater.setName(rootJson1.optJSONObject(i).optString("shop_names"));
				        	dataWater.setMchange(judge(shopIdList,rootJson1.optJSONObject(i).optString("shop_ids")));
				        	rows1.add(dataWater);
				        }
				        
				        
						JSONArray rootJson2 = new JSONArray(json.optString("cutdetail_user"));
				        for (int i = 0; i < rootJson2.length(); i++) {
				        	dataWater=new DataWater();
				        	dataWater.setMid(rootJson2.optJSONObject(i).optString("cutdetail_user_id"));
				        	dataWater.setName(rootJson2.optJSONObject(i).optString("cutdetail_user_name"));
				        	dataWater.setMchange(judge(cutdetailUserIdList,rootJson2.optJSONObject(i).optString("cutdetail_user_id")));
				        	rows2.add(dataWater);
				        }
				        
				        // Both lists travel in one message so the two grids are filled and the
				        // dialog closed in the same step.
				        handler.obtainMessage(2, new Object[]{rows1, rows2}).sendToTarget();
					}
				} catch (IOException e) {
					info = getString(R.string.wangluoyc);
					handler.sendEmptyMessage(1);
				} catch (Exception e) {
					info = getString(R.string.wangluoyc);
					handler.sendEmptyMessage(1);
				}
				
			}
		});
	}

	/**
	 * Created on the main thread during construction, so handleMessage runs there; what 1 reports
	 * an error and what 2 delivers the parsed rows.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 1:
		        pd.cancel();
				Toast.makeText(DataReportAchievementScreenActivity.this, info, Toast.LENGTH_SHORT).show();
				break;
			case 2:
				Object[] rows = (Object[]) msg.obj;
				// Appends rather than replaces, relying on postData running once per activity
				// instance.
				list1.addAll((List<DataWater>) rows[0]);
				list2.addAll((List<DataWater>) rows[1]);
				adapter1.notifyDataSetChanged();
				adapter2.notifyDataSetChanged();
		        pd.cancel();
				break;
			}
		}
	};

	/**
	 * Waits two seconds on a new thread, then posts an empty message with what 13 to handler.
	 */
	private void doNextSleepQuestion() {
		Thread t = new Thread() {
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
			};
		};
		t.start();
	}

}
