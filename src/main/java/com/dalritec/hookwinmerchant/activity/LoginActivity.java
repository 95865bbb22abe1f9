/*
 * Signs in with a phone and password. onClick checks that both fields are non-empty, shows a
 * progress dialog and calls doLogin, which posts a signed form to the login endpoint. A reply with
 * status "n" sends message 99, carrying the server's info text, to hand. Any other reply saves the
 * user fields through MemberUtil and opens InitShop when no shop id came back, or HomePager
 * otherwise. Message 88 follows either branch. A failed call or an exception while handling the
 * reply goes to networkError(). The two text links open the password recovery and registration
 * screens.
 */
package com.dalritec.hookwinmerchant.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.dalritec.hookwinmerchant.BaseActivity;
import com.dalritec.hookwinmerchant.R;
import com.dalritec.hookwinmerchant.util.MemberUtil;
import com.dalritec.hookwinmerchant.util.PreferencesUtils;
import com.dalritec.hookwinmerchant.util.Sign;
import com.dalritec.hookwinmerchant.util.SignPut;
import com.dalritec.hookwinmerchant.util.ToastUtils;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;

import org.json.JSONObject;

public class LoginActivity extends BaseActivity {
	Button login;
	TextView findPwd, register;
	EditText etName, etPwd;
	/**
	 * Set in onCreate, so it points at the most recently created LoginActivity.
	 */
	static LoginActivity instance;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		instance = this;
		initView();
	}

	private void initView() {
		login = (Button) findViewById(R.id.login_button);
		findPwd = (TextView) findViewById(R.id.login_find_pwd);
		register = (TextView) findViewById(R.id.login_register);
		etName = (EditText) findViewById(R.id.login_phone);
		etPwd = (EditText) findViewById(R.id.login_password);
		// The activity itself listens for clicks on all three views, and onClick tells them apart
		// by view id.
		findPwd.setOnClickListener(this);
		login.setOnClickListener(this);
		register.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.login_button:
			// Both values are trimmed, so input made only of spaces counts as empty and shows the
			// matching toast.
			String phone = etName.getText().toString().trim();
			String pwd = etPwd.getText().toString().trim();
			if (TextUtils.isEmpty(phone)) {
				ToastUtils.show(this,
						getResources().getString(R.string.qingsrzh));
				return;
			}
			if (TextUtils.isEmpty(pwd)) {
				ToastUtils.show(this,
						getResources().getString(R.string.qingsrmm));
				return;
			}
			// A new dialog is made on each accepted tap and kept in pd before the request starts.
			pd = new ProgressDialog(this);
			pd.setMessage(getResources().getString(R.string.zhengzjz));
			pd.show();
			doLogin(phone, pwd);
			break;
		case R.id.login_find_pwd:
			Intent i2 = new Intent(LoginActivity.this, FindPwd1.class);
			startActivity(i2);
			break;
		case R.id.login_register:
			Intent i3 = new Intent(LoginActivity.this, Register1.class);
			startActivity(i3);
			break;
		}

	}

	private void doLogin(String name, String pwd) {
		// The signature input holds the same three values as the form, in the key order appid,
		// password, username.
		String sign = Sign.sign(SignPut.put("appid", "android")
				+ SignPut.put("password", pwd)
				+ SignPut.put("username", name));
		FormEncodingBuilder builder = new FormEncodingBuilder();
		builder.add("password", pwd);
		builder.add("username", name);
		builder.add("appid", "android");
		builder.add("sign", sign);
		Request request = new Request.Builder()
				.url("https://accounts.example/app_interface/user_login?language="+PreferencesUtils
						.getString(LoginActivity.this, "language"))
				.post(builder.build()).build();
		mOkHttpClient.newCall(request).enqueue(new com.squareup.okhttp.Callback() {
			@Override
			public void onFailure(Request arg0, IOException arg1) {
				networkError();
			}
			@Override
			public void onResponse(Response response) {
				try {
					String htmlStr = response.body().string();
					Log.d("username3", htmlStr+"");
					JSONObject json = new JSONObject(htmlStr);
					// Only the exact status "n" counts as a refusal; a missing status gives "" and
					// falls into the success branch.
					if (json.optString("status").equals("n")) {
						// Message 99 carries the server's "info" text under the key "info" in its
						// bundle.
						Message msg = new Message();
						msg.what = 99;
						Bundle b = new Bundle();
						b.putString("info", json.optString("info"));
						msg.setData(b);
						hand.sendMessage(msg);
					} else {
						// "user" is parsed again from its text. If it is absent, the exception
						// skips saving and navigation, and the catch reports a network error.
						JSONObject rootJson = new JSONObject(json.optString("user"));
						String user_name=rootJson.optString("user_name");
						String user_id=rootJson.optString("user_id");	
						String trader_id=rootJson.optString("trader_id");	
						String user_cname=rootJson.optString("user_cname");
						String user_type=rootJson.optString("user_type");	
						String user_shop_ids=rootJson.optString("shop_id");
						String header_img=rootJson.optString("header_img");
						String sms_number=rootJson.optString("sms_number");
						String member_number=rootJson.optString("member_number");
						MemberUtil
								.saveMember(LoginActivity.this,				
										user_id,
										trader_id,
										user_name,
										user_cname,
										header_img,
										user_shop_ids,
										sms_number,
										member_number,
										user_type);
						
						// A missing shop_id also gives "" from optString, so such a user goes to
						// InitShop as well.
						if(user_shop_ids.equals("")){
							 Intent i1 = new Intent(LoginActivity.this, InitShop.class);							
								startActivity(i1);
						}else{
							 Intent i1 = new Intent(LoginActivity.this, HomePager.class);
								startActivity(i1);
						}
						// Finishing removes the login screen from the back stack, so Back from the
						// next screen does not return here.
						finish();
					}
					// Reached after both status branches, unless an exception was thrown first.
					hand.sendEmptyMessage(88);
				}catch (Exception e) {
					// This catch also covers body-read and JSON errors, so a malformed reply is
					// reported the same way as a failed call.
					networkError();
				}
			}
		});
	}
}
