/*
 * Loads the signed-in user's profile from the server and lets the user edit the display name, open
 * the phone-number editor or open the password screen. onCreate builds the progress dialog, wires
 * the views, then posts a signed form request. Its OkHttp callback runs off the main thread, so it
 * only fills fields and posts a message code; the handler then updates views and dismisses the
 * dialog on the main thread. Phone numbers are kept as one comma-separated string in mphone. That
 * string goes to and from the phone editor under code 13 and is sent back to the server when the
 * name is saved.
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
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;

import org.json.JSONObject;

public class PersonalDataActivity extends BaseActivity {
    TextView tv_phone, tv_username;
    EditText et_name;
    LinearLayout ll_phone, ll_password;
    /**
     * Shared between the network callbacks on a worker thread and the handler on the main thread;
     * info holds the text that message 1 shows as a toast.
     */
    String mname = "", musername = "", mphone = "", trader_id = "", shop_id = "", user_id = "", info = "";
    public ProgressDialog pd = null;
    Intent intent;

    /**
     * Message codes: 1 dismisses the dialog and toasts info, 2 copies the loaded fields into the
     * views, 3 only dismisses the dialog.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    pd.cancel();
                    Toast.makeText(PersonalDataActivity.this, info, Toast.LENGTH_SHORT).show();
                    break;
                case 2:
                    initLoad();
                    pd.cancel();
                    break;
                case 3:
                    pd.cancel();
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.personal_data_activity);
        // initData must run before postData, because postData calls pd.show() on the dialog that
        // initData creates.
        initData();
        initView();
        postData();
    }

    private void initData() {
        pd = new ProgressDialog(this);
        pd.setMessage(getResources().getString(R.string.zhengzjz));
    }

    private void initView() {
        TextView tv_title = (TextView) findViewById(R.id.top_title);
        tv_title.setText(getResources().getString(R.string.gerzl));
        TextView tv_ok = (TextView) findViewById(R.id.top_extra);
        tv_ok.setVisibility(View.VISIBLE);
        tv_ok.setText(getResources().getString(R.string.baoc));

        tv_phone = (TextView) findViewById(R.id.tv_pda_phone);
        tv_username = (TextView) findViewById(R.id.tv_pda_username);
        et_name = (EditText) findViewById(R.id.et_pda_name);
        ll_phone = (LinearLayout) findViewById(R.id.ll_pda_phone);
        ll_password = (LinearLayout) findViewById(R.id.ll_pda_password);

        ll_phone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                intent = new Intent();
                intent.setClass(PersonalDataActivity.this, PersonalPhoneChangeActivity.class);
                intent.putExtra("mphone", mphone);
                // Request code 13 is matched in onActivityResult, which also requires result code
                // 13 before it reads the returned list.
                startActivityForResult(intent, 13);
            }
        });
        ll_password.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                intent = new Intent();
                intent.setClass(PersonalDataActivity.this, PersonalPasswordChangeActivity.class);
                startActivity(intent);
            }
        });
        tv_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                postChangeData();
            }
        });
    }

    /**
     * Runs on the main thread after postData's callback has filled the fields; only the first
     * phone of the list is shown, e.g. "111,222" displays "111".
     */
    private void initLoad() {
        tv_username.setText(musername);
        et_name.setText(mname);
        tv_phone.setText(conversion(mphone.split(",")));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 13:
                // Only the editor's confirm path returns code 13 with data; any other result
                // leaves mphone and the shown number unchanged.
                if (resultCode == 13) {
                    mphone = data.getStringExtra("mphone");
                    tv_phone.setText(conversion(mphone.split(",")));
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Returns the first element, or "" when the array is empty; ",,".split(",") gives an empty
     * array, so that list shows "".
     */
    private String conversion(String[] s) {
        String str = "";
        if (s.length > 0) {
            str = s[0];
        }
        return str;
    }

    /**
     * The ids are reread from preferences on every call, and the dialog stays up until the handler
     * receives message 1 or 2.
     */
    private void postData() {
        pd.show();
        trader_id = PreferencesUtils.getString(this, "trader_id");
        shop_id = PreferencesUtils.getString(this, "user_shop_ids");
        user_id = PreferencesUtils.getString(this, "user_id");

        // The signed string lists the parameters in alphabetical key order and leaves out sign
        // itself; the form then sends the same values plus sign.
        String paraStr = SignPut.put("appid", "android")
                + SignPut.put("shop_id", shop_id)
                + SignPut.put("trader_id", trader_id)
                + SignPut.put("user_id", user_id);

        final String sign = Sign.sign(paraStr);

        RequestBody requestBody = new FormEncodingBuilder()
                .add("appid", "android")
                .add("sign", sign)
                .add("trader_id", trader_id)
                .add("shop_id", shop_id)
                .add("user_id", user_id)
                .build();

        Request request = new Request.Builder()
                .url("https://shop.example/app_interface/get_my_data?language=" + PreferencesUtils.getString(this, "language"))
                .post(requestBody)
                .build();
        // enqueue runs these callbacks on an OkHttp thread, which is why views are never touched
        // here.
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
                    Log.d("lxm", "htmlStr=" + htmlStr);
                    JSONObject json = new JSONObject(htmlStr);
                    // Only status "n" counts as failure, with the server's info shown; any other
                    // value, including a missing status, is parsed as data.
                    if (json.optString("status").equals("n")) {
                        info = "" + json.optString("info");
                        handler.sendEmptyMessage(1);
                    } else {
                        // data is read as a string and parsed again; if it is absent, optString
                        // gives "" and new JSONObject("") throws, which lands in the catch.
                        JSONObject json1 = new JSONObject(json.optString("data"));
                        mname = "" + json1.optString("user_cname");
                        musername = "" + json1.optString("user_name");
                        mphone = "" + json1.optString("mobiles");
                        handler.sendEmptyMessage(2);
                    }
                } catch (Exception e) {
                    // A body read error or malformed JSON shows the same text as a network
                    // failure.
                    info = getString(R.string.wangluoyc);
                    handler.sendEmptyMessage(1);
                }
            }
        });
    }

    //post更改数据
    private void postChangeData() {
        // Sends the trimmed name from the edit box together with the current mphone list, so a
        // list returned by the phone editor is saved here too.
        pd.show();
        trader_id = PreferencesUtils.getString(this, "trader_id");
        shop_id = PreferencesUtils.getString(this, "user_shop_ids");
        user_id = PreferencesUtils.getString(this, "user_id");
        mname = et_name.getText().toString().trim();

        // Keys are again in alphabetical order (appid, mobile, name, shop_id, trader_id, user_id)
        // for the signature.
        String paraStr = SignPut.put("appid", "android")
                + SignPut.put("mobile", mphone)
                + SignPut.put("name", mname)
                + SignPut.put("shop_id", shop_id)
                + SignPut.put("trader_id", trader_id)
                + SignPut.put("user_id", user_id);

        final String sign = Sign.sign(paraStr);

        RequestBody requestBody = new FormEncodingBuilder()
                .add("appid", "android")
                .add("name", mname)
                .add("mobile", mphone)
                .add("sign", sign)
                .add("trader_id", trader_id)
                .add("shop_id", shop_id)
                .add("user_id", user_id)
                .build();

        Request request = new Request.Builder()
                .url("https://shop.example/app_interface/update_my_data?language=" + PreferencesUtils.getString(this, "language"))
                .post(requestBody)
                .build();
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
                    Log.d("lxm", "htmlStr=" + htmlStr);
                    JSONObject json = new JSONObject(htmlStr);
                    // info is set before the status check, so the server's message is toasted for
                    // both success and failure.
                    info = "" + json.optString("info");
                    handler.sendEmptyMessage(1);
                    // On "y" the screen closes; otherwise it stays open with the edited name so
                    // the user can try again.
                    if (json.optString("status").equals("y")) {
                        handler.sendEmptyMessage(3);
                        finish();
                    }
                } catch (Exception e) {
                    info = getString(R.string.wangluoyc);
                    handler.sendEmptyMessage(1);
                }
            }
        });
    }

    /**
     * Starts a thread that sleeps 2000 ms and then posts message 13 to the handler.
     */
    private void doNextSleepQuestion() {
        new Thread() {
            @Override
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
            }
        }.start();
    }
}
