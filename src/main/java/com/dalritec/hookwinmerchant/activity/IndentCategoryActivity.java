/*
 * Lists the order types for the current shop. onCreate shows a progress dialog, creates the empty
 * list, attaches the adapter and click listener, and then posts a signed request. The callback
 * turns each ordertype_list entry into a DataWater row (type_id to mid, type_name to name) and
 * sends the rows as message 2. On the main thread, message 2 appends them and closes the dialog. A
 * network failure, a parse error or a status of "n" sets info and sends message 1, which closes
 * the dialog and shows info in a toast. Tapping a row opens Indent1 for that type.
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
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dalritec.hookwinmerchant.BaseActivity;
import com.dalritec.hookwinmerchant.R;
import com.dalritec.hookwinmerchant.adapter.IndentCategoryAdapter;
import com.dalritec.hookwinmerchant.model.DataWater;
import com.dalritec.hookwinmerchant.util.PreferencesUtils;
import com.dalritec.hookwinmerchant.util.Sign;
import com.dalritec.hookwinmerchant.util.SignPut;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class IndentCategoryActivity extends BaseActivity {
	IndentCategoryAdapter adapter;
	/**
	 * info is written on the callback thread before message 1 is sent, and read by handler case 1
	 * on the main thread.
	 */
	String trader_id="",shop_id="",user_id="",info="";
	List<DataWater> list_order;
	ListView lv_order;
	DataWater datawater;
	Intent intent;
	public ProgressDialog pd = null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.indent_category_activity);
		initData();
		initView();
		// The request goes out last, after the adapter is attached; replies are handled only after
		// onCreate returns.
		initLoad();
	}
	
	private void initData() {
		pd = new ProgressDialog(this);
	    pd.setMessage(getResources().getString(R.string.zhengzjz));
	    pd.show();
	    list_order=new ArrayList<>();
	}
	private void initView() {
		TextView tv_title=(TextView) findViewById(R.id.top_title);
		tv_title.setText(getResources().getString(R.string.dingdgl));
		lv_order=(ListView) findViewById(R.id.lv_ica_order);
		adapter=new IndentCategoryAdapter(this, list_order);
		lv_order.setAdapter(adapter);
		 lv_order.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				intent=new Intent();
				intent.setClass(IndentCategoryActivity.this,Indent1.class);
				// Positions match list_order because the adapter shares that list, so the row
				// tapped is the one passed on.
				intent.putExtra("order_type", list_order.get(position).getMid());
				intent.putExtra("order_name", list_order.get(position).getName());
				startActivity(intent);
			}
		} );
	}
	private void initLoad() {
		postData();
	}
	public void postData() {
		trader_id = PreferencesUtils.getString(this, "trader_id");//商户id
		user_id = PreferencesUtils.getString(this, "user_id");//用户id
		shop_id = PreferencesUtils.getString(this, "user_shop_ids");//分店id（号码）
		// The signature covers the four posted fields in alphabetical key order; this request has
		// no order_code.
		String sign = Sign.sign(SignPut.put("appid", "android")+SignPut.put("shop_id", shop_id)+SignPut.put("trader_id", trader_id)+SignPut.put("user_id", user_id));
		
		FormEncodingBuilder builder = new FormEncodingBuilder();
		builder.add("appid", "android");
		builder.add("sign", sign);
		builder.add("shop_id", shop_id);
		builder.add("trader_id", trader_id);
		builder.add("user_id", user_id);
		

		Request request = new Request.Builder().url("https://shop.storeapp.example/app_interface/get_ordertype_list?language="+PreferencesUtils.getString(this, "language")).post(builder.build()).build();
		mOkHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
            	info = getString(R.string.wangluoyc);
            	handler.sendEmptyMessage(1);
            }

            @Override
            public void onResponse(final Response response) {
                try {
                    String htmlStr = response.body().string();
                    Log.d("lxm", "htmlStr=" + htmlStr);
                    

                    JSONObject json = new JSONObject(htmlStr);
                    // info is taken before the status check, so on success it also holds the
                    // server text, though case 2 does not show it.
                    info = "" + json.optString("info");
                    if(json.optString("status").equals("n")){
                    	handler.sendEmptyMessage(1);
                    }else{
                    	// If ordertype_list is missing or not an array, this throws and the catch
                    	// below sends message 1 with the network error.
                    	JSONArray rootJson = new JSONArray(json.optString("ordertype_list"));
                    	List<DataWater> rows = new ArrayList<DataWater>();
        				for(int i=0;i<rootJson.length();i++){
        					datawater=new DataWater();
    						datawater.setMid(rootJson.optJSONObject(i).optString("type_id"));
    						datawater.setName(rootJson.optJSONObject(i).optString("type_name"));
    						rows.add(datawater);
    					}
        				// The rows are built off the main thread, and list_order is only touched
        				// in the handler on the main thread.
        				handler.obtainMessage(2, rows).sendToTarget();
                    }
                } catch (Exception e) {
                	info = getString(R.string.wangluoyc);
                	handler.sendEmptyMessage(1);
                }
            }
        });
		
		
	}
	

	/**
	 * Sends message 13 to the handler after a two-second delay.
	 */
	private void doNextSleepQuestion() {
		new Thread(){
    		@Override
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
	/*********************************************handler******************************************/

	Handler handler=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			
			switch (msg.what) {
			
			// Shared by the network failure, the parse exception and a status of "n"; each sets
			// info first.
			case 1:
				pd.cancel();
				Toast.makeText(IndentCategoryActivity.this, info, Toast.LENGTH_SHORT).show();
				break;
			// Success: adds the rows to the list, refreshes it, then closes the dialog.
			case 2:
				list_order.addAll((List<DataWater>) msg.obj);
				adapter.notifyDataSetChanged();
				pd.cancel();
				break;
			default:
				break;
			}
			
		}

	};
}
