/*
 * Lets the user pick a member from a paged, searchable list and returns that member's details with
 * result code 1. Pull-to-refresh and load-more events from ZrcListView run refresh() and
 * loadMore() one second later. Both call doRequest, which asks for ten members, starting at the
 * current list size and filtered by the search box text. The OkHttp callback parses on a worker
 * thread and posts rows to handler message 1, which appends them only if no newer request or
 * search has advanced the requests counter. Errors set info and post message 2. pageId, together
 * with the server's total count, decides when load-more stops.
 */
package com.dalritec.hookwinmerchant.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.andbase.tractor.listener.impl.LoadListenerImpl;
import com.dalritec.hookwinmerchant.BaseActivity;
import com.dalritec.hookwinmerchant.R;
import com.dalritec.hookwinmerchant.adapter.SelectUserAdapter;
import com.dalritec.hookwinmerchant.model.Model;
import com.dalritec.hookwinmerchant.refresh_lib.SimpleFooter;
import com.dalritec.hookwinmerchant.refresh_lib.SimpleHeader;
import com.dalritec.hookwinmerchant.refresh_lib.ZrcListView;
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
 * 选择会员
 * @des 选择会员
 * @file SelectUser
 */
public class SelectUser extends BaseActivity {

    List<Model> personList;
    private Intent intent;
    /**
     * Page index of the last request: -1 means nothing is shown yet or a search has just cleared
     * the list; 0 or more means pages up to pageId have been requested.
     */
    private int pageId = -1;
    /**
     * Total member count from the last successful reply; it is written on the worker thread and
     * read by loadMore to work out how many 10-row pages exist.
     */
    private int count;
    /** Counts the requests and the searches; a page is added only if neither came after its request. */
    private int requests;
    Model user;
    SelectUserAdapter adapter;
    //top标题
    private TextView title;
    //ListView
    private ZrcListView mListView;
    //handler
    private Handler mHandler;
    //编辑搜索内容
    private EditText et;
    //搜索按钮
    private RelativeLayout search;
    /**
     * Error text for message 2; it is set on the worker thread just before message 2 is posted,
     * and read when the timeout fires.
     */
    private String info;
    Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    // Example: a request captures thisRequest 3; if the user searches before its
                    // reply arrives, requests becomes 4, arg1 3 no longer matches, and the stale
                    // page is dropped while notifyDataSetChanged still runs.
                    if (msg.arg1 == requests) personList.addAll((List<Model>) msg.obj);
                    adapter.notifyDataSetChanged();
                    break;
                case 2:
                    // Message 2 waits 500 ms through doTimeoutTask; only onTimeout acts,
                    // cancelling the progress dialog and showing info as a long toast.
                    doTimeoutTask(500, new LoadListenerImpl(){

                        @Override
                        public void onStart(Object extend) {
                            super.onStart(extend);
                        }

                        @Override
                        public void onSuccess(Object extend) {
                            super.onSuccess(extend);
                        }

                        @Override
                        public void onTimeout(Object extend) {
                            super.onTimeout(extend);
                            pd.cancel();
                            Toast.makeText(SelectUser.this,info,Toast.LENGTH_LONG).show();
                        }
                    },this);
                default:
                    break;
            }
        }

    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_user);
        initData();
        // initView must run before initLoad because doRequest reads the search box et, which
        // initView looks up.
        initView();
        initLoad();
    }
    @Override
    protected void onResume() {
        super.onResume();

    }

    private void initData(){
        personList = new ArrayList<>();

    }
    private void initLoad(){
        // Apart from the list refresh set up in initView, this sends its own first request with
        // the current search text.
        doRequest(et.getText().toString());
    }
    private void initView(){
        pd = new ProgressDialog(this);
        pd.setMessage(getResources().getString(R.string.zhengzjz));
        pd.show();

        intent = getIntent();

        title = (TextView) findViewById(R.id.top_title);
        title.setText(getResources().getString(R.string.xuanzhy));
        et = (EditText) findViewById(R.id.selectuser_edit);
        search = (RelativeLayout) findViewById(R.id.selectuser_search);

        // The activity itself handles the search click in onClick below.
        search.setOnClickListener(this);

        mListView = (ZrcListView) findViewById(R.id.selectuser_xListView);
        mHandler = new Handler();

        // 设置下拉刷新样式
        SimpleHeader header = new SimpleHeader(this);
        header.setTextColor(0xff0066aa);
        header.setCircleColor(0xff33bbee);
        mListView.setHeadable(header);
        // 设置加载更多样式
        SimpleFooter footer = new SimpleFooter(this);
        footer.setCircleColor(0xff33bbee);
        mListView.setFootable(footer);

        // 设置列表项出现动画
        mListView.setItemAnimForTopIn(R.anim.topitem_in);
        mListView.setItemAnimForBottomIn(R.anim.bottomitem_in);

        // 下拉刷新事件回调
        mListView.setOnRefreshStartListener(new ZrcListView.OnStartListener() {
            @Override
            public void onStart() {
                refresh();
            }
        });

        // 加载更多事件回调
        mListView.setOnLoadMoreStartListener(new ZrcListView.OnStartListener() {
            @Override
            public void onStart() {
                loadMore();
            }
        });

        adapter = new SelectUserAdapter(this, personList);

        mListView.setAdapter(adapter);
        mListView.refresh();  // 主动下拉刷新
        mListView.setOnItemClickListener(new ZrcListView.OnItemClickListener() {
            @Override
            public void onItemClick(ZrcListView parent, View view, int position, long id) {
                // Returns id, username, phone, count (filled from member_points) and cardnum;
                // position indexes personList, the list the adapter was built on.
                Intent intent = new Intent();
                intent.putExtra("id", personList.get(position).getId());
                intent.putExtra("username", personList.get(position).getName());
                intent.putExtra("phone", personList.get(position).getPhone());
                intent.putExtra("count",personList.get(position).getCount());
                intent.putExtra("cardnum", personList.get(position).getCardNum());
                setResult(1, intent);
                finish();
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.selectuser_search:
                // Clearing the list resets the offset that doRequest sends to 0, bumping requests
                // drops any reply still in flight, and pageId -1 makes refresh() skip its own
                // clear.
                personList.clear();
                requests++;
                pageId = -1;
                mListView.refresh();
                // The keyboard is hidden only when some view has focus, because getCurrentFocus()
                // can return null.
                if (getCurrentFocus() != null)
                ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                break;
            default:
                break;
        }
    }
    private void refresh(){
        // Runs one second later on mHandler, which was created on the main thread, so doRequest
        // and the list changes stay on that thread.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (pageId == -1) {
                    pageId = 0;
                    doRequest(et.getText().toString());
                    adapter.notifyDataSetChanged();
                    // Success is reported once the request is enqueued, not when its rows arrive;
                    // load-more is then started for the next page.
                    mListView.setRefreshSuccess(getResources().getString(R.string.jiazcg)); // 通知加载成功
                    mListView.startLoadMore();
                }else if(pageId >= 0){
                    // A pull-to-refresh after pages have loaded clears the list first, so the new
                    // request starts at offset 0.
                    personList.clear();
                    pageId = 0;
                    doRequest(et.getText().toString());
                    adapter.notifyDataSetChanged();
                    mListView.setRefreshSuccess(getResources().getString(R.string.jiazcg)); // 通知加载成功
                    mListView.startLoadMore();
                }
            }
        }, 1000);
    }
    private void loadMore(){

        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {

                // Pages hold 10 rows, matching the limit sent. Example: count 25 gives ceil(2.5) =
                // 3, so pageId 1 and 2 fetch more and pageId 3 stops load-more; count 0 stops it
                // at once.
                double num = count / 10.0;
                pageId++;
                if (pageId < Math.ceil(num)) {
                    doRequest(et.getText().toString());
                    adapter.notifyDataSetChanged();
                    mListView.setLoadMoreSuccess();
                } else {
                    mListView.stopLoadMore();
                }
            }
        }, 1000);
    }
    private void doRequest(String select_content){
        String trader_id = PreferencesUtils.getString(this,"trader_id");
        String user_id = PreferencesUtils.getString(this,"user_id");
        String shop_id = PreferencesUtils.getString(this,"user_shop_ids");
        // Each call takes a fresh sequence number, which comes back in arg1 of message 1 so the
        // handler can tell whether this reply is still the newest.
        final int thisRequest = ++requests;
        //获取会员列表
        String sign = Sign.sign(SignPut.put("appid", "android") + SignPut.put("limit", "10") + SignPut.put("offset", "" + personList.size()) + SignPut.put("select_content",select_content) + SignPut.put("shop_id", shop_id) + SignPut.put("status","1") + SignPut.put("trader_id", trader_id) + SignPut.put("user_id", user_id));
        // The signature covers the eight form fields other than sign, joined in alphabetical key
        // order; offset is personList.size(), the number of rows already shown, read twice here on
        // the main thread so both copies match.
        FormEncodingBuilder builder = new FormEncodingBuilder();
        builder.add("limit", "10");
        builder.add("offset", "" + personList.size());
        builder.add("appid","android");
        builder.add("select_content",select_content);
        builder.add("sign", sign);
        builder.add("status","1");
        builder.add("trader_id", trader_id);
        builder.add("user_id", user_id);
        builder.add("shop_id",shop_id);
        Request request = new Request.Builder()
                .url("https://shop.merchant.example/app_interface/get_member_list?language="+ PreferencesUtils.getString(this,"language"))
                .post(builder.build())
                .build();
        mOkHttpClient.newCall(request).enqueue(new com.squareup.okhttp.Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                // A network failure reuses message 2 with a fixed error string.
                info = getString(R.string.wangluoyc);
                handler.sendEmptyMessage(2);
            }

            @Override
            public void onResponse(Response response) {
                try {
                    String htmlStr = response.body().string();
                    JSONObject json = new JSONObject(htmlStr);

                    if(json.optString("status").equals("n")){
                        info = json.optString("info");
                        handler.sendEmptyMessage(2);
                    }else{
                        // Integer.valueOf throws on a missing or non-numeric count, and the catch
                        // turns that into the network error message.
                        count = Integer.valueOf(json.optString("count"));
                        Log.d("users", "" + count);
                        // The member array comes back as text and is parsed again; a missing key
                        // makes new JSONArray throw into the catch.
                        JSONArray rootJson = new JSONArray(json.optString("member"));
                        List<Model> rows = new ArrayList<>();

                        for(int i=0;i<rootJson.length();i++){
                            user=new Model();
                            user.setId(rootJson.optJSONObject(i).optString("member_id"));
                            user.setName(rootJson.optJSONObject(i).optString("member_name"));
                            user.setPhone(rootJson.optJSONObject(i).optString("member_mobile"));
                            user.setCardNum(rootJson.optJSONObject(i).optString("member_card_no"));
                            user.setCount(rootJson.optJSONObject(i).optString("member_points"));
                            user.setGender(rootJson.optJSONObject(i).optString("member_sex"));
                            rows.add(user);
                        }
                        // thisRequest travels in arg1, and the rows are appended on the main
                        // thread only if it still equals requests.
                        handler.obtainMessage(1, thisRequest, 0, rows).sendToTarget();
                        hand.sendEmptyMessage(88);
                    }
                } catch (Exception e) {
                    info = getString(R.string.wangluoyc);
                    handler.sendEmptyMessage(2);
                }
            }
        });
    }
}
