/*
 * Lets the user choose any number of shops for an employee and returns the chosen shop ids as a
 * comma-separated string. The ids already assigned arrive in the "mshopids" extra and are split
 * into list_id. postData fetches the shop list, and each row is pre-checked when judge finds its
 * id in list_id. After that, the selection lives only in each row's flag: tapping a row toggles
 * it. The confirm button joins the ids of checked rows and finishes with result code 18, or shows
 * a toast when nothing is checked. Network results reach the main thread through handler, as in
 * the role screen.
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

/** 更改员工所属店面 */
public class EmployeeShopChangeActivity extends BaseActivity {

    Intent intent;
    String mshopids = "";
    ListView lv_list;
    EmployeeData data;
    EmployeeDataAdapter dataAdapter;
    List<EmployeeData> list_shop;
    /**
     * Ids assigned on entry; read only by judge while building rows, never updated by taps.
     */
    List<String> list_id;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.employee_shop_change_activity);

        initData();
        initView();
        postData();
    }

    /** 初始化数据 */
    public void initData() {
        pd = new ProgressDialog(this);
        pd.setMessage(getResources().getString(R.string.zhengzjz));
        list_shop = new ArrayList<>();
        list_id = new ArrayList<>();
        intent = getIntent();
        mshopids = intent.getStringExtra("mshopids");
        // An empty extra leaves list_id empty so no shop starts checked; skipping the split avoids
        // a list holding "".
        if (!mshopids.equals("")) {
            list_id = conversion(mshopids.split(","));
        }
    }

    /** 初始化控件 */
    public void initView() {

        TextView tv_title = (TextView) findViewById(R.id.top_title);
        tv_title.setText(getResources().getString(R.string.shuoydp));
        Button btn_backto = (Button) findViewById(R.id.top_backto);
        btn_backto.setText(getResources().getString(R.string.qux));
        TextView tv_ok = (TextView) findViewById(R.id.top_extra);
        tv_ok.setVisibility(View.VISIBLE);
        tv_ok.setText(getResources().getString(R.string.qued));
        lv_list = (ListView) findViewById(R.id.lv_eshopca_list);

        dataAdapter = new EmployeeDataAdapter(this, list_shop);

        lv_list.setAdapter(dataAdapter);

        lv_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                // Toggles the row's own flag in place and redraws the list; list_id is not
                // touched.
                list_shop.get(position).setMchange(
                        !list_shop.get(position).isMchange());
                dataAdapter.notifyDataSetChanged();
            }
        });

        tv_ok.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // 拼接已选店面的id
                int count = 0;
                // The string is rebuilt from scratch on every confirm, with count deciding whether
                // a comma goes first. If checked rows have ids "7" and "9", the result is "7,9".
                mshopids = "";
                for (int i = 0; i < list_shop.size(); i++) {
                    if (list_shop.get(i).isMchange()) {
                        if (count == 0) {
                            mshopids = mshopids + list_shop.get(i).getMid();
                        } else {
                            mshopids = mshopids + "," + list_shop.get(i).getMid();
                        }
                        count++;

                    }
                }
                // With no row checked, a toast asks for a shop and the activity stays open.
                if (mshopids.equals("")) {
                    Toast.makeText(
                            EmployeeShopChangeActivity.this,
                            getResources().getString(R.string.qingxzdp),
                            Toast.LENGTH_SHORT).show();
                } else {

                Log.d("app_debug", "mshopids2=" + mshopids);

                // Result code 18 tells the caller which screen answered; the ids go back on the
                // launching intent.
                intent.putExtra("mshopids", mshopids);
                setResult(18, intent);
                finish();}
            }
        });

    }

    /** 转换 */
    private List<String> conversion(String[] ss) {
        List<String> list = new ArrayList<>();
        for (int i = 0; i < ss.length; i++) {
            list.add(ss[i]);
        }
        return list;
    }

    /** 判断 */
    public boolean judge(String s) {
        // Linear scan over the preselected ids that returns true on any exact match; an empty list
        // always gives false, and duplicate ids change nothing.
        boolean changeok = false;
        for (int i = 0; i < list_id.size(); i++) {
            if (s.equals(list_id.get(i))) {
                changeok = true;
            }
        }
        return changeok;
    }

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
        // limit is an empty string here, both in the signed string and in the form, so the two
        // stay identical.
        String sign = Sign.sign(SignPut.put("appid", "android")
                + SignPut.put("limit", "")
                + SignPut.put("offset", "" + list_shop.size())
                + SignPut.put("shop_id", shop_id)
                + SignPut.put("trader_id", trader_id)
                + SignPut.put("user_id", user_id));

        FormEncodingBuilder builder = new FormEncodingBuilder();
        builder.add("appid", "android");
        builder.add("sign", sign);
        builder.add("shop_id", shop_id);
        builder.add("trader_id", trader_id);
        builder.add("user_id", user_id);
        builder.add("limit", "");
        builder.add("offset", "" + list_shop.size());
        Request request = new Request.Builder()
                .url("https://shop.merchant.example/app_interface/get_shop_list?language="
                        + PreferencesUtils.getString(this, "language"))
                .post(builder.build())
                .build();
        mOkHttpClient.newCall(request).enqueue(new com.squareup.okhttp.Callback() {

            @Override
            public void onFailure(Request request, IOException e) {
                info = getResources().getString(R.string.wangluoyc);
                handler.sendEmptyMessage(1);
            }

            @Override
            public void onResponse(Response response) {
                try {
                    String htmlStr = response.body().string();
                    Log.d("app_debug", "htmlStr=" + htmlStr);
                    JSONObject json = new JSONObject(htmlStr);
                    // info is taken from every parsed response, so a refused request shows the
                    // server's own text with nothing added.
                    info = "" + json.optString("info");
                    if (json.optString("status").equals("n")) {// 失败
                        handler.sendEmptyMessage(1);
                    } else {
                        JSONArray rootJson = new JSONArray(json
                                .optString("shop"));
                        List<EmployeeData> list = new ArrayList<>();
                        for (int i = 0; i < rootJson.length(); i++) {
                            data = new EmployeeData();
                            data.setMid(rootJson.optJSONObject(i).optString("shop_id"));
                            // Pre-checks a shop only when its id exactly matches one of the ids
                            // received in the extra.
                            data.setMchange(judge(rootJson.optJSONObject(i).optString("shop_id")));
                            data.setName(rootJson.optJSONObject(i).optString("shop_name"));
                            list.add(data);
                        }
                        handler.obtainMessage(2, list).sendToTarget();
                    }
                } catch (Exception e) {
                    // A parse failure replaces any server text already stored in info with the
                    // network error message.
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
                    Toast.makeText(EmployeeShopChangeActivity.this, info,
                            Toast.LENGTH_SHORT).show();
                    break;
                case 2:
                    // Rows are appended on the main thread, after which the adapter is refreshed
                    // and the dialog dismissed.
                    list_shop.addAll((List<EmployeeData>) msg.obj);
                    dataAdapter.notifyDataSetChanged();
                    pd.cancel();
                    break;
            }
        }
    };
}
