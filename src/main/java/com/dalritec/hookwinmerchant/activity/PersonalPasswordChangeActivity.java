/*
 * Changes the signed-in user's password. The user fills three fields: old password, new password
 * and the new password repeated. Tapping the confirm label first runs judgment, which trims the
 * three values, checks them and stores them in fields. postChangeData then signs those fields with
 * the stored ids and posts them to the server. The server's info text is always toasted through
 * the handler, and the screen closes only when the status is "y".
 */
package com.dalritec.hookwinmerchant.activity;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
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
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;

import org.json.JSONObject;

public class PersonalPasswordChangeActivity extends BaseActivity {
    EditText et_old, et_new, et_new2;//原密码，新密码，确认新密码
    String trader_id = "", shop_id = "", user_id = "", info = "";
    /**
     * Written by judgment and read by postChangeData, so judgment must succeed before each post.
     */
    String passwordold = "", passwordnew = "", passwordnew2 = "";
    public ProgressDialog pd = null;

    /**
     * Message code 1 dismisses the dialog and toasts info; code 2 only dismisses the dialog.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    pd.cancel();
                    Toast.makeText(PersonalPasswordChangeActivity.this, info, Toast.LENGTH_SHORT).show();
                    break;
                case 2:
                    pd.cancel();
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.personal_password_change_activity);
        initData();
        initView();
        initLoad();
    }

    private void initData() {
        pd = new ProgressDialog(this);
        pd.setMessage(getResources().getString(R.string.zhengzjz));
    }

    private void initView() {
        TextView tv_title = (TextView) findViewById(R.id.top_title);
        tv_title.setText(getResources().getString(R.string.mimxg));
        Button btn_backto = (Button) findViewById(R.id.top_backto);
        btn_backto.setText(getResources().getString(R.string.qux));
        TextView tv_ok = (TextView) findViewById(R.id.top_extra);
        tv_ok.setVisibility(View.VISIBLE);
        tv_ok.setText(getResources().getString(R.string.qued));

        et_old = (EditText) findViewById(R.id.et_ppasswordca_1);
        et_new = (EditText) findViewById(R.id.et_ppasswordca_2);
        et_new2 = (EditText) findViewById(R.id.et_ppasswordca_3);

        tv_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nothing is sent unless every local check passes.
                if (judgment()) {
                    postChangeData();
                }
            }
        });
    }

    private void initLoad() {

    }

    //判断
    private boolean judgment() {
        // Checks run in order and stop at the first failure, which focuses that field and shows
        // one toast. Because of the trim, a field holding only spaces counts as empty. Example:
        // old "abc", new "x1", repeat "x2" passes the empty checks but fails the match, so focus
        // goes to the repeat field.
        boolean isVer = false;
        passwordold = et_old.getText().toString().trim();
        passwordnew = et_new.getText().toString().trim();
        passwordnew2 = et_new2.getText().toString().trim();
        if (TextUtils.isEmpty(passwordold)) {
            et_old.requestFocus();
            Toast.makeText(this, getResources().getString(R.string.jiummbnwk), Toast.LENGTH_SHORT).show();
        } else if (TextUtils.isEmpty(passwordnew)) {
            et_new.requestFocus();
            Toast.makeText(this, getResources().getString(R.string.xingmmbnwk), Toast.LENGTH_SHORT).show();
        } else if (TextUtils.isEmpty(passwordnew2)) {
            et_new2.requestFocus();
            Toast.makeText(this, getResources().getString(R.string.querxmm), Toast.LENGTH_SHORT).show();
        } else if (!passwordnew.equals(passwordnew2)) {
            et_new2.requestFocus();
            Toast.makeText(this, getResources().getString(R.string.chongfxmm), Toast.LENGTH_SHORT).show();
        } else {
            isVer = true;
        }
        return isVer;
    }

    //post更改数据
    private void postChangeData() {
        // The dialog is shown before the ids are reread from preferences, and stays up until the
        // handler cancels it.
        pd.show();
        trader_id = PreferencesUtils.getString(this, "trader_id");
        shop_id = PreferencesUtils.getString(this, "user_shop_ids");
        user_id = PreferencesUtils.getString(this, "user_id");

        // The signed string uses alphabetical keys (appid, new_password, old_password, shop_id,
        // trader_id, user_id) and excludes sign; the form adds sign alongside the same values.
        String paraStr = SignPut.put("appid", "android")
                + SignPut.put("new_password", passwordnew)
                + SignPut.put("old_password", passwordold)
                + SignPut.put("shop_id", shop_id)
                + SignPut.put("trader_id", trader_id)
                + SignPut.put("user_id", user_id);

        final String sign = Sign.sign(paraStr);

        RequestBody requestBody = new FormEncodingBuilder()
                .add("appid", "android")
                .add("new_password", passwordnew)
                .add("old_password", passwordold)
                .add("sign", sign)
                .add("trader_id", trader_id)
                .add("shop_id", shop_id)
                .add("user_id", user_id)
                .build();

        Request request = new Request.Builder()
                .url("https://shop.example/app_interface/update_my_password?language=" + PreferencesUtils.getString(this, "language"))
                .post(requestBody)
                .build();
        // Callbacks run on an OkHttp thread, so results reach the UI only through handler
        // messages.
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
                    // The server's info is toasted whatever the status; only "y" also sends
                    // message 2 and closes the screen.
                    info = "" + json.optString("info");
                    handler.sendEmptyMessage(1);
                    if (json.optString("status").equals("y")) {
                        handler.sendEmptyMessage(2);
                        finish();
                    }
                } catch (Exception e) {
                    // Read or JSON parse failures show the same text as a network failure.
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
