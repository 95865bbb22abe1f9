/*
 * Edits the one point rule chosen by the index passed in the "sb" extra. On creation it fills
 * three text arrays with the prompts, units and explanations for all ten rules and shows the
 * entries for the chosen index. It then fetches that single parameter's current value into the
 * input box. Tapping save posts the trimmed input to the update endpoint; the server's info
 * message is shown and, unless the status is "n", the screen closes. The network callbacks only
 * set fields and send Handler messages, and the handler updates the views on the main thread.
 */
package com.dalritec.hookwinmerchant.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.dalritec.hookwinmerchant.BaseActivity;
import com.dalritec.hookwinmerchant.R;
import com.dalritec.hookwinmerchant.util.PreferencesUtils;
import com.dalritec.hookwinmerchant.util.Sign;
import com.dalritec.hookwinmerchant.util.SignPut;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;

import org.json.JSONObject;

public class IntegralSetUpActivity extends BaseActivity {

	//获取组件
	TextView tv_s1,tv_s2,tv_s3;
	EditText et_s;
	Intent intent;
	
	//基本数据定义
	String s1[] = new String[10];
	String s2[] = new String[10];
	String s3[] = new String[10];
	/**
	 * Server parameter names; position N matches row N of IntegralPatternActivity, so index 3
	 * reads and writes points_wszl.
	 */
	String param_name[] = new String[]{"points_cz","points_xf","points_zc",
			"points_wszl","points_wxgz","points_wxbk","points_wxbuy",
			"points_applogin","points_appbuy","points_to_money"};
	/**
	 * Holds the fetched value until message 2 copies it into et_s. Later it holds the trimmed user
	 * input that is being saved.
	 */
	String param_value = "";
	
	int param_index = 0;
	String info = "";
	String trader_id = "";
	String user_id = "";
	
	public ProgressDialog pd = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.integral_set_up_activity);
		initData();
		initView();
		// Called only from onCreate, so the value is fetched once per screen instance. initData
		// must run first because it sets param_index and creates pd.
		postData();
	}
	
	private void initData() {
		pd = new ProgressDialog(this);
		pd.setMessage(getResources().getString(R.string.zhengzjz));
		intent = getIntent();
		// Defaults to 0, the first rule, when the extra is absent; the value must be 0 to 9
		// because it indexes the ten-entry arrays.
		param_index = intent.getIntExtra("sb", 0);
		s1[0] = getResources().getString(R.string.qingszczszsjf);
		s1[1] = getResources().getString(R.string.qingszxfszsjf);
		s1[2] = getResources().getString(R.string.qingszkkzcszsjf);
		s1[3] = getResources().getString(R.string.qingszwszlzsjf);
		s1[4] = getResources().getString(R.string.qingszgzwxgzhzsjf);
		s1[5] = getResources().getString(R.string.qingszwxbkcgzsjf);
		s1[6] = getResources().getString(R.string.qingszwxscgmzsjf);
		s1[7] = getResources().getString(R.string.qingszappscdlzsjf);
		s1[8] = getResources().getString(R.string.qingszappscgmzsjf);
		s1[9] = getResources().getString(R.string.qingszjfdx);
		
		s2[0] = getResources().getString(R.string.yuans1gjf);
		s2[1] = getResources().getString(R.string.yuans1gjf);
		s2[2] = getResources().getString(R.string.gejf);
		s2[3] = getResources().getString(R.string.gejf);
		s2[4] = getResources().getString(R.string.gejf);
		s2[5] = getResources().getString(R.string.gejf);
		s2[6] = getResources().getString(R.string.gejf);
		s2[7] = getResources().getString(R.string.gejf);
		s2[8] = getResources().getString(R.string.gejf);
		s2[9] = getResources().getString(R.string.gejfkdx1y);
		
		s3[0] = getResources().getString(R.string.chongzshysdjfw);
		s3[1] = getResources().getString(R.string.xiaofszsjf);
		s3[2] = getResources().getString(R.string.xingzhyhhyzzz);
		s3[3] = getResources().getString(R.string.huiyzqtxsfzh);
		s3[4] = getResources().getString(R.string.huiyd1cgzyxg);
		s3[5] = getResources().getString(R.string.huiyzwxscgbd);
		s3[6] = getResources().getString(R.string.huiyzwxsscxd);
		s3[7] = getResources().getString(R.string.huiyzappsscdlc);
		s3[8] = getResources().getString(R.string.huiyzappsscxdb);
		// The last rule has no explanation text.
		s3[9] = "";
	}

	private void initView() {
		TextView tv_title = (TextView)findViewById(R.id.top_title);
		tv_title.setText(getResources().getString(R.string.jifsz));
		TextView tv_ok = (TextView)findViewById(R.id.top_extra);
		tv_ok.setVisibility(View.VISIBLE);
		tv_ok.setText(getResources().getString(R.string.baoc));
		
		tv_s1 = (TextView)findViewById(R.id.tv_isua_s1);
		tv_s2 = (TextView)findViewById(R.id.tv_isua_s2);
		tv_s3 = (TextView)findViewById(R.id.tv_isua_s3);
		
		et_s = (EditText)findViewById(R.id.et_isua_s);
		
		tv_s1.setText(s1[param_index]);
		// The unit template gets an empty argument, so only its fixed text shows next to the
		// input.
		tv_s2.setText(String.format(s2[param_index], ""));
		tv_s3.setText(s3[param_index]);
		
		tv_ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				param_value = et_s.getText().toString().trim();
				// Input that is empty after trimming only shows a toast and sends nothing.
				if (param_value.equals("") || param_value == null) {
					Toast.makeText(IntegralSetUpActivity.this, getResources().getString(R.string.shuzbnwk), Toast.LENGTH_SHORT).show();
				} else {
					postChangeData();
				}
			}
		});
		
	}
	
	public void postData(){
		pd.show();
		trader_id = PreferencesUtils.getString(this, "trader_id");
		// Same request as the list screen, but it names only the selected parameter, so items
		// holds a single key.
		String sign = Sign.sign(SignPut.put("appid", "android") 
				+ SignPut.put("sys_param", param_name[param_index])
				+ SignPut.put("trader_id", trader_id));
		FormEncodingBuilder builder = new FormEncodingBuilder();
		builder.add("appid", "android");
		builder.add("sign", sign);
		builder.add("sys_param", param_name[param_index]);
		builder.add("trader_id", trader_id);
		Request request = new Request.Builder()
				.url("https://shop.example/app_interface/get_sys_param?language=" + 
				PreferencesUtils.getString(IntegralSetUpActivity.this, "language"))
	      		 .post(builder.build())
	    		 .build();
		mOkHttpClient.newCall(request).enqueue(new Callback() {
			@Override
			public void onFailure(Request request, IOException e) {
				info = getResources().getString(R.string.wangluoyc);
				handler.sendEmptyMessage(1);
			}
			@Override
			public void onResponse(final Response response) {
				try {
					String htmlStr =  response.body().string();
					Log.d("lxm", "htmlStr=" + htmlStr);
					JSONObject json = new JSONObject(htmlStr);
					// Any status other than "n" counts as success, even a missing one.
					if (!json.optString("status").equals("n")) {
						JSONObject json1 = new JSONObject(json.optString("items"));
						// If the key is missing from items, optString yields "" and message 2
						// clears the input box.
						param_value = "" + json1.optString(param_name[param_index]);
						handler.sendEmptyMessage(2);
					}else{
						info = "" + json.optString("info");
						handler.sendEmptyMessage(1);
					}
					
				} catch (Exception e) {
					info = getResources().getString(R.string.wangluoyc);
					handler.sendEmptyMessage(1);
				}
			}
		});
	}
	
	public void postChangeData(){
		pd.show();
		Log.d("lxm", "param_value=" + param_value+";........param_name[param_index]=" +param_name[param_index] );
		// Both ids are read again from preferences on each save. The signature covers all five
		// posted fields in the order appid, param_name, param_value, trader_id, user_id.
		user_id = PreferencesUtils.getString(this, "user_id");
		trader_id = PreferencesUtils.getString(this, "trader_id");
		String sign = Sign.sign(SignPut.put("appid", "android") 
				+ SignPut.put("param_name", param_name[param_index])
				+ SignPut.put("param_value", param_value)
				+ SignPut.put("trader_id", trader_id)
				+ SignPut.put("user_id", user_id));
		FormEncodingBuilder builder = new FormEncodingBuilder();
		builder.add("appid", "android");
		builder.add("sign", sign);
		builder.add("param_name", param_name[param_index]);
		builder.add("param_value", param_value);
		builder.add("trader_id", trader_id);
		builder.add("user_id", user_id);
		Request request = new Request.Builder()
				.url("https://shop.example/app_interface/update_point_set?language=" + 
				PreferencesUtils.getString(IntegralSetUpActivity.this, "language"))
	      		 .post(builder.build())
	    		 .build();
		mOkHttpClient.newCall(request).enqueue(new Callback() {
			@Override
			public void onFailure(Request request, IOException e) {
				info = getResources().getString(R.string.wangluoyc);
				handler.sendEmptyMessage(1);
			}
			@Override
			public void onResponse(final Response response) {
				try {
					String htmlStr =  response.body().string();
					Log.d("lxm", "htmlStr=" + htmlStr);
					JSONObject json = new JSONObject(htmlStr);
					// The info message is toasted both on success and on an "n" status.
					info = "" + json.optString("info");
					handler.sendEmptyMessage(1);
					// On success, message 3 cancels the dialog and finish() closes the screen.
					// IntegralPatternActivity then reloads in onStart and shows the new value.
					if (!json.optString("status").equals("n")) {
						handler.sendEmptyMessage(3);
						finish();
					}
					
				} catch (Exception e) {
					info = getResources().getString(R.string.wangluoyc);
					handler.sendEmptyMessage(1);
				}
			}
		});
	}
	
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			// Message 2 fills the input with the fetched value.
			case 2: 
				et_s.setText(param_value);
				pd.cancel();
				break;
			case 1: 
				pd.cancel();
				Toast.makeText(IntegralSetUpActivity.this, info, Toast.LENGTH_SHORT).show();
				break;
			// Message 3 only closes the dialog; message 1 has already queued the toast.
			case 3: 
				pd.cancel();
				break;
				
			}
		}
	};
	private void doNextSleepQuestion(){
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
