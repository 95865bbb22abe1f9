/*
 * Lists member levels and returns the picked level's id and name with result code 1; a top-right
 * extra button opens CreateUserLevel. onCreate stores itself in the static instance, loads ids
 * from preferences, posts the signed request and then builds the list. The OkHttp callback parses
 * the levels on a worker thread and posts them to handler message 1, which appends them on the
 * main thread. The list is loaded only once, from onCreate.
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
import android.widget.ListView;
import android.widget.TextView;

import com.dalritec.hookwinmerchant.BaseActivity;
import com.dalritec.hookwinmerchant.R;
import com.dalritec.hookwinmerchant.adapter.SimpleAdapter;
import com.dalritec.hookwinmerchant.model.SimpleModel;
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

/**
 * 选择会员等级
 * @des 选择会员等级
 * @file SelectUserLevel
 */
public class SelectUserLevel extends BaseActivity {

    List<SimpleModel> levelList;
    SimpleModel level;
    SimpleAdapter adapter;
    /**
     * Static reference set to the most recently created instance in onCreate; nothing in this
     * class clears it.
     */
    static SelectUserLevel instance;

    //top标题
    private TextView title;
    //ListView
    private ListView mListView;

    /**
     * Created on the main thread together with the activity; message 1 appends a List<SimpleModel>
     * from obj to levelList and refreshes the adapter, so rows change only on that thread.
     */
    Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    levelList.addAll((List<SimpleModel>) msg.obj);
                    adapter.notifyDataSetChanged();
                    break;
                default:
                    break;
            }
        }

    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_user_level);
        instance = this;
        initData();
        // doRequest runs before initView creates adapter; message 1 is handled only after onCreate
        // returns, and by then adapter exists.
        initLoad();
        initView();
    }
    private void initData(){
        levelList = new ArrayList<>();
        // These inherited fields must be filled before doRequest signs and sends them.
        trader_id = PreferencesUtils.getString(SelectUserLevel.this,"trader_id");
        user_id = PreferencesUtils.getString(SelectUserLevel.this,"user_id");
        shop_id = PreferencesUtils.getString(SelectUserLevel.this,"user_shop_ids");

    }
    private void initLoad(){
        doRequest();

    }
    private void initView(){

        pd = new ProgressDialog(this);
        pd.setMessage(getResources().getString(R.string.zhengzjz));
        pd.show();

        title = (TextView) findViewById(R.id.top_title);
        title.setText(getResources().getString(R.string.xuanzhyjb));

        // extra is an inherited view, turned here into a visible button that starts
        // CreateUserLevel without asking for a result; nothing in this class reloads the levels on
        // return.
        extra = (TextView) findViewById(R.id.top_extra);
        extra.setVisibility(View.VISIBLE);
        extra.setText(getResources().getString(R.string.xingz));
        extra.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(SelectUserLevel.this, CreateUserLevel.class);
                startActivity(i);
            }
        });

        mListView = (ListView) findViewById(R.id.selectuserlevel_xListView);

        adapter = new SimpleAdapter(this, levelList);
        mListView.setAdapter(adapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent();
                // The level id goes back under the key level, not id, with result code 1.
                intent.putExtra("level", levelList.get(position).getId());
                intent.putExtra("name",levelList.get(position).getName());
                setResult(1, intent);
                finish();
            }
        });
    }
    private void doRequest(){
        //接口获取会员等级列表
        String sign = Sign.sign(SignPut.put("appid", "android") + SignPut.put("shop_id", shop_id) + SignPut.put("trader_id", trader_id) + SignPut.put("user_id",user_id));
        // Signed over appid, shop_id, trader_id and user_id in alphabetical key order, the same
        // values that are posted in the form.
        FormEncodingBuilder builder = new FormEncodingBuilder();
        builder.add("shop_id", shop_id);
        builder.add("appid","android");
        builder.add("user_id", user_id);
        builder.add("sign", sign);
        builder.add("trader_id", trader_id);
        Request request = new Request.Builder()
                .url("https://shop.merchant.example/app_interface/get_member_level?language="+ PreferencesUtils.getString(this, "language"))
                .post(builder.build())
                .build();
        mOkHttpClient.newCall(request).enqueue(new com.squareup.okhttp.Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                networkError();
            }

            @Override
            public void onResponse(Response response) {

                try {
                    String htmlStr = response.body().string();
                    Log.d("users", "" + htmlStr);
                    JSONObject json = new JSONObject(htmlStr);

                    // A status of n posts the server's info to hand as message 99 under the info
                    // key; message 88 below is still sent in this case.
                    if (json.optString("status").equals("n")) {
                        Message msg = new Message();
                        msg.what = 99;
                        Bundle bundle = new Bundle();
                        bundle.putString("info", json.optString("info"));
                        msg.setData(bundle);
                        hand.sendMessage(msg);
                    } else {
                        // The level array is parsed again from its text; a missing level key makes
                        // new JSONArray throw and ends in networkError(). Example: two level
                        // objects become two rows, with level_id as the id and level_name as the
                        // name.
                        JSONArray rootJson = new JSONArray(json.optString("level"));
                        List<SimpleModel> rows = new ArrayList<>();
                        for (int i = 0; i < rootJson.length(); i++) {
                            level = new SimpleModel();
                            level.setId(rootJson.optJSONObject(i).optString("level_id"));
                            level.setName(rootJson.optJSONObject(i).optString("level_name"));
                            rows.add(level);
                        }
                        handler.obtainMessage(1, rows).sendToTarget();
                    }
                    // Sent after either branch, so hand receives 88 whether or not the server
                    // refused.
                    hand.sendEmptyMessage(88);
                } catch (Exception e) {
                    // Any read or parse failure takes the same path as a network error.
                    networkError();
                }
            }

        });
    }
}
