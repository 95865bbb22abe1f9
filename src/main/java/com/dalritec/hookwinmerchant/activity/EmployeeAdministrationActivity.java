/*
 * Shows the merchant's employee list with a name search, fetched from the server each time the
 * screen starts. onStart clears the shared list and calls postData, which signs the shop, trader,
 * user and search values and posts them with OkHttp. The background callback parses the reply into
 * Employee objects and hands them to the Handler, which appends them to the adapter's list on the
 * main thread. Tapping a row opens EmployeeDataActivity with that employee and "sb" 1. The header
 * button opens it with a blank employee and "sb" 2.
 */
package com.dalritec.hookwinmerchant.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dalritec.hookwinmerchant.BaseActivity;
import com.dalritec.hookwinmerchant.R;
import com.dalritec.hookwinmerchant.adapter.EmployeeAdapter;
import com.dalritec.hookwinmerchant.model.Employee;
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

/**员工管理 */
public class EmployeeAdministrationActivity  extends BaseActivity {
	
	EditText et_name;
	ImageView img_search;
	ListView lv_list;
	TextView tv_x;
	/**
	 * Backing list for the adapter: cleared on the main thread before each fetch and filled only
	 * by the Handler.
	 */
	List<Employee> list_employee;
	
	EmployeeAdapter adapter;
	
	Employee employee;
	Intent intent;
	
	String info = "";
	/**
	 * Filter sent as select_content, where empty means no filter; set by the search icon and reset
	 * by the text watcher.
	 */
	String search = "";
	String trader_id = "";
    String shop_id = "";
    String user_id = "";
    
    
    public ProgressDialog pd = null;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
		setContentView(R.layout.employee_administration_activity);
		
		// initData must run first, because initView builds the adapter over the list created
		// there.
		initData();
		initView();
    }
    
    @Override
	protected void onStart() {
		super.onStart();
		// onStart also runs on return from EmployeeDataActivity, so clearing first makes the
		// reload replace the rows instead of appending duplicates.
		list_employee.clear();
		postData();
	}
	
	public void initData(){
		pd = new ProgressDialog(this);
		pd.setMessage(getResources().getString(R.string.zhengzjz));
		
		list_employee = new ArrayList<Employee>();
	}
	
	public void initView(){
		TextView tv_title = (TextView) findViewById(R.id.top_title);
		tv_title.setText(getResources().getString(R.string.yuanggl));
		
		TextView tv_add = (TextView) findViewById(R.id.top_extra);
		tv_add.setTextSize(14);
		tv_add.setText(getResources().getString(R.string.xingzyg));
		tv_add.setVisibility(View.VISIBLE);
		tv_add.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				// Every field except the image URL is set to an empty string, so the detail screen
				// receives a blank employee rather than null values.
				employee = new Employee();
				employee.setMid("");
				employee.setMname("");
				employee.setMusername("");
				employee.setMphones("");
				employee.setMphone("");
				employee.setMpost("");
				employee.setMpostid("");
				employee.setMstate("");
				employee.setMcommission("");
				employee.setMcommissionid("");
				employee.setMshopids("");
				
				intent =new Intent();
				intent.setClass(EmployeeAdministrationActivity.this, EmployeeDataActivity.class);
				// Flag 2 marks this blank-employee launch, while a row tap passes 1.
				intent.putExtra("sb", 2);
				Bundle bundle=new Bundle();
				bundle.putSerializable("employee", employee);
				intent.putExtras(bundle);
				startActivity(intent);
				
			}
		});
		
		
		et_name = (EditText) findViewById(R.id.et_eaa_name);
		img_search = (ImageView) findViewById(R.id.img_eaa_search);
		lv_list = (ListView) findViewById(R.id.lv_eaa_list);
		tv_x = (TextView) findViewById(R.id.tv_eaa_x);
		
		adapter = new EmployeeAdapter(this, list_employee);
		lv_list.setAdapter(adapter);
		
		tv_x.setOnClickListener(click);
		img_search.setOnClickListener(click);
		lv_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
				 
				 intent=new Intent();
				 intent.setClass(EmployeeAdministrationActivity.this, EmployeeDataActivity.class);
				 intent.putExtra("sb", 1);
				 Bundle bundle=new Bundle();
				 // The tapped position indexes list_employee directly, the same list the adapter
				 // was built on.
				 bundle.putSerializable("employee", list_employee.get(position));
				 intent.putExtras(bundle);
				 startActivity(intent);
			}
		});
		
		
	  	et_name.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,int after) {}
			
			@Override
			public void afterTextChanged(Editable s) {
	  		
				// Typing alone never fetches. Only emptying the field acts: if "Li" was the active
				// search, deleting the text resets search to "" and reloads the unfiltered list.
				String searchs = et_name.getText().toString().trim();
		  		if (searchs.equals("")||searchs == null) {
		  			
	  				tv_x.setVisibility(View.GONE);

	  				// Skips the reload when no filter was applied, so clearing an unsearched box
	  				// costs no request.
	  				if (!search.equals("") ) {
	  					
	  					list_employee.clear();
	  					
	  					search = "";
	  					postData();
					}
		  				
		  		}else {
		  			tv_x.setVisibility(View.VISIBLE);
				}
			}
		});
	  	
	}
	
	View.OnClickListener click=new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()){
			case R.id.tv_eaa_x://关闭
				// Setting empty text fires afterTextChanged, which does the reset and reload.
				et_name.setText("");
				et_name.clearFocus();//取消获取焦点
				break;
			case R.id.img_eaa_search://搜索
				// An empty box leaves search as "" and sends nothing; any other text clears the
				// rows and fetches with that filter.
				search = et_name.getText().toString().trim();
				if (search == null || search.equals("")) {
					search = "";
				}else {
					list_employee.clear();
					postData();
				}
				
				break;
			}
		}
	};
	
	/**提示 */
    Handler handler = new Handler(){
    	
        // Runs on the main thread. Message 1 shows the server's info text; message 2 appends the
        // parsed list and refreshes the adapter.
        public void handleMessage(Message msg) {
        	super.handleMessage(msg);
        	switch (msg.what) {
			case 1:
				pd.cancel();
				Toast.makeText(EmployeeAdministrationActivity.this, info, Toast.LENGTH_SHORT).show();
				break;
				
			case 2:
				// Appends rather than replaces, relying on the caller having cleared the list
				// before postData.
				list_employee.addAll((List<Employee>) msg.obj);
				adapter.notifyDataSetChanged();
				pd.cancel();
				break;

			default:
				break;
			}
        };
    };
    
    /**取逗号分隔的第一个号码 */
    private String conversion(String[] s){
    	
    	// Returns the first element, or "" for an empty array. For example, "138,139" gives "138",
    	// while "," splits to an empty array and gives "".
    	String str = "";
    	if (s.length > 0) {
    		
    		str = s[0];
		}
    	return str;
    }
    
	public void postData(){
        
        pd.show();
        // Redraws right after a caller's clear, so old rows disappear while the request is
        // pending.
        adapter.notifyDataSetChanged();
        trader_id = PreferencesUtils.getString(EmployeeAdministrationActivity.this, "trader_id");
        user_id = PreferencesUtils.getString(EmployeeAdministrationActivity.this, "user_id");
        shop_id = PreferencesUtils.getString(EmployeeAdministrationActivity.this, "user_shop_ids");
        
        // The signed string lists the same values as the form, with keys in alphabetical order;
        // the language query parameter is not signed.
        String authString = SignPut.put("appid","android") + SignPut.put("select_content", search) 
	            + SignPut.put("shop_id", shop_id) + SignPut.put("trader_id", trader_id) 
	            + SignPut.put("user_id", user_id);
        
        String sign = Sign.sign(authString);
        
        FormEncodingBuilder builder = new FormEncodingBuilder();
        builder.add("appid", "android");
        builder.add("sign", sign);
        builder.add("shop_id", shop_id);
        builder.add("trader_id", trader_id);
        builder.add("user_id", user_id);
        builder.add("select_content", search);
        String language = PreferencesUtils.getString(EmployeeAdministrationActivity.this, "language");
        Request request = new Request.Builder()
                .url("https://shop.example/app_interface/get_user_list?language=" + language)
                .post(builder.build())
                .build();
        
        // The callback runs on an OkHttp worker thread, so results reach the UI only through
        // handler messages.
        mOkHttpClient.newCall(request).enqueue(new com.squareup.okhttp.Callback() {
			
			@Override
			public void onResponse(Response response) {
				try{
          			
    	  			String htmlStr =  response.body().string();
  	  		    	Log.d("lxm", "htmlStr=" + htmlStr);
  	  		    	
  	  		    	JSONObject json = new JSONObject(htmlStr);
  	  		    	List<Employee> list = new ArrayList<Employee>();
  	  		    	
  	  		    	// When status is "n", message 1 shows the error, and the empty list is still
  	  		    	// posted as message 2 below.
  	  		    	if (json.optString("status").equals("n")) {

  	  		    		info = ""+json.optString("info");
  	  		    		handler.sendEmptyMessage(1);
					}else {
						
						 // user_list is read as a string and parsed again; if the key is absent,
						 // the JSONArray constructor throws and the catch skips both messages.
						 JSONArray rootJson = new JSONArray(json.optString("user_list"));
						 
						 for (int i = 0; i < rootJson.length(); i++) {
							 
							 employee = new Employee();
							 employee.setMid(rootJson.optJSONObject(i).optString("user_id"));
							 employee.setMname(rootJson.optJSONObject(i).optString("user_cname"));
							 employee.setMusername(rootJson.optJSONObject(i).optString("user_name"));
							 // The full comma-separated mobile string is kept, while the next line
							 // stores only its first number.
							 employee.setMphones(rootJson.optJSONObject(i).optString("mobile"));
							 employee.setMphone(conversion(rootJson.optJSONObject(i).optString("mobile").split(",")));
        					 employee.setMpost(rootJson.optJSONObject(i).optString("role_name"));
        					 employee.setMpostid(rootJson.optJSONObject(i).optString("role_id"));
        					 employee.setMstate(rootJson.optJSONObject(i).optString("user_status"));
							 employee.setMcommission(rootJson.optJSONObject(i).optString("cutlevel_name"));
							 employee.setMcommissionid(rootJson.optJSONObject(i).optString("cutlevel_id"));
							 employee.setMshopids(rootJson.optJSONObject(i).optString("shop_ids"));
							 employee.setMimg(rootJson.optJSONObject(i).optString("header_img_url"));

							 list.add(employee);
						}
						
					}
    	  		    	
    	  		    	
    	  		    	handler.obtainMessage(2, list).sendToTarget();
    	  		    	
          			
          		}catch (Exception e) {
          			
          		}
			}
			
			@Override
			public void onFailure(Request request, IOException e) {
	  			
	  		}
		});

	}
	

}
