/*
 * Shows the merchant's ten point rules as labelled rows and opens the edit screen for whichever
 * row is tapped. Each time the screen starts, postData sends one signed form request naming all
 * ten parameters. The OkHttp callback copies the returned values into the points_* fields on a
 * background thread. The Handler then redraws the rows on the main thread and closes the progress
 * dialog. Row index N, the "sb" extra, the points_* fields and the sys_param list all share one
 * order, so row 0 is points_cz and row 9 is points_to_money.
 */
package com.dalritec.hookwinmerchant.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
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

public class IntegralPatternActivity extends BaseActivity {
	
	/**
	 * Reused by every row listener; each click builds a fresh Intent before starting the edit
	 * screen.
	 */
	Intent intent;
	//获取组件
	LinearLayout ll_0,ll_1,ll_2,ll_3,ll_4,ll_5,ll_6,ll_7,ll_8,ll_9;
	/**
	 * The labels tv_0 to tv_9 show the values in the same order as the sys_param list and are
	 * filled only by setTextViewData.
	 */
	TextView tv_0,tv_1,tv_2,tv_3,tv_4,tv_5,tv_6,tv_7,tv_8,tv_9;
	
	/**
	 * Index of the last tapped row, 0 to 9, sent as the "sb" extra; the edit screen looks it up in
	 * its param_name array, which uses the same order.
	 */
	int param_index = 0;
	
	//基本数据定义
	String trader_id = "";
	String user_id = "";
	String info = "";
	
	/**
	 * These start at "0", so a failed first load still shows zero in every row. A response that
	 * lacks a key sets that field to the empty string, because optString returns "" for absent
	 * keys.
	 */
	String points_cz = "0";
	String points_xf = "0";
	String points_zc = "0";
	String points_wszl = "0";
	String points_wxgz = "0";
	String points_wxbk = "0";
	String points_wxbuy = "0";
	String points_applogin = "0";
	String points_appbuy = "0";
	String points_to_money = "0";
	
	/**
	 * Created in initData, shown at the start of postData and cancelled by the handler on every
	 * result path.
	 */
	public ProgressDialog pd = null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.integral_pattern_activity);
		initData();
		initView();
	}
	
	/**
	 * Loading here rather than in onCreate refreshes the rows each time the screen becomes visible
	 * again, for example after a value is saved in IntegralSetUpActivity.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		postData();
	}
	
	//初始化数据
	public void initData(){
		// Must run before postData, which calls pd.show(); onCreate runs this first, and onStart
		// comes later in the lifecycle.
		pd = new ProgressDialog(this);
		pd.setMessage(getResources().getString(R.string.zhengzjz));
	}
	//初始化组件
	public void initView(){
		TextView tv_title = (TextView)findViewById(R.id.top_title);
		tv_title.setText(getResources().getString(R.string.jifms));
		tv_0 = (TextView)findViewById(R.id.tv_ipa_0);
		tv_1 = (TextView)findViewById(R.id.tv_ipa_1);
		tv_2 = (TextView)findViewById(R.id.tv_ipa_2);
		tv_3 = (TextView)findViewById(R.id.tv_ipa_3);
		tv_4 = (TextView)findViewById(R.id.tv_ipa_4);
		tv_5 = (TextView)findViewById(R.id.tv_ipa_5);
		tv_6 = (TextView)findViewById(R.id.tv_ipa_6);
		tv_7 = (TextView)findViewById(R.id.tv_ipa_7);
		tv_8 = (TextView)findViewById(R.id.tv_ipa_8);
		tv_9 = (TextView)findViewById(R.id.tv_ipa_9);
		ll_0 = (LinearLayout)findViewById(R.id.ll_ipa_0);
		// The ten listeners differ only in the index they store; index N opens the edit screen for
		// the Nth parameter.
		ll_0.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				param_index = 0;
				intent = new Intent();
				intent.setClass(IntegralPatternActivity.this, IntegralSetUpActivity.class);
				intent.putExtra("sb", param_index);
				startActivity(intent);
			}
		});
		ll_1 = (LinearLayout)findViewById(R.id.ll_ipa_1);
		ll_1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				param_index = 1;
				intent = new Intent();
				intent.setClass(IntegralPatternActivity.this, IntegralSetUpActivity.class);
				intent.putExtra("sb", param_index);
				startActivity(intent);
			}
		});
		ll_2 = (LinearLayout)findViewById(R.id.ll_ipa_2);
		ll_2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				param_index = 2;
				intent = new Intent();
				intent.setClass(IntegralPatternActivity.this, IntegralSetUpActivity.class);
				intent.putExtra("sb", param_index);
				startActivity(intent);
			}
		});
		ll_3 = (LinearLayout)findViewById(R.id.ll_ipa_3);
		ll_3.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				param_index = 3;
				intent = new Intent();
				intent.setClass(IntegralPatternActivity.this, IntegralSetUpActivity.class);
				intent.putExtra("sb", param_index);
				startActivity(intent);
			}
		});
		ll_4 = (LinearLayout)findViewById(R.id.ll_ipa_4);
		ll_4.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				param_index = 4;
				intent = new Intent();
				intent.setClass(IntegralPatternActivity.this, IntegralSetUpActivity.class);
				intent.putExtra("sb", param_index);
				startActivity(intent);
			}
		});
		ll_5 = (LinearLayout)findViewById(R.id.ll_ipa_5);
		ll_5.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				param_index = 5;
				intent = new Intent();
				intent.setClass(IntegralPatternActivity.this, IntegralSetUpActivity.class);
				intent.putExtra("sb", param_index);
				startActivity(intent);
			}
		});
		ll_6 = (LinearLayout)findViewById(R.id.ll_ipa_6);
		ll_6.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				param_index = 6;
				intent = new Intent();
				intent.setClass(IntegralPatternActivity.this, IntegralSetUpActivity.class);
				intent.putExtra("sb", param_index);
				startActivity(intent);
			}
		});
		ll_7 = (LinearLayout)findViewById(R.id.ll_ipa_7);
		ll_7.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				param_index = 7;
				intent = new Intent();
				intent.setClass(IntegralPatternActivity.this, IntegralSetUpActivity.class);
				intent.putExtra("sb", param_index);
				startActivity(intent);
			}
		});
		ll_8 = (LinearLayout)findViewById(R.id.ll_ipa_8);
		ll_8.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				param_index = 8;
				intent = new Intent();
				intent.setClass(IntegralPatternActivity.this, IntegralSetUpActivity.class);
				intent.putExtra("sb", param_index);
				startActivity(intent);
			}
		});
		ll_9 = (LinearLayout)findViewById(R.id.ll_ipa_9);
		ll_9.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				param_index = 9;
				intent = new Intent();
				intent.setClass(IntegralPatternActivity.this, IntegralSetUpActivity.class);
				intent.putExtra("sb", param_index);
				startActivity(intent);
			}
		});
		
	}
	
	//设置组件数据
	public void setTextViewData(){
		// Rows 0 and 1 share one template, rows 2 to 8 share another, and row 9 uses a third; each
		// template takes the value string as its single format argument.
		tv_0.setText(String.format(getResources().getString(R.string.yuans1gjf), points_cz));
		tv_1.setText(String.format(getResources().getString(R.string.yuans1gjf), points_xf));
		tv_2.setText(String.format(getResources().getString(R.string.gejf), points_zc));
		tv_3.setText(String.format(getResources().getString(R.string.gejf), points_wszl));
		tv_4.setText(String.format(getResources().getString(R.string.gejf), points_wxgz));
		tv_5.setText(String.format(getResources().getString(R.string.gejf), points_wxbk));
		tv_6.setText(String.format(getResources().getString(R.string.gejf), points_wxbuy));
		tv_7.setText(String.format(getResources().getString(R.string.gejf), points_applogin));
		tv_8.setText(String.format(getResources().getString(R.string.gejf), points_appbuy));
		tv_9.setText(String.format(getResources().getString(R.string.gejfkdx1y), points_to_money));
	}
	
	//获取参数
	public void postData(){
		// Shown before the request; every callback path ends in a handler message that cancels it.
		pd.show();
		trader_id = PreferencesUtils.getString(this, "trader_id");
		// The signature is built from the same three values that are posted below. Changing the
		// parameter list means changing both copies of the literal.
		String sign = Sign.sign(SignPut.put("appid", "android") 
				+ SignPut.put("sys_param", "points_cz,points_xf,points_zc,points_wszl,points_wxgz,points_wxbk,points_wxbuy,points_applogin,points_appbuy,points_to_money") 
				+ SignPut.put("trader_id", trader_id));
		FormEncodingBuilder builder = new FormEncodingBuilder();
		builder.add("appid", "android");
		builder.add("sign", sign);
		builder.add("sys_param", "points_cz,points_xf,points_zc,points_wszl,points_wxgz,points_wxbk,points_wxbuy,points_applogin,points_appbuy,points_to_money");
		builder.add("trader_id", trader_id);
		// The language stored in preferences is appended as a query parameter, while the form body
		// carries the signed fields.
		Request request = new Request.Builder()
				.url("https://shop.example/app_interface/get_sys_param?language=" + 
				PreferencesUtils.getString(IntegralPatternActivity.this, "language"))
	      		 .post(builder.build())
	    		 .build();
		// enqueue runs the call asynchronously, so both callbacks run off the main thread. They
		// only write fields and send handler messages and never touch views.
		mOkHttpClient.newCall(request).enqueue(new Callback() {
			@Override
			public void onFailure(Request request, IOException e) {
				// Message 1 shows info as a toast; the points fields keep their previous values.
				info = getResources().getString(R.string.wangluoyc);
				handler.sendEmptyMessage(1);
			}
			@Override
			public void onResponse(final Response response) {
				try {
					String htmlStr =  response.body().string();
					Log.d("lxm", "htmlStr=" + htmlStr);
					JSONObject json = new JSONObject(htmlStr);
					// Any status other than "n" is treated as success, including a missing status,
					// for which optString gives "".
					if (!json.optString("status").equals("n")) {
						// items is a nested object read back as text. If it is absent, new
						// JSONObject("") throws and the catch block reports a network error
						// instead.
						JSONObject json1 = new JSONObject(json.optString("items"));
						points_cz = "" + json1.optString("points_cz");
						points_xf = "" + json1.optString("points_xf");
						points_zc = "" + json1.optString("points_zc");
						points_wszl = "" + json1.optString("points_wszl");
						points_wxgz = "" + json1.optString("points_wxgz");
						points_wxbk = "" + json1.optString("points_wxbk");
						points_wxbuy = "" + json1.optString("points_wxbuy");
						points_applogin = "" + json1.optString("points_applogin");
						points_appbuy = "" + json1.optString("points_appbuy");
						points_to_money = "" + json1.optString("points_to_money");
						handler.sendEmptyMessage(2);
						
					}else{
						// For an "n" status the server's own message is shown, and the rows are
						// redrawn with unchanged values.
						info = "" + json.optString("info");
						handler.sendEmptyMessage(1);
					}
					
				} catch (Exception e) {
					// Any parse failure, including a body that is not JSON, is reported with the
					// same text as a network failure.
					info = getResources().getString(R.string.wangluoyc);
					handler.sendEmptyMessage(1);
				}
			}
		});
	}
	
	/**
	 * Created on the main thread while the activity is constructed, so its messages are handled on
	 * that thread, where views may be updated.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			
			// Message 1 redraws, closes the dialog and shows the toast, then continues into case
			// 2, which redraws and cancels again. Message 2 on its own only redraws and cancels.
			case 1: 
				setTextViewData();
				pd.cancel();
				Toast.makeText(IntegralPatternActivity.this, info, Toast.LENGTH_SHORT).show();
				// falls through
			case 2: 
				setTextViewData();
				pd.cancel();
				break;
				
			}
		}
	};
	
	
	
}
