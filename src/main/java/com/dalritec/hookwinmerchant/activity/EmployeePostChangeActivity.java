/*
 * Shows the roles returned by the get_role_list endpoint and lets the user pick one, returning its
 * name and id. initData creates the progress dialog and reads the current role id from "mpostid".
 * initView binds list_post to the adapter, and postData sends a signed form request through
 * mOkHttpClient. The OkHttp callback runs on a background thread, so it only builds a new list and
 * sets info. It then posts a message that handler processes on the main thread: message 2 appends
 * the rows and refreshes the adapter, and message 1 shows info as a toast. Tapping any role other
 * than the current one finishes with result code 15.
 */
package com.dalritec.hookwinmerchant.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dalritec.hookwinmerchant.BaseActivity;
import com.dalritec.hookwinmerchant.R;
import com.dalritec.hookwinmerchant.adapter.EmployeeDataAdapter;
import com.dalritec.hookwinmerchant.model.EmployeeData;
import com.dalritec.hookwinmerchant.util.PreferencesUtils;
import com.dalritec.hookwinmerchant.util.Sign;
import com.dalritec.hookwinmerchant.util.SignPut;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** 更改员工职位 */
public class EmployeePostChangeActivity extends BaseActivity {

    String mpostname = "";
    /**
     * Id of the employee's current role on entry, replaced by the chosen role's id when a row is
     * tapped.
     */
    String mpostid = "";
    Intent intent;
    ListView lv_list;
    List<EmployeeData> list_post;
    EmployeeData data;
    EmployeeDataAdapter dataAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.employee_post_change_activity);

        initData();
        initView();
        postData();

    }

    /** 初始化数据 */
    public void initData() {
        pd = new ProgressDialog(this);
        pd.setMessage(getResources().getString(R.string.zhengzjz));
        intent = getIntent();
        // The caller must supply this extra, since onResponse calls equals on it for every role.
        mpostid = intent.getStringExtra("mpostid");
        list_post = new ArrayList<>();
    }

    /** 初始化控件 */
    public void initView() {

        TextView tv_title = (TextView) findViewById(R.id.top_title);
        tv_title.setText(getResources().getString(R.string.yuangzw));
        Button btn_backto = (Button) findViewById(R.id.top_backto);
        btn_backto.setText(getResources().getString(R.string.qux));

        lv_list = (ListView) findViewById(R.id.lv_epostca_list);

        dataAdapter = new EmployeeDataAdapter(this, list_post);

        lv_list.setAdapter(dataAdapter);

        lv_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                // Tapping the row of the current role does nothing; while selectedPosition is
                // still -1, every row can be chosen.
                if (selectedPosition != position) {
                    mpostname = list_post.get(position).getName();
                    mpostid = list_post.get(position).getMid();
                    intent.putExtra("mpostname", mpostname);
                    intent.putExtra("mpostid", mpostid);
                    setResult(15, intent);
                    finish();
                }
            }
        });

    }

    /**
     * Stays -1 until onResponse finds the current role id in the response, and is then the index
     * of that role's row.
     */
    int selectedPosition = -1;
    String info = "";
    String trader_id = "";
    String shop_id = "";
    String user_id = "";
    public ProgressDialog pd = null;

    /** 获取数据 */
    public void postData() {
        pd.show();
        trader_id = PreferencesUtils.getString(this, "trader_id");
        user_id = PreferencesUtils.getString(this, "user_id");
        shop_id = PreferencesUtils.getString(this, "user_shop_ids");
        // The signature covers the same values sent in the form, with keys in alphabetical order.
        // Both must agree; offset is list_post.size() in each, which is 0 on the call from
        // onCreate.
        String sign = Sign.sign(SignPut.put("appid", "android")
                + SignPut.put("limit", "50")
                + SignPut.put("offset", "" + list_post.size())
                + SignPut.put("shop_id", shop_id)
                + SignPut.put("trader_id", trader_id)
                + SignPut.put("user_id", user_id));

        FormEncodingBuilder builder = new FormEncodingBuilder();
        builder.add("appid", "android");
        builder.add("sign", sign);
        builder.add("shop_id", shop_id);
        builder.add("trader_id", trader_id);
        builder.add("user_id", user_id);
        builder.add("limit", "50");
        builder.add("offset", "" + list_post.size());
        // The stored language preference is passed as a query parameter; the body carries the
        // signed form.
        Request request = new Request.Builder()
                .url("https://shop.merchant.example/app_interface/get_role_list?language="
                        + PreferencesUtils.getString(this, "language"))
                .post(builder.build())
                .build();
        mOkHttpClient.newCall(request).enqueue(new com.squareup.okhttp.Callback() {

            @Override
            public void onFailure(Request request, IOException e) {
                // info is set before the message is sent, so the handler finds the text when it
                // shows the toast.
                info = getResources().getString(R.string.wangluoyc);
                handler.sendEmptyMessage(1);
            }

            @Override
            public void onResponse(Response response) {
                try {
                    String htmlStr = response.body().string();
                    Log.d("app_debug", "htmlStr=" + htmlStr);
                    JSONObject json = new JSONObject(htmlStr);
                    // Status "n" marks a refused request; the server's info text is shown with a
                    // second message joined by a comma.
                    if (json.optString("status").equals("n")) {// 失败
                        info = json.optString("info")
                                + ","
                                + getResources().getString(
                                R.string.qingdaopcd);
                        handler.sendEmptyMessage(1);
                    } else {
                        JSONArray rootJson = new JSONArray(json
                                .optString("role"));
                        List<EmployeeData> list = new ArrayList<>();
                        for (int i = 0; i < rootJson.length(); i++) {
                            // Row positions equal response indexes because list_post starts empty
                            // and rows are appended in order, so selectedPosition lines up with
                            // click positions.
                            if (mpostid.equals(rootJson.optJSONObject(i).optString("role_id"))) {
                                selectedPosition = i;
                            }
                            data = new EmployeeData();
                            data.setMid(rootJson.optJSONObject(i).optString("role_id"));
                            // The flag marks the current role so the adapter can show it as
                            // selected.
                            data.setMchange(mpostid.equals(rootJson.optJSONObject(i).optString("role_id")));
                            data.setName(rootJson.optJSONObject(i).optString("role_name"));
                            list.add(data);
                        }
                        // The list travels in the message instead of being added here, so the
                        // adapter's backing list only changes on the main thread.
                        handler.obtainMessage(2, list).sendToTarget();
                    }
                } catch (Exception e) {
                    // Any failure while reading or parsing the body, such as invalid JSON or a
                    // missing "role" array, is reported as a network error.
                    info = getResources().getString(R.string.wangluoyc);
                    handler.sendEmptyMessage(1);
                }
            }
        });
    }

    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:// 提示info信息，消除对话框
                    pd.cancel();
                    Toast.makeText(EmployeePostChangeActivity.this, info,
                            Toast.LENGTH_SHORT).show();
                    break;
                case 2:
                    // addAll appends to the existing rows; postData runs once from onCreate, so
                    // the list holds a single page of at most 50 roles.
                    list_post.addAll((List<EmployeeData>) msg.obj);
                    dataAdapter.notifyDataSetChanged();
                    pd.cancel();
                    break;
            }
        }
    };
}
