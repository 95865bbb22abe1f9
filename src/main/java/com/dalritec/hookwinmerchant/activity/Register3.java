/*
 * Final registration step: one button logs in at user_login with the number and password passed
 * from Register2, and closes the earlier screens through their static instance fields. On success,
 * the user record from the reply is stored with MemberUtil.saveMember. InitShop is opened when no
 * shop_id came back, and this screen finishes. A status of n is passed to the inherited hand with
 * code 99, and the screen stays open.
 */
package com.dalritec.hookwinmerchant.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.Button;

import com.dalritec.hookwinmerchant.BaseActivity;
import com.dalritec.hookwinmerchant.R;
import com.dalritec.hookwinmerchant.util.MemberUtil;
import com.dalritec.hookwinmerchant.util.PreferencesUtils;
import com.dalritec.hookwinmerchant.util.Sign;
import com.dalritec.hookwinmerchant.util.SignPut;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;

import org.json.JSONObject;

public class Register3 extends BaseActivity {
    Button next;
    String mobile,password;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register3);
        initView();
    }

    private void initView() {
        Intent intent = getIntent();
        mobile = intent.getStringExtra("mobile");
        password = intent.getStringExtra("password");
        next = (Button) findViewById(R.id.register3_next_button);
        next.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.register3_next_button:
                doLogin(mobile,password);
                // These finish calls run as soon as the login request is queued, before any reply,
                // so the earlier screens close even if the login later fails.
                if (Register1.instance != null) Register1.instance.finish();
                if (Register2.instance != null) Register2.instance.finish();
                if (LoginActivity.instance != null) LoginActivity.instance.finish();
        }
    }

    private void doLogin(String phone,String pwd) {
        String s = SignPut.put("appid", "android");
        // The signature pairs are appended in alphabetical key order: appid, password, username.
        s += SignPut.put("password", pwd);
        s += SignPut.put("username", phone);
        String sign = Sign.sign(s);
        RequestBody formBody = new FormEncodingBuilder()
                .add("password", pwd)
                .add("username", phone)
                .add("appid", "android")
                .add("sign", sign)
                .build();
        Request request = new Request.Builder().url("https://shop.merchant.example/app_interface/user_login?language=" + PreferencesUtils.getString(this, "language")).post(formBody).build();
        mOkHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                networkError();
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
                    } else {
                        // The user field is read as a string and parsed again, which works whether
                        // the server sends a nested object or a JSON-encoded string.
                        JSONObject rootJson = new JSONObject(json.optString("user"));
                        String user_name = rootJson.optString("user_name");
                        String user_id = rootJson.optString("user_id");
                        String trader_id = rootJson.optString("trader_id");
                        String user_cname = rootJson.optString("user_cname");
                        String user_type = rootJson.optString("user_type");
                        // The reply's shop_id is stored as the shop ids, and an empty value sends
                        // the user to InitShop before this screen finishes.
                        String user_shop_ids = rootJson.optString("shop_id");
                        String header_img = rootJson.optString("header_img");
                        String sms_number = rootJson.optString("sms_number");
                        String member_number = rootJson.optString("member_number");
                        MemberUtil.saveMember(Register3.this, user_id, trader_id, user_name, user_cname, header_img,user_shop_ids, sms_number, member_number, user_type);
                        if (user_shop_ids.equals("")) {
                            Intent intent = new Intent(Register3.this, InitShop.class);
                            startActivity(intent);
                        }
                        finish();
                    }


                } catch (Exception e) {
                    // Any parse error, including a missing user field whose empty string fails to
                    // parse, is reported through networkError.
                    networkError();
                }
            }
        });


    }
}
