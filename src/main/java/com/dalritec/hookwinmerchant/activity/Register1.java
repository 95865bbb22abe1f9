/*
 * Collects a phone number, an SMS code and the password twice, requests the code from get_reg_sms,
 * and forwards the entered values to Register2. A tap on tv_yzm validates the number, posts the
 * request and starts a background thread that counts secondsLeft down. That thread and the OkHttp
 * callback never touch views themselves: they post what codes to handler, which runs on the main
 * thread. Next is refused until a code request has come back with a status other than n, since
 * only that makes sms non-null.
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
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;

import org.json.JSONObject;

public class Register1 extends BaseActivity {

    EditText name, pwd1, pwd2, et_yzm;
    TextView tv_yzm;
    Button next;
    /**
     * Set in onCreate so Register3 can finish this screen once registration is done; it holds the
     * most recently created instance.
     */
    static Register1 instance;
    /**
     * Countdown in seconds, decremented by the worker thread, read by handler and reset to 90 by
     * message -8.
     */
    int secondsLeft = 90;
    String info = "";
    /**
     * Code 1 toasts info, -9 shows R.string.chongxfs with the seconds in parentheses, and -8
     * restores R.string.huoqyzm, re-enables the tap and resets the count. Every other code,
     * including the 2 sent after a successful request, reaches default and does nothing.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    Toast.makeText(Register1.this, info, Toast.LENGTH_SHORT).show();
                    break;
                case -9:
                    tv_yzm.setText(getResources().getString(R.string.chongxfs)+ "(" + secondsLeft + ")");
                    break;
                case -8:
                    tv_yzm.setText(getResources().getString(R.string.huoqyzm));
                    tv_yzm.setClickable(true);
                    secondsLeft = 90;
                    break;

                default:
                    break;


            }
        }
    };

    /**
     * Filled by fieldAuthentication and sent by postData, so validation must run before postData.
     */
    String phone = "";
    /**
     * Stays null until a code request returns a non-n status, then holds an empty string; only
     * whether it is null is used, as the gate on Next.
     */
    String sms;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register1);
        initView();
        instance = this;
    }

    private void initView() {
        name = (EditText) findViewById(R.id.register1_user);
        pwd1 = (EditText) findViewById(R.id.register1_pwd);
        pwd2 = (EditText) findViewById(R.id.register1_confirm_pwd);
        et_yzm = (EditText) findViewById(R.id.et_register1_yzm);

        tv_yzm = (TextView) findViewById(R.id.tv_register1_yzm);
        next = (Button) findViewById(R.id.register1_next_button);
        next.setOnClickListener(this);
        tv_yzm.setOnClickListener(this);

    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.register1_next_button:
                String userName = name.getText().toString().trim();
                String password1 = pwd1.getText().toString().trim();
                String password2 = pwd2.getText().toString().trim();
                String yanzm = et_yzm.getText().toString().trim();
                if (TextUtils.isEmpty(userName)) {
                    ToastUtils.show(this, getResources().getString(R.string.qingsrzh));
                    return;
                }
                if (TextUtils.isEmpty(yanzm)) {
                    ToastUtils.show(this, getResources().getString(R.string.duanxyzmbnwk));
                    return;
                }
                // This blocks Next until the server has accepted a code request in this activity,
                // whatever code was typed.
                if (sms == null) {
                    ToastUtils.show(this,getResources().getString(R.string.yunyshwfsdxyzm));
                    return;
                }
                // The format check comes after the empty and sent checks, so an empty number gets
                // R.string.qingsrzh, not R.string.qingsrzqdsjh.
                if (!userName.matches(telRegex)) {
                    ToastUtils.show(this, getResources().getString(R.string.qingsrzqdsjh));
                    return;
                }
                if (TextUtils.isEmpty(password1)) {
                    ToastUtils.show(this, getResources().getString(R.string.qingsrmm));
                    return;
                }
                if (TextUtils.isEmpty(password2)) {
                    ToastUtils.show(this, getResources().getString(R.string.qingzcsrmm));
                    return;
                }
                if (!(password1.equals(password2))) {
                    ToastUtils.show(this, getResources().getString(R.string.qinglcsrdmmbxyz));
                    return;
                }
                // Register1 is not finished here, so when Register2 finishes after a rejected
                // registration, this form is shown again with its fields intact.
                Intent intent = new Intent(this, Register2.class);
                intent.putExtra("sms", yanzm); // user_reg checks it on the server
                intent.putExtra("mobile", userName);
                intent.putExtra("password", password2);
                startActivity(intent);
                break;
            case R.id.tv_register1_yzm:
                // The countdown starts without waiting for the reply, so a failed request still
                // locks the tap until the count ends.
                if (fieldAuthentication()) {
                    postData();
                    tv_yzm.setClickable(false);

                    tv_yzm.setText(getResources().getString(R.string.chongxfs)+ "(" + secondsLeft + ")");
                    // count down once per second until the code can be requested again
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // Starting from 90, the label shows 90, 89 and so on down to 1, one
                            // value per second. After the 90th sleep the value is 0, the loop
                            // exits, and -8 restores the tap about 90 seconds after the press.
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
                            handler.sendEmptyMessage(-8);
                        }
                    }).start();
                }

        }
    }

    /**
     * Stores the trimmed number in phone and returns true only if it is non-empty and matches
     * telRegex. An empty number moves focus to et_yzm, and both failures show
     * R.string.qingsrzqdsjh.
     */
    private boolean fieldAuthentication() {
        boolean verified = false;
        phone = name.getText().toString().trim();
        if (TextUtils.isEmpty(phone)) {
            et_yzm.requestFocus();
            ToastUtils.show(this, getResources().getString(R.string.qingsrzqdsjh));
        } else if (!phone.matches(telRegex)) {
            ToastUtils.show(this, getResources().getString(R.string.qingsrzqdsjh));
        } else {
            verified = true;
        }
        return verified;
    }

    /**
     * The signature covers appid then mobile, joined by SignPut.put and passed to Sign.sign. The
     * language preference goes in the query string.
     */
    public void postData() {
        String s = SignPut.put("appid", "android");
        s += SignPut.put("mobile", phone);
        String sign = Sign.sign(s);
        RequestBody formBody = new FormEncodingBuilder()
                .add("appid", "android")
                .add("sign", sign)
                .add("mobile", phone)
                .build();
        Request request = new Request.Builder().url("https://shop.merchant.example/app_interface/get_reg_sms?language=" + PreferencesUtils.getString(this, "language")).post(formBody).build();
        mOkHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                info = getString(R.string.wangluoyc);
                handler.sendEmptyMessage(1);
            }

            @Override
            public void onResponse(Response response) {
                try {
                    String htmlStr = response.body().string();
                    JSONObject json = new JSONObject(htmlStr);
                    info = (json.optString("info") + "");
                    // Any status other than "n" counts as sent, including a missing status, for
                    // which optString gives "". The server's info is stored either way but shown
                    // only on failure.
                    if(json.optString("status").equals("n")) {
                        handler.sendEmptyMessage(1);
                    }else{
                        sms = ""; // sent; the reply does not carry the code
                        handler.sendEmptyMessage(2);
                    }



                } catch (Exception e) {
                    // A reply body that is not JSON ends up here and shows the same text as a
                    // network failure.
                    info = getString(R.string.wangluoyc);
                    handler.sendEmptyMessage(1);
                }
            }
        });
    }
}
