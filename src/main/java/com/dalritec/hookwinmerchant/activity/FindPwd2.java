/*
 * Second step of password recovery: it takes the username and random handed over by FindPwd1 and
 * checks that the new password was typed twice identically. It then posts the password with a
 * signature to the server. On status "n" the server's info goes to hand as message 99, and any
 * other status opens FindPwd3. A network failure or an unreadable response calls networkError
 * instead.
 */
package com.dalritec.hookwinmerchant.activity;

import android.content.Intent;
import android.os.Bundle;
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
 * 忘记密码2
 */
public class FindPwd2 extends BaseActivity{
    EditText pwd1,pwd2;
    Button next;
    TextView title;
    String code,userName,random,mobile;
    /**
     * Set in onCreate so FindPwd3 can finish this screen when recovery completes.
     */
    static FindPwd2 instance;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_find_pwd2);
        initView();
        instance=this;
    }
    
    private void initView(){
    	Intent intent = getIntent();  
        userName = intent.getStringExtra("username");  
        // random comes from the verification response in FindPwd1 and is sent back unchanged with
        // the username in doNext.
        random=intent.getStringExtra("random");
    	next=(Button)findViewById(R.id.findpwd2_next_button);
    	title=(TextView)findViewById(R.id.top_title);
    	pwd1=(EditText)findViewById(R.id.findpwd2_pwd);
    	pwd2=(EditText)findViewById(R.id.findpwd2_confirm_pwd);
    	next.setOnClickListener(this);
    	title.setText(getResources().getString(R.string.zhaohmm));
    }
    
    @Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
			case R.id.findpwd2_next_button:
				
				String  password1=pwd1.getText().toString().trim();
				String  password2=pwd2.getText().toString().trim();
				
				if (TextUtils.isEmpty(password1)) {
					ToastUtils.show(this, getResources().getString(R.string.qingsrmm));
					return;
				}
				// Both empty cases show the same prompt, so the user is not told which field is
				// missing.
				if(TextUtils.isEmpty(password2)){
					ToastUtils.show(this, getResources().getString(R.string.qingsrmm));
					return;
				}
				
				// The comparison uses trimmed text, so entries differing only in leading or
				// trailing spaces count as equal, and the trimmed value is what gets sent.
				if(!(password1.equals(password2))){
					ToastUtils.show(this, getResources().getString(R.string.qinglcsrdmmbxyz));
					return;
				}
				
				// After the equality check password2 matches password1, so which one is sent makes
				// no difference.
				doNext(password2);
				
				break;
		}
    	
    }
    private void doNext(String password2){
    	// Keys are signed in alphabetical order: appid, password, random, username. The same four
    	// values are posted below.
    	String sign = Sign.sign(SignPut.put("appid", "android") + SignPut.put("password", password2) + SignPut.put("random", random) + SignPut.put("username", userName));

        FormEncodingBuilder builder = new FormEncodingBuilder();
        builder.add("appid", "android");
        builder.add("sign",sign);
        builder.add("username",userName);
        builder.add("random", random);
        builder.add("password", password2);
        
        Request request = new Request.Builder().url("https://shop.example/app_interface/find_user_password?language=" + PreferencesUtils.getString(this, "language")).post(builder.build()).build();
        Callback responseCallback = new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                // A failed call is reported through networkError, unlike the requests in FindPwd1,
                // where failures are silent.
                networkError();
            }

            @Override
            public void onResponse(Response response) {
                try {
                    String htmlStr = response.body().string();
                    JSONObject json = new JSONObject(htmlStr);
                    // status "n" carries the server's reason in info; any other status counts as
                    // success and moves on to the final screen.
                    if (json.optString("status").equals("n")) {
                        Message msg = new Message();
                        msg.what = 99;
                        Bundle bundle = new Bundle();
                        bundle.putString("info", json.optString("info"));
                        msg.setData(bundle);
                        hand.sendMessage(msg);
                    }else{
                        Intent intent = new Intent(FindPwd2.this,FindPwd3.class);
        				startActivity(intent);
                    }
                } catch (Exception e) {
                    // An unreadable body or invalid JSON is reported the same way as a network
                    // failure.
                    networkError();
                }
            }


        };
        mOkHttpClient.newCall(request).enqueue(responseCallback);
    }
}
