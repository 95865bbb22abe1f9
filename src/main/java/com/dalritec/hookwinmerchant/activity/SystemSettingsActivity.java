/*
 * Loads four system parameters from the server into this settings screen and saves the user's
 * changes back. Creation shows a progress dialog and posts a signed request; the OkHttp callback
 * stores the returned values in fields and posts a message to the handler, which fills the check
 * boxes and time text. Save sends the three switch parameters one at a time: each successful
 * update picks the next name and value and posts message 3, which calls postChangeData again. The
 * third success posts message 4, which reports success and closes the screen, while any failure
 * posts message 1 and ends the chain.
 */
package com.dalritec.hookwinmerchant.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dalritec.hookwinmerchant.BaseActivity;
import com.dalritec.hookwinmerchant.R;
import com.dalritec.hookwinmerchant.util.PreferencesUtils;
import com.dalritec.hookwinmerchant.util.Sign;
import com.dalritec.hookwinmerchant.util.SignPut;
import com.dalritec.hookwinmerchant.util.ToastUtils;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;

import org.json.JSONObject;

/***
 * 系统设置
 */
public class SystemSettingsActivity extends BaseActivity {
	/**
	 * Reused for each launch of the order close time screen.
	 */
	Intent intent;
	CheckBox cb_money, cb_hygx, cb_integral;
	LinearLayout ll_time, ll_money, ll_integral, ll_hygx;
	TextView tv_time;
	/**
	 * Text for the message 1 toast, set in the background callbacks just before that message is
	 * sent.
	 */
	String info = "";
	//是否开启会员消费密码     1:不开启;2:开启
	String isMemberPayPassword = "0";
	//是否开启会员积分密码     1:不开启;2:开启
	String isMemberPointsPassword = "0";
	//分店会员共享总店     1:不开启;2:开启
	String branchMemberIsShare = "0";
	/**
	 * "0" means no value has been loaded yet, so the close time row ignores taps until a fetch
	 * succeeds; a failed fetch puts it back to "0".
	 */
	String orderDeadline = "0";

	/**
	 * Name and value of the parameter the save chain is currently sending; postChangeData reads
	 * them and its success branch moves them to the next parameter.
	 */
	String changename = "";
	String changevalue = "";
	String trader_id = "",user_id = "";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.system_settings_activity);
		// initData must run before postData, because postData shows the dialog it creates.
		initData();
		initView();
		postData();
	}
	public void initData() {
		pd = new ProgressDialog(SystemSettingsActivity.this);
		pd.setMessage(getResources().getString(R.string.zhengzjz));
	}
	public void initView() {
		TextView tv_title=(TextView) findViewById(R.id.top_title);
		tv_title.setText(getResources().getString(R.string.xitsz));
		TextView tv_ok=(TextView) findViewById(R.id.top_extra);
		tv_ok.setVisibility(View.VISIBLE);
		tv_ok.setText(getResources().getString(R.string.baoc));
		tv_ok.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				pd.show();
				changename = "isMemberPayPassword";
				// The server uses "2" for on and "1" for off, so a checked box sends "2".
				isMemberPayPassword = cb_money.isChecked()?"2":"1";
				changevalue = isMemberPayPassword;
				postChangeData();
			}
		});
		tv_time = findViewById(R.id.tv_ssa_time);
		cb_money = findViewById(R.id.cb_ssa_money);
		cb_integral = findViewById(R.id.cb_ssa_integral);
		cb_hygx = findViewById(R.id.cb_ssa_hygx);

		ll_time = findViewById(R.id.ll_ssa_time);
		ll_money = findViewById(R.id.ll_ssa_money);
		ll_integral = findViewById(R.id.ll_ssa_integral);
		ll_hygx = findViewById(R.id.ll_ssa_hygx);

		ll_time.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!orderDeadline.equals("0")){
					intent = new Intent();
					intent.setClass(SystemSettingsActivity.this, SystemOrderCloseTimeActivity.class);
					intent.putExtra("orderDeadline",orderDeadline);
					// The result is handled only when both the request code and the result code
					// are 13.
					startActivityForResult(intent,13);
				}
			}
		});
		ll_money.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				cb_money.setChecked(!cb_money.isChecked());
			}
		});
		ll_integral.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				cb_integral.setChecked(!cb_integral.isChecked());
			}
		});
		ll_hygx.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				cb_hygx.setChecked(!cb_hygx.isChecked());
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode){
			case 13:
				if (resultCode == 13){
					// A returned "30" makes the text "30" followed by the suffix string.
					orderDeadline = data.getStringExtra("orderDeadline");
					tv_time.setText(orderDeadline+getResources().getString(R.string.miaohzdgb2));
				}
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	public void postData() {
		pd.show();
		trader_id = PreferencesUtils.getString(SystemSettingsActivity.this, "trader_id");
		user_id = PreferencesUtils.getString(SystemSettingsActivity.this, "user_id");
		// The signature covers the same key/value pairs as the form, except sign itself, taken in
		// alphabetical key order, so a value changed in one place must also be changed in the
		// other.
		String sign = Sign.sign(SignPut.put("appid", "android") +
				SignPut.put("sys_param", "isMemberPayPassword,isMemberPointsPassword,branchMemberIsShare,orderDeadline") +
				SignPut.put("trader_id", trader_id) +
				SignPut.put("user_id", user_id));
		FormEncodingBuilder builder = new FormEncodingBuilder();
		builder.add("appid", "android");
		builder.add("sign", sign);
		builder.add("sys_param", "isMemberPayPassword,isMemberPointsPassword,branchMemberIsShare,orderDeadline");
		builder.add("trader_id", trader_id);
		builder.add("user_id", user_id);
		Request request = new Request.Builder()
				.url("https://shop.example/app_interface/get_sys_param?language=" + PreferencesUtils.getString(SystemSettingsActivity.this, "language"))
				.post(builder.build())
				.build();
		mOkHttpClient.newCall(request)
				.enqueue(new Callback() {
					@Override
					public void onFailure(Request request, IOException e) {
						// Callbacks run on an OkHttp worker thread, so they only set fields and
						// post messages; views are updated in the handler.
						info = getResources().getString(R.string.wangluoyc);
						handler.sendEmptyMessage(1);
					}
					@Override
					public void onResponse(Response response) {
						try {
							String htmlStr = response.body().string();
							Log.d("lxm", "htmlStr=" + htmlStr);
							JSONObject json = new JSONObject(htmlStr);
							//status:操作状态，n失败info:返回信息
							if (json.optString("status").equals("n")) {
								isMemberPayPassword = "0";
								isMemberPointsPassword = "0";
								orderDeadline = "0";
								info = "" + json.optString("info");
								handler.sendEmptyMessage(1);
							} else {
								// "items" holds a nested JSON object; if it is missing, optString
								// returns "" and parsing that throws, which the catch below turns
								// into the network error toast.
								JSONObject json1 = new JSONObject(json.optString("items"));
								isMemberPayPassword = json1.optString("isMemberPayPassword");
								isMemberPointsPassword = json1.optString("isMemberPointsPassword");
								branchMemberIsShare = json1.optString("branchMemberIsShare");
								orderDeadline = json1.optString("orderDeadline");
								handler.sendEmptyMessage(2);
							}
						} catch (Exception e) {
							info = getResources().getString(R.string.wangluoyc);
							handler.sendEmptyMessage(1);
						}
					}
				});
	}

	public void postChangeData() {
		user_id = PreferencesUtils.getString(SystemSettingsActivity.this, "user_id");
		trader_id = PreferencesUtils.getString(SystemSettingsActivity.this, "trader_id");
		// Same alphabetical key order as the form fields below.
		String sign = Sign.sign(SignPut.put("appid", "android") +
				SignPut.put("param_name", changename) +
				SignPut.put("param_value", changevalue) +
				SignPut.put("trader_id", trader_id)+
				SignPut.put("user_id", user_id));
		FormEncodingBuilder builder = new FormEncodingBuilder();
		builder.add("appid", "android");
		builder.add("sign", sign);
		builder.add("param_name", changename);
		builder.add("param_value", changevalue);
		builder.add("trader_id", trader_id);
		builder.add("user_id", user_id);
		Request request = new Request.Builder()
				.url("https://shop.example/app_interface/update_member_set_param?language="+ PreferencesUtils.getString(SystemSettingsActivity.this, "language"))
				.post(builder.build())
				.build();
		mOkHttpClient.newCall(request)
				.enqueue(new Callback() {
					@Override
					public void onFailure(Request request, IOException e) {
						info = getResources().getString(R.string.wangluoyc);
						handler.sendEmptyMessage(1);
					}
					@Override
					public void onResponse(Response response) {
						try {
							String htmlStr = response.body().string();
							Log.d("lxm", "htmlStr=" + htmlStr);
							JSONObject json = new JSONObject(htmlStr);
							// Read before the status check, so a refusal shows the server's own
							// text.
							info = "" + json.optString("info");
							if (json.optString("status").equals("n")) {
								handler.sendEmptyMessage(1);
							} else {
								// The fixed order is pay password, then points password, then
								// member sharing; each value is read from its check box only when
								// the step before it has succeeded.
								if (changename.equals("isMemberPayPassword")){
									changename = "isMemberPointsPassword";
									isMemberPointsPassword = cb_integral.isChecked()?"2":"1";
									changevalue = isMemberPointsPassword;
									handler.sendEmptyMessage(3);
								}else if (changename.equals("isMemberPointsPassword")){
									changename = "branchMemberIsShare";
									branchMemberIsShare = cb_hygx.isChecked()?"2":"1";
									changevalue = branchMemberIsShare;
									handler.sendEmptyMessage(3);
								}else {
									// Cleared so a later save starts again from the pay password
									// step set by the Save button.
									changename = "";
									handler.sendEmptyMessage(4);
								}
							}
						} catch (Exception e) {
							info = getResources().getString(R.string.wangluoyc);
							handler.sendEmptyMessage(1);
						}
					}
				});
	}
	/**
	 * Created in initData and shown while any request is running.
	 */
	public ProgressDialog pd = null;
	/**
	 * Built during construction on the main thread, so every message is handled on the UI thread.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
				// Any failure in loading or saving ends here, which stops the save chain at the
				// step that failed.
				case 1:
					pd.cancel();
					Toast.makeText(SystemSettingsActivity.this, info, Toast.LENGTH_SHORT).show();
					break;
				// Successful load: each switch is checked only when its value is "2".
				case 2:
					cb_money.setChecked(isMemberPayPassword.equals("2"));
					cb_integral.setChecked(isMemberPointsPassword.equals("2"));
					cb_hygx.setChecked(branchMemberIsShare.equals("2"));
					tv_time.setText(orderDeadline+getResources().getString(R.string.miaohzdgb2));
					pd.cancel();
					break;
				// Sends the next parameter that the previous success queued in changename and
				// changevalue.
				case 3:
					postChangeData();
					break;
				// All three updates succeeded.
				case 4:
					pd.cancel();
					ToastUtils.show(SystemSettingsActivity.this,getResources().getString(R.string.xiugcg));
					finish();
					break;
				default:
					break;
			}
		}
	};
}
