/*
 * Lets the user pick one commission level (cutlevel) and returns it to the launching screen. The
 * current level id arrives in the "mcommissionid" extra. postData loads up to 50 levels, and the
 * callback marks the row whose id matches that extra. Row taps keep at most one row flagged
 * through selectedPosition. The confirm button writes the flagged row's name and id into the
 * launching intent, sets result code 17 and finishes.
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
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dalritec.hookwinmerchant.BaseActivity;
import com.dalritec.hookwinmerchant.R;
import com.dalritec.hookwinmerchant.adapter.EmployeeDataAdapter;
import com.dalritec.hookwinmerchant.model.EmployeeData;
import com.dalritec.hookwinmerchant.util.PreferencesUtils;
import com.dalritec.hookwinmerchant.util.Sign;
import com.dalritec.hookwinmerchant.util.SignPut;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**员工提点更改 */
public class EmployeeCommissionChangeActivity extends BaseActivity {
	
	Intent intent;
	ListView lv_list;
	EmployeeData data;
	EmployeeDataAdapter dataAdapter;
	List<EmployeeData> list_commission;
	
	String mcommissionname = "";
	String mcommissionid = "";
	
	/**
	 * Index of the flagged row, or -1 when none is flagged; it must match the row whose Mchange is
	 * true.
	 */
	int selectedPosition = -1;
	
	String info = "";
	
	String trader_id = "";
	String shop_id = "";
	String user_id = "";
	
	public ProgressDialog pd = null;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
		setContentView(R.layout.employee_commission_change_activity);
		
		initData();
		initView();
		
		postData();

    }

    public void initData(){
		
		pd = new ProgressDialog(this);
		pd.setMessage(getResources().getString(R.string.zhengzjz));
		
		intent = getIntent();
		
		// The preselected id, compared against every cutlevel_id in the response.
		mcommissionid = intent.getStringExtra("mcommissionid");
		
		list_commission = new ArrayList<EmployeeData>();

	}
	
	public void initView(){
		
		TextView tv_title = (TextView) findViewById(R.id.top_title);
		tv_title.setText(getResources().getString(R.string.ticdj));
		
		Button btn_backto = (Button) findViewById(R.id.top_backto);
		btn_backto.setText(getResources().getString(R.string.qux));
		
		TextView tv_ok = (TextView) findViewById(R.id.top_extra);
		tv_ok.setVisibility(View.VISIBLE);
		tv_ok.setText(getResources().getString(R.string.qued));
		
		lv_list = (ListView) findViewById(R.id.lv_ecommissionca_list);
		dataAdapter = new EmployeeDataAdapter(EmployeeCommissionChangeActivity.this, list_commission);
		lv_list.setAdapter(dataAdapter);
		
		lv_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				
				// Tapping the flagged row toggles it off and sets -1. Tapping another row moves
				// the flag: with row 2 flagged, tapping row 5 clears row 2, flags row 5 and stores
				// 5.
				if (selectedPosition == position) {
					
					list_commission.get(position).setMchange(!list_commission.get(position).isMchange());
					dataAdapter.notifyDataSetChanged();
					
					selectedPosition = list_commission.get(position).isMchange()?position:(-1);
				}else {
					
					if (selectedPosition == -1) {
						
						list_commission.get(position).setMchange(true);
						dataAdapter.notifyDataSetChanged();
						
						selectedPosition = position;
					}else {
						
						list_commission.get(selectedPosition).setMchange(false);
						list_commission.get(position).setMchange(true);
						dataAdapter.notifyDataSetChanged();
						
						selectedPosition = position;
					}
					
				}
				
			}
		});
		
		tv_ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				// Both values are reset first, so with no row flagged the result carries "" for
				// name and id; if several rows were flagged, the last one wins.
				mcommissionname = "";
				mcommissionid = "";
				
				for (int i = 0; i < list_commission.size(); i++) {
					if (list_commission.get(i).isMchange()) {
						mcommissionname = list_commission.get(i).getName();
						mcommissionid = list_commission.get(i).getMid();
					}
				}
				
				// The launching intent is reused as the result data, so its other extras travel
				// back too.
				intent.putExtra("mcommissionname", mcommissionname);
				intent.putExtra("mcommissionid", mcommissionid);
				
				setResult(17, intent);
				finish();
			}
		});
	}
	
	/**提示 */
    Handler handler = new Handler(){
    	
        public void handleMessage(Message msg) {
        	super.handleMessage(msg);
        	switch (msg.what) {
			case 1:
				pd.cancel();
				Toast.makeText(EmployeeCommissionChangeActivity.this, info, Toast.LENGTH_SHORT).show();
				break;
				
			case 2:
				// Appends, so row positions match the indices assigned in the callback only while
				// the list starts empty.
				list_commission.addAll((List<EmployeeData>) msg.obj);
				dataAdapter.notifyDataSetChanged();
				pd.cancel();
				break;

			default:
				break;
			}
        };
    };
	
	public void postData(){
        
        pd.show();

        trader_id = PreferencesUtils.getString(EmployeeCommissionChangeActivity.this, "trader_id");
        user_id = PreferencesUtils.getString(EmployeeCommissionChangeActivity.this, "user_id");
        shop_id = PreferencesUtils.getString(EmployeeCommissionChangeActivity.this, "user_shop_ids");
        
        // The offset is the current list size: 0 on this screen's single call, so the first 50
        // levels are requested.
        String authString = SignPut.put("appid","android") + SignPut.put("limit", "50") 
	            +SignPut.put("offset", list_commission.size()+"") 
	            + SignPut.put("shop_id", shop_id) + SignPut.put("trader_id", trader_id) 
	            + SignPut.put("user_id", user_id);
        
        String sign = Sign.sign(authString);
        
        FormEncodingBuilder builder = new FormEncodingBuilder();
        builder.add("appid", "android");
        builder.add("sign", sign);
        builder.add("shop_id", shop_id);
        builder.add("trader_id", trader_id);
        builder.add("user_id", user_id);
        builder.add("limit", "50");
        builder.add("offset", list_commission.size()+"");
        String language = PreferencesUtils.getString(EmployeeCommissionChangeActivity.this, "language");
        Request request = new Request.Builder()
                .url("https://shop.example/app_interface/get_cutlevel_list?language=" + language)
                .post(builder.build())
                .build();
        
        mOkHttpClient.newCall(request).enqueue(new com.squareup.okhttp.Callback() {
			
			@Override
			public void onResponse(Response response) {
				try{
          			
    	  			String htmlStr =  response.body().string();
  	  		    	Log.d("lxm", "htmlStr=" + htmlStr);
  	  		    	
  	  		    	JSONObject json = new JSONObject(htmlStr);
  	  		    	
  	  		    	// info is stored before the status check, so it holds the server message in
  	  		    	// either branch.
  	  		    	info = ""+json.optString("info");
  	  		    	
  	  		    	if (json.optString("status").equals("n")) {

  	  		    		handler.sendEmptyMessage(1);
					}else {
						
						JSONArray rootJson = new JSONArray(json.optString("cutlevel"));
						List<EmployeeData> list = new ArrayList<EmployeeData>();
						for (int i = 0; i < rootJson.length(); i++) {
							
							// Sets the selection from the worker thread, using index i within this
							// batch. A match at i = 3 flags row 3 and stores 3.
							if (mcommissionid.equals(rootJson.optJSONObject(i).optString("cutlevel_id"))) {
								selectedPosition = i;
							}
							
							data = new EmployeeData();
							data.setMid(rootJson.optJSONObject(i).optString("cutlevel_id"));
							// Only the level whose id equals the preselected id starts flagged.
							data.setMchange(mcommissionid.equals(rootJson.optJSONObject(i).optString("cutlevel_id")));
							data.setName(rootJson.optJSONObject(i).optString("cutlevel_name"));
							list.add(data);
							
						}
						
						handler.obtainMessage(2, list).sendToTarget();
					}
          			
          		}catch (Exception e) {
          			
          		}
			}
			
			@Override
			public void onFailure(Request request, IOException e) {
	  			
	  		}
		});

	}
	
}
