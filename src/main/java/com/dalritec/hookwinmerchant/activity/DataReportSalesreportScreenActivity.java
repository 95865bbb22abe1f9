/*
 * Lets the user choose sales report filters: goods types, shops and users, plus a goods name. The
 * current selection arrives in the launching Intent as comma-separated id strings, which are split
 * into id lists. postData then fetches the available choices and marks each row whose id is in the
 * matching list. The three grids share one toggle rule in which the first row acts as an "all"
 * option kept apart from the specific rows. Confirming rebuilds the id strings from the marked
 * rows and returns them with result code 11.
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
import android.widget.EditText;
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
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class DataReportSalesreportScreenActivity extends BaseActivity {
	MyGridView gv_1,gv_2,gv_3;
	EditText et_name;
	Intent intent;
	List<DataWater> list1,list2,list3;
	List<String> goodsTypeIdList,shopIdList,userIdList;
	DataWaterAdapter adapter1;
	DataWaterAdapter2 adapter2;
	DataWaterAdapter3 adapter3;
	DataWater dataWater;
	/**
	 * Comma-separated id selections read from and written back to the Intent; an empty string
	 * means no specific ids, which leaves the leading row selected (see addall).
	 */
	String user_ids="",shop_ids="",goods_type_ids="",goods_name="";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.data_report_salesreport_screen_activity);
		// initData must run before initView because the adapters wrap list1..list3 created there.
		// The handler later fills those same list instances with the rows postData loads, so
		// notifyDataSetChanged shows the loaded items.
		initData();
		initView();
		initLoad();
	}
	
	private void initData(){
		// Shown before loading starts and cancelled by the handler on both the failure path (what
		// 1) and the success path (what 2).
		pd=new ProgressDialog(this);
		pd.setMessage(getResources().getString(R.string.zhengzjz));
		pd.show();
		list1=new ArrayList<DataWater>();
		list2=new ArrayList<DataWater>();
		list3=new ArrayList<DataWater>();
		goodsTypeIdList=new ArrayList<String>();
		shopIdList=new ArrayList<String>();
		userIdList=new ArrayList<String>();
		intent=getIntent();
		user_ids=intent.getStringExtra("user_ids");
		shop_ids=intent.getStringExtra("shop_ids");
		goods_type_ids=intent.getStringExtra("goods_type_ids");
		goods_name=intent.getStringExtra("goods_name");
		// An empty string skips the split, so the id list stays empty and judge marks no fetched
		// row; for example "3,7" becomes ["3","7"].
		if(!goods_type_ids.equals("")){
			goodsTypeIdList=conversion(goods_type_ids.split(","));
		}
		if(!shop_ids.equals("")){
			shopIdList=conversion(shop_ids.split(","));
		}
		if(!user_ids.equals("")){
			userIdList=conversion(user_ids.split(","));
		}
		Log.d("lxm", "1 user_ids="+user_ids+";shop_ids="+shop_ids+";goods_type_ids="+goods_type_ids);
	}
	
	private void initView(){
		TextView tv_title=(TextView) findViewById(R.id.top_title);
		tv_title.setText(getResources().getString(R.string.shaix));
		et_name=(EditText) findViewById(R.id.et_drsalesreportsa_name);
		et_name.setText(goods_name);
		Button btn_backto=(Button) findViewById(R.id.top_backto);
		btn_backto.setText(getResources().getString(R.string.qux));
		TextView tv_ok=(TextView) findViewById(R.id.top_extra);
		tv_ok.setVisibility(View.VISIBLE);
		tv_ok.setText(getResources().getString(R.string.qued));
		gv_1=(MyGridView) findViewById(R.id.gv_drsalesreportsa_1);
		gv_2=(MyGridView) findViewById(R.id.gv_drsalesreportsa_2);
		gv_3=(MyGridView) findViewById(R.id.gv_drsalesreportsa_3);
		adapter1=new DataWaterAdapter(this, list1);
		adapter2=new DataWaterAdapter2(this, list2);
		adapter3=new DataWaterAdapter3(this, list3);
		gv_1.setAdapter(adapter1);
		gv_2.setAdapter(adapter2);
		gv_3.setAdapter(adapter3);
		// Position 0 is the leading row added by addall. Toggling it clears every other row, while
		// toggling any other row clears row 0, so one click never leaves both selected. gv_2 and
		// gv_3 below apply the same rule to their own lists.
		gv_1.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				if(position==0){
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
		gv_2.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				if(position==0){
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
		gv_3.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				if(position==0){
					list3.get(position).setMchange(!list3.get(position).isMchange());
					for (int i = 1; i < list3.size(); i++) {
						list3.get(i).setMchange(false);
					}
				}else{
					list3.get(position).setMchange(!list3.get(position).isMchange());
					list3.get(0).setMchange(false);
				}
				adapter3.notifyDataSetChanged();
			}
		});
		tv_ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// list3 holds users, list2 shops and list1 goods types, the same order in which
				// postData builds rows3, rows2 and rows1.
				user_ids=getchangeString(list3,user_ids);
				shop_ids=getchangeString(list2,shop_ids);
				goods_type_ids=getchangeString(list1,goods_type_ids);
				goods_name=et_name.getText().toString().trim();
				intent.putExtra("user_ids", user_ids);
				intent.putExtra("shop_ids", shop_ids);
				intent.putExtra("goods_type_ids", goods_type_ids);
				intent.putExtra("goods_name", goods_name);
				// The same Intent object that launched this screen, now carrying the updated
				// extras, is returned with result code 11.
				setResult(11,intent);
				finish();
			}
		});
	}
	
	private void initLoad(){
		postData();//请求数据
	}
	
	private List<String> conversion(String[] strs){
		List<String> list=new ArrayList<String>();
		for (int i = 0; i < strs.length; i++) {
			list.add(strs[i]);
		}
		return list;
	}
	
	/**
	 * Linear scan that returns true when id equals any entry; an empty list gives false.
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
	 * Joins the mid of every marked row with commas, in list order. For example, rows with mids
	 * "", "4" and "9" where "4" and "9" are marked give "4,9". Marking only the leading row gives
	 * its empty mid, so the result is "". An empty list means nothing has loaded yet, so the
	 * incoming ids are returned unchanged.
	 */
	public String getchangeString(List<DataWater> mlist,String ids){
		if (mlist.isEmpty()) return ids;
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
	 * Builds the leading row with an empty mid and marks it only when the incoming ids string is
	 * empty, so having no previous filter shows up as that row being selected.
	 */
	public void addall(List<DataWater> mlist,String ids){
		dataWater=new DataWater();
		dataWater.setMid("");
		dataWater.setName("全部");
		dataWater.setMchange(ids.equals(""));
		mlist.add(dataWater);
	}
	
	String user_id="",trader_id="";
	String shop_id="",info="";
	/**
	 * Reads the trader, user and shop ids from preferences and signs the same four parameters that
	 * are posted, concatenated through SignPut in the order shown. The response is parsed in
	 * OkHttp's callback, which runs off the main thread.
	 */
	public void postData() {
		trader_id=PreferencesUtils.getString(DataReportSalesreportScreenActivity.this, "trader_id");
		user_id=PreferencesUtils.getString(DataReportSalesreportScreenActivity.this, "user_id");
		shop_id=PreferencesUtils.getString(DataReportSalesreportScreenActivity.this, "user_shop_ids");
		String signString=SignPut.put("appid", "android")+
				SignPut.put("shop_id", shop_id)+
				SignPut.put("trader_id", trader_id)+
				SignPut.put("user_id", user_id);
		String sign=Sign.sign(signString);
		FormEncodingBuilder builder = new FormEncodingBuilder();
		builder.add("appid", "android");
		builder.add("sign", sign);
		builder.add("shop_id", shop_id);
		builder.add("trader_id", trader_id);
		builder.add("user_id", user_id);
		Request request = new Request.Builder().url("https://shop.merchant.example/app_interface/get_sales_reports_conditions?language="+PreferencesUtils.getString(DataReportSalesreportScreenActivity.this, "language")).post(builder.build()).build();
		mOkHttpClient.newCall(request).enqueue(new Callback() {
			@Override
			public void onResponse(Response response) {
				try {
					String htmlStr = response.body().string();
					Log.d("lxm", "htmlStr="+htmlStr);
					JSONObject json = new JSONObject(htmlStr);
					// info keeps the server message for the toast in handler case 1; a status of
					// "n" is handled as a failure.
					info =  "" + json.optString("info");
					if(json.optString("status").equals("n")){
						handler.sendEmptyMessage(1);
					}else{
						// Rows go into fresh local lists and are passed to the handler, so
						// list1..list3, which the adapters read, change only on the main thread.
						List<DataWater> rows1 = new ArrayList<DataWater>(), rows2 = new ArrayList<DataWater>(), rows3 = new ArrayList<DataWater>();
						addall(rows1, goods_type_ids);
						addall(rows2, shop_ids);
						addall(rows3, user_ids);
						JSONArray rootJson1=new JSONArray(json.optString("goods_types"));
						for (int i = 0; i < rootJson1.length(); i++) {
							dataWater=new DataWater();
							dataWater.setMid(rootJson1.optJSONObject(i).optString("type_id"));
							dataWater.setName(rootJson1.optJSONObject(i).optString("type_name"));
							// A row is marked when its id appears in the list parsed from the
							// incoming Intent, which restores the previous selection in the grid.
							dataWater.setMchange(judge(goodsTypeIdList, rootJson1.optJSONObject(i).optString("type_id")));
							rows1.add(dataWater);
						}
						JSONArray rootJson2=new JSONArray(json.optString("shop_lists"));
						for (int i = 0; i < rootJson2.length(); i++) {
							dataWater=new DataWater();
							dataWater.setMid(rootJson2.optJSONObject(i).optString("shop_ids"));
							dataWater.setName(rootJson2.optJSONObject(i).optString("shop_names"));
							dataWater.setMchange(judge(shopIdList, rootJson2.optJSONObject(i).optString("shop_ids")));
							rows2.add(dataWater);
						}
						JSONArray rootJson3=new JSONArray(json.optString("users_lists"));
						for (int i = 0; i < rootJson3.length(); i++) {
							dataWater=new DataWater();
							dataWater.setMid(rootJson3.optJSONObject(i).optString("user_ids"));
							dataWater.setName(rootJson3.optJSONObject(i).optString("user_names"));
							dataWater.setMchange(judge(userIdList, rootJson3.optJSONObject(i).optString("user_ids")));
							rows3.add(dataWater);
						}
						// The array order rows1, rows2, rows3 must match the index casts in
						// handleMessage.
						handler.obtainMessage(2, new Object[]{rows1, rows2, rows3}).sendToTarget();
					}
				} catch (Exception e) {
					// Any parsing error, including a missing or malformed array, produces the same
					// network message as a failed call.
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
	
	public ProgressDialog pd=null;
	/**
	 * Created during field initialisation, so it binds to the main thread's looper and can touch
	 * views. what 1 cancels the dialog and toasts info, and what 2 appends the loaded rows,
	 * refreshes all three grids and then cancels the dialog.
	 */
	Handler handler=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch(msg.what){
			case 1:
				pd.cancel();
				Toast.makeText(DataReportSalesreportScreenActivity.this, info, Toast.LENGTH_SHORT).show();
				break;
			case 2:
				Object[] rows = (Object[]) msg.obj;
				list1.addAll((List<DataWater>) rows[0]);
				list2.addAll((List<DataWater>) rows[1]);
				list3.addAll((List<DataWater>) rows[2]);
				adapter1.notifyDataSetChanged();
				adapter2.notifyDataSetChanged();
				adapter3.notifyDataSetChanged();
				pd.cancel();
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
			}
		}.start();
	}
}
