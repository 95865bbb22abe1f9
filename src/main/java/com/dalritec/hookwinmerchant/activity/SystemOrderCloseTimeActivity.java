/*
 * Edits the order auto-close time and posts it to a remote order-settings endpoint. initData reads
 * the current value from the launching intent and initView shows it. The confirm button trims the
 * input and, if it is not empty, calls postChangeData. The OkHttp callback stores the server's
 * text in info and signals the handler: code 1 cancels the dialog and shows info in a toast, while
 * code 2 only cancels the dialog. On success the new value is returned to the caller with result
 * code 13 and the screen closes.
 */
package com.dalritec.hookwinmerchant.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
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
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;

import org.json.JSONObject;

/**
 * 系统自动关闭订单时间
 */
public class SystemOrderCloseTimeActivity extends BaseActivity {
    EditText et_time;

    Intent intent;
    String orderDeadline = "0";

    String trader_id = "";
    String user_id = "";

    /**
     * Written on the OkHttp thread just before a message is sent, then read by handler case 1 to
     * show the toast.
     */
    String info = "";
    public ProgressDialog pd = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.system_order_close_time_activity);
        initData();
        initView();
    }

    public void initData() {
        pd = new ProgressDialog(this);
        pd.setMessage(getResources().getString(R.string.zhengzjz));
        intent = getIntent();
        // getStringExtra returns null when the caller passes no orderDeadline extra, replacing the
        // default of 0.
        orderDeadline = intent.getStringExtra("orderDeadline");

    }


    public void initView() {
        TextView tv_title = (TextView) findViewById(R.id.top_title);
        tv_title.setText(getResources().getString(R.string.dingdzdgb));
        Button btn_backto = (Button) findViewById(R.id.top_backto);
        btn_backto.setText(getResources().getString(R.string.qux));
        TextView tv_ok = (TextView) findViewById(R.id.top_extra);
        tv_ok.setVisibility(View.VISIBLE);
        tv_ok.setText(getResources().getString(R.string.qued));
        et_time = (EditText) findViewById(R.id.et_socta_time);
        et_time.setText(orderDeadline);
        tv_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                orderDeadline = et_time.getText().toString().trim();
                // Input made only of spaces trims to an empty string and is rejected with a toast,
                // without sending a request.
                if (orderDeadline.equals("")) {
                    Toast.makeText(SystemOrderCloseTimeActivity.this, getResources().getString(R.string.shijbnwk), Toast.LENGTH_SHORT).show();

                } else {
                    postChangeData();
                }
            }
        });
    }

    public void postChangeData() {
        pd.show();
        user_id = PreferencesUtils.getString(SystemOrderCloseTimeActivity.this, "user_id");
        trader_id = PreferencesUtils.getString(SystemOrderCloseTimeActivity.this, "trader_id");

        // The signature covers the form values in alphabetical key order (appid, param_name,
        // param_value, trader_id, user_id); param_name is fixed to orderDeadline, so only the
        // value varies.
        String sign = Sign.sign(SignPut.put("appid", "android")
                + SignPut.put("param_name", "orderDeadline")
                + SignPut.put("param_value", orderDeadline)
                + SignPut.put("trader_id", trader_id)
                + SignPut.put("user_id", user_id));
        FormEncodingBuilder builder = new FormEncodingBuilder();
        builder.add("appid", "android");
        builder.add("sign", sign);
        builder.add("param_name", "orderDeadline");
        builder.add("param_value", orderDeadline);
        builder.add("trader_id", trader_id);
        builder.add("user_id", user_id);


        Request request = new Request.Builder()
                .url("https://shop.example/app_interface/update_order_set?language="+PreferencesUtils.getString(this,"language"))
                .post(builder.build())
                .build();
        mOkHttpClient.newCall(request).enqueue(new com.squareup.okhttp.Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                // A transport failure shows the localized network error text through the same
                // handler path as a server refusal.
                info = getResources().getString(R.string.wangluoyc);
                handler.sendEmptyMessage(1);
            }

            @Override
            public void onResponse(Response response) {
                try {
                    String htmlStr = response.body().string();
                    Log.d("lxm", "htmlStr=" + htmlStr);
                    JSONObject json = new JSONObject(htmlStr);
                    info = "" + json.optString("info");
                    if (json.optString("status").equals("n")) {
                        handler.sendEmptyMessage(1);
                    } else {
                        // On success the trimmed value goes back on the launching intent, so
                        // entering " 30 " returns "30" under orderDeadline with result code 13.
                        handler.sendEmptyMessage(2);
                        intent.putExtra("orderDeadline", orderDeadline);
                        setResult(13, intent);
                        finish();
                    }

                } catch (Exception e) {
                    info = getResources().getString(R.string.wangluoyc);
                    handler.sendEmptyMessage(1);
                }
            }
        });

    }

    /**
     * Created on the main thread at field initialization, so the dialog and the toast are handled
     * on the UI thread even though the callbacks above run on OkHttp's thread.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {

                case 1:
                    pd.cancel();
                    Toast.makeText(SystemOrderCloseTimeActivity.this, info, Toast.LENGTH_SHORT).show();
                    break;
                case 2:
                    pd.cancel();
                    break;


            }
        }
    };

}
