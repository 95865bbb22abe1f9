/*
 * Screen for creating a member level: it collects a level name, money, points and discount, posts
 * them as a signed form, and on success closes itself and the SelectUserLevel screen. initView
 * loads the stored shop, trader and user ids and wires the save button, which calls doRequest only
 * when a name is entered. doRequest fills defaults for blank fields, signs the values, sends the
 * request asynchronously and reports the server's info text through the inherited handler hand.
 * SelectUserLevel.instance must still be set when a successful reply arrives.
 */
package com.dalritec.hookwinmerchant.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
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
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;

import org.json.JSONObject;

public class CreateUserLevel extends BaseActivity {

    EditText level_money, level_points,level_name,level_discount;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_user_level);
        initView();
    }

    private void initView(){
        // shop_id, trader_id, user_id, title and extra are not declared here, so they come from
        // BaseActivity; the ids read here are reused by doRequest in both the signature and the
        // form body.
        shop_id = PreferencesUtils.getString(this,"user_shop_ids");
        trader_id = PreferencesUtils.getString(this,"trader_id");
        user_id = PreferencesUtils.getString(this,"user_id");

        title = (TextView) findViewById(R.id.top_title);
        title.setText(getResources().getString(R.string.xingzhyjb));

        extra = (TextView) findViewById(R.id.top_extra);
        // Made visible so the top bar's extra slot can act as the save button.
        extra.setVisibility(View.VISIBLE);
        extra.setText(getResources().getString(R.string.baoc));//保存;

        level_money = (EditText) findViewById(R.id.createuserlevel_money);
        level_points = (EditText) findViewById(R.id.createuserlevel_jifen);
        level_name = (EditText) findViewById(R.id.createuserlevel_name);
        level_discount = (EditText) findViewById(R.id.createuserlevel_zhekou);

        extra.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the name is required; blank money, points and discount get defaults in
                // doRequest.
                if(TextUtils.isEmpty(level_name.getText().toString())){
                    ToastUtils.show(CreateUserLevel.this, getResources().getString(R.string.qingsrjbmc));//请输入级别名称
                }else {
                    doRequest();
                }
            }
        });
    }


    private void doRequest(){

        String mlevel_money = level_money.getText().toString();
        String mlevel_points = level_points.getText().toString();
        String mlevel_discount = level_discount.getText().toString();

        // Blank money is sent as "0", points as "1" and discount as "10"; the defaulted values go
        // into both the signature and the form, so the two stay consistent.
        if(mlevel_money.equals("")||TextUtils.isEmpty(mlevel_money)){
            mlevel_money = "0";
        }

        if(mlevel_points.equals("")||TextUtils.isEmpty(mlevel_points)){
            mlevel_points = "1";
        }

        if(mlevel_discount.equals("")||TextUtils.isEmpty(mlevel_discount)){
            mlevel_discount = "10";
        }

        Log.d("merchant",mlevel_points +":"+level_name.getText().toString()+":"+mlevel_discount+":"+mlevel_money);

        // Keys are concatenated in alphabetical order with exactly the values placed in the form
        // below, so any form field added or renamed needs a matching entry here in key order.
        String signStr = SignPut.put("appid", "android") +
                SignPut.put("level_discount", mlevel_discount) + SignPut.put("level_money", mlevel_money) +
                SignPut.put("level_name", level_name.getText().toString()) + SignPut.put("level_points", mlevel_points) +
                SignPut.put("shop_id", shop_id) + SignPut.put("trader_id", trader_id) +
                SignPut.put("user_id", user_id);
        String sign = Sign.sign(signStr);

        RequestBody requestBody = new FormEncodingBuilder()
                .add("level_money", mlevel_money)
                .add("level_points", mlevel_points)
                .add("level_name",level_name.getText().toString())
                .add("level_discount", mlevel_discount)
                .add("appid", "android")
                .add("user_id", user_id)
                .add("sign", sign)
                .add("shop_id", shop_id)
                .add("trader_id",trader_id)
                .build();

        Request request = new Request.Builder()
                .url("https://shop.example/app_interface/add_member_level?language=" + PreferencesUtils.getString(this, "language"))
                .post(requestBody)
                .build();
        // enqueue runs the callbacks on an OkHttp worker thread, so feedback goes through the hand
        // handler instead of touching views directly.
        mOkHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
            }
            @Override
            public void onResponse(Response response) {
                try {
                    String htmlStr = response.body().string();
                    final JSONObject json = new JSONObject(htmlStr);
                    // Both outcomes post message 99 carrying the server's info text; only a status
                    // other than "n" also returns the new level.
                    if (json.optString("status").equals("n")) {
                        Message msg = new Message();
                        msg.what = 99;
                        Bundle b = new Bundle();// 存放数据
                        b.putString("info", json.optString("info"));
                        msg.setData(b);
                        hand.sendMessage(msg);
                    } else {
                        Message msg = new Message();
                        msg.what = 99;
                        Bundle b = new Bundle();// 存放数据
                        b.putString("info", json.optString("info"));
                        msg.setData(b);
                        hand.sendMessage(msg);
                        // Result code 1 carries extras "level" (the server's level_id) and "name";
                        // SelectUserLevel is then finished together with this screen.
                        SelectUserLevel.instance.setResult(1, new Intent().putExtra("level", json.optString("level_id")).putExtra("name", level_name.getText().toString()));
                        SelectUserLevel.instance.finish();
                        finish();
                    }
                } catch (Exception e) {
                }

            }
        });

    }

}
