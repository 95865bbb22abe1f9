/*
 * First step of password recovery: it checks a phone number, asks the server to text a code to it,
 * then sends the number and code for verification. The SMS button starts a background countdown
 * thread that lowers secondsLeft once a second and posts messages to handler, which redraws or
 * re-enables the button on the main thread. Both requests are signed, form-encoded POSTs sent
 * asynchronously. A response whose status is "n" forwards its info to hand as message 99;
 * otherwise verification opens FindPwd2 with the username and the returned random.
 */
package com.dalritec.hookwinmerchant.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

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

/**
 * 忘记密码1
 */
public class FindPwd1 extends BaseActivity{
    EditText phone,sms,name;
    Button next,sms_bn;
    TextView title;
    String authCode_str;

    /**
     * Set in onCreate so FindPwd3 can finish this screen when recovery completes.
     */
    static FindPwd1 instance;

    /**
     * Seconds left before another code can be requested. The countdown thread lowers it, handler
     * reads it for the button label, and handler resets it to 90 when the countdown ends.
     */
    int secondsLeft=90;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_find_pwd1);
        initView();

        instance=this;
    }
    
    private void initView(){
    	phone=(EditText)findViewById(R.id.findpwd_phone);
    	sms=(EditText)findViewById(R.id.findpwd_et_sms);
    	next=(Button)findViewById(R.id.findpwd_next_button);
    	sms_bn=(Button)findViewById(R.id.findpwd_bn_sms);
    	title=(TextView)findViewById(R.id.top_title);
    	title.setText(getResources().getString(R.string.zhaohmm));
    	next.setOnClickListener(this);
    	sms_bn.setOnClickListener(this);
    }
    
    @Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
			case R.id.findpwd_next_button:
				
				String mobile=phone.getText().toString().trim();
				String code=sms.getText().toString().trim();
				
				if (TextUtils.isEmpty(mobile)) {
					ToastUtils.show(this, getResources().getString(R.string.qingsrsjhm));
					return;
				}
				if(TextUtils.isEmpty(code)){
					ToastUtils.show(this, getResources().getString(R.string.qingsrdxyzm));
					return;
				}
				// The format check runs after the emptiness checks, so an empty field gets the
				// "enter number" message rather than the "correct number" one.
				if (!mobile.matches(telRegex)) {
					ToastUtils.show(this, getResources().getString(R.string.qingsrzqdsjh));
					return;
				}

				// Only presence and phone format are checked here; whether the code is right is
				// decided by the response to doNext.
				doNext("",mobile, code);
				break;
			case R.id.findpwd_bn_sms:
				String mobile1=phone.getText().toString().trim();
				if (TextUtils.isEmpty(mobile1)) {
					ToastUtils.show(this, getResources().getString(R.string.qingsrsjhm));
					return;
				}
				if (!mobile1.matches(telRegex)) {
					ToastUtils.show(this, getResources().getString(R.string.qingsrzqdsjh));
					return;
				}
				// The request is enqueued and the countdown starts at once, whether or not the
				// send later succeeds.
				doSend(mobile1);
				// Disabling the button keeps a second countdown thread from starting on the shared
				// secondsLeft while one is running.
				sms_bn.setClickable(false);
				sms_bn.setText(getResources().getString(R.string.chongxfs) + "(" + secondsLeft + ")");
				// countdown: -9 updates the button text each second, -8 resets it
				new Thread(new Runnable() {
					public void run() {
						// Starting from 90, the loop posts 90 updates (showing 90 down to 1) about
						// a second apart and exits when the value reaches 0. The reset therefore
						// arrives roughly 90 seconds after the tap.
						while (secondsLeft > 0) {
							handler.sendEmptyMessage(-9);
							if (secondsLeft <= 0) {
								break;
							}
							try {
								Thread.sleep(1000);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							secondsLeft--;
						}

						// Sent after the loop so the label and clickability are restored on the
						// main thread.
						handler.sendEmptyMessage(-8);
					}
				}).start();
				break;
		}
    	
    }
    
    /*
     * 发送验证码
     */
    private void doSend(String mobile){
    	// The signed string uses the same appid and mobile values posted below, concatenated in
    	// alphabetical key order like the other requests.
    	String sign = Sign.sign(SignPut.put("appid", "android") + SignPut.put("mobile", mobile));

        FormEncodingBuilder builder = new FormEncodingBuilder();
        builder.add("appid", "android");
        builder.add("sign",sign);
        builder.add("mobile", mobile);
        
        // The saved language goes in the query string and is not part of the signed form body.
        Request request = new Request.Builder().url("https://shop.example/app_interface/send_user_captcha?language=" + PreferencesUtils.getString(this, "language")).post(builder.build()).build();
        Callback responseCallback = new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {

            }

            @Override
            public void onResponse(Response response) {
                try {
                    String htmlStr = response.body().string();
                    JSONObject json = new JSONObject(htmlStr);
                    // Only a status of "n" is acted on. Any other status, or an exception while
                    // reading or parsing, changes nothing on screen.
                    if (json.optString("status").equals("n")) {
                        Message msg = new Message();
                        msg.what = 99;
                        Bundle bundle = new Bundle();
                        bundle.putString("info", json.optString("info"));
                        msg.setData(bundle);
                        hand.sendMessage(msg);
                    }
                } catch (Exception e) {
                }
            }


        };
        // enqueue runs the call off the main thread, and the callback methods run there too rather
        // than on the UI thread.
        mOkHttpClient.newCall(request).enqueue(responseCallback);
    }
    
    /*
     * 进入下一步
     */
    private void doNext(String userName,String mobile,String code){
    	// Keys are signed in alphabetical order: appid, code, mobile, username.
    	String sign = Sign.sign(SignPut.put("appid", "android") + SignPut.put("code", code) + SignPut.put("mobile", mobile) + SignPut.put("username", userName));

        FormEncodingBuilder builder = new FormEncodingBuilder();
        builder.add("appid", "android");
        builder.add("sign",sign);
        builder.add("code", code);
        builder.add("mobile", mobile);
        builder.add("username", userName);
        
        Request request = new Request.Builder().url("https://shop.example/app_interface/user_data_proving?language=" + PreferencesUtils.getString(this, "language")).post(builder.build()).build();
        Callback responseCallback = new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {

            }

            @Override
            public void onResponse(Response response) {
                try {
                    String htmlStr = response.body().string();
                    JSONObject json = new JSONObject(htmlStr);
                    if (json.optString("status").equals("n")) {
                        Message msg = new Message();
                        msg.what = 99;
                        Bundle bundle = new Bundle();
                        bundle.putString("info", json.optString("info"));
                        msg.setData(bundle);
                        hand.sendMessage(msg);
                    }else{
                    	// optString yields an empty string when random is absent, so FindPwd2
                    	// always receives a non-null value, which it signs and sends back with the
                    	// new password.
                    	String random=""+json.optString("random");
                        Intent intent = new Intent(FindPwd1.this,FindPwd2.class);
        				intent.putExtra("username", userName);
        				intent.putExtra("random", random);
        				startActivity(intent);
                    }
                } catch (Exception e) {
                }
            }


        };
        mOkHttpClient.newCall(request).enqueue(responseCallback);
    }
    
    /**
     * Created as a field while the activity is constructed, so it uses the main thread's looper
     * and may update sms_bn. It handles only the codes -9 and -8.
     */
    Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            if (msg.what == -9) {
                sms_bn.setText(getResources().getString(R.string.chongxfs) + "(" + secondsLeft + ")");
            } else if (msg.what == -8) {
                sms_bn.setText(getResources().getString(R.string.huoqyzm));
                sms_bn.setClickable(true);
                // The reset runs on the main thread after the loop has ended, so the next
                // countdown starts again from 90.
                secondsLeft = 90;
            }
        }

    };
}
