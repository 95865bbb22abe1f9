/*
 * Lets the user pick one recharge money type and any set of shops, then sends the choices back to
 * the calling screen as comma-joined id strings. Creating the screen reads the current choices
 * from the launching intent, wires two grids to their row lists, and posts a signed request for
 * the available options. The network callback parses the reply into new row lists off the main
 * thread and passes them to the handler, which appends them to the shared lists and refreshes the
 * grids. Pressing confirm rebuilds both id strings from the checked rows and finishes with result
 * code 11.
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
import android.widget.TextView;
import android.widget.Toast;

import com.dalritec.hookwinmerchant.BaseActivity;
import com.dalritec.hookwinmerchant.R;
import com.dalritec.hookwinmerchant.adapter.DataWaterAdapter;
import com.dalritec.hookwinmerchant.adapter.DataWaterAdapter2;
import com.dalritec.hookwinmerchant.model.DataWater;
import com.dalritec.hookwinmerchant.util.PreferencesUtils;
import com.dalritec.hookwinmerchant.util.Sign;
import com.dalritec.hookwinmerchant.util.SignPut;
import com.dalritec.hookwinmerchant.view.MyGridView;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

// 充值流水 筛选
public class DataReportRechargeScreenActivity extends BaseActivity {

    /**
     * Money-type grid: one row per money type and at most one row checked at a time.
     */
    MyGridView gv_1;
    /**
     * Shop grid: row 0 is the "all" entry added by addall, followed by one row per shop.
     */
    MyGridView gv_2;
    Intent intent;
    DataWaterAdapter adapter1;
    DataWaterAdapter2 adapter2;
    List<DataWater> list1;
    List<DataWater> list2;
    List<String> shopIdList;
    DataWater dataWater;
    String shop_ids = "";
    String money_type = "";
    /**
     * Position in list1 of the checked money-type row, or -1 when none is checked; the click
     * listener and the response parser both use it.
     */
    int selectedPosition = -1;
    /**
     * Message for the toast in handler case 1, written by the network callback just before it
     * sends that message.
     */
    String info = "";
    String trader_id = "";
    String shop_id = "";
    String user_id = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // initData must run before initView because the adapters are built over list1 and list2;
        // the load starts last, once the adapters exist for the handler to refresh.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.data_report_recharge_screen_activity);
        initData();
        initView();
        initLoad();
    }

    // 初始化Data
    public ProgressDialog pd = null;

    private void initData() {
        pd = new ProgressDialog(this);
        pd.setMessage(getResources().getString(R.string.zhengzjz));
        // The dialog stays up until the handler receives message 1 or 2.
        pd.show();
        list1 = new ArrayList<DataWater>();
        list2 = new ArrayList<DataWater>();
        shopIdList = new ArrayList<String>();
        intent = getIntent();
        // Both extras are expected as non-null strings; an empty shop_ids leaves shopIdList empty,
        // so no shop row starts checked and only the "all" row does.
        shop_ids = intent.getStringExtra("shop_ids");
        money_type = intent.getStringExtra("money_type");
        if (!shop_ids.equals("")) {
            // For example "3,7" becomes ["3", "7"], and judge later checks shop rows 3 and 7.
            shopIdList = conversion(shop_ids.split(","));
        }
        Log.d("lxm", "1 ;shop_ids=" + shop_ids + ";money_type=" + money_type);
    }

    // 初始化view
    private void initView() {
        TextView tv_title = (TextView) findViewById(R.id.top_title);
        tv_title.setText(getResources().getString(R.string.shaix));
        Button btn_backto = (Button) findViewById(R.id.top_backto);
        btn_backto.setText(getResources().getString(R.string.qux));
        TextView tv_ok = (TextView) findViewById(R.id.top_extra);
        tv_ok.setVisibility(View.VISIBLE);
        tv_ok.setText(getResources().getString(R.string.qued));
        gv_1 = (MyGridView) findViewById(R.id.gv_drrechargesa_1);
        gv_2 = (MyGridView) findViewById(R.id.gv_drrechargesa_2);
        adapter1 = new DataWaterAdapter(this, list1);
        adapter2 = new DataWaterAdapter2(this, list2);
        gv_1.setAdapter(adapter1);
        gv_2.setAdapter(adapter2);
        gv_1.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Single choice with toggle: with row 2 checked, tapping 2 again clears it and
                // sets selectedPosition to -1, while tapping 4 clears row 2, checks row 4 and sets
                // selectedPosition to 4.
                if (selectedPosition == position) {
                    list1.get(position).setMchange(!list1.get(position).isMchange());
                    adapter1.notifyDataSetChanged();
                    selectedPosition = list1.get(position).isMchange() ? position : -1;
                } else {
                    if (selectedPosition == -1) {
                        list1.get(position).setMchange(true);
                        adapter1.notifyDataSetChanged();
                        selectedPosition = position;
                    } else {
                        list1.get(selectedPosition).setMchange(false);
                        list1.get(position).setMchange(true);
                        adapter1.notifyDataSetChanged();
                        selectedPosition = position;
                    }
                }
            }
        });
        gv_2.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Tapping "all" toggles it and clears every shop row; tapping a shop toggles that
                // shop and clears "all", so "all" and single shops are never checked together by
                // taps.
                if (position == 0) {
                    list2.get(position).setMchange(!list2.get(position).isMchange());
                    for (int i = 1; i < list2.size(); i++) {
                        list2.get(i).setMchange(false);
                    }
                } else {
                    if (list2.get(position).isMchange()) {
                        list2.get(position).setMchange(false);
                    } else {
                        list2.get(position).setMchange(true);
                    }
                    list2.get(0).setMchange(false);
                }
                adapter2.notifyDataSetChanged();
            }
        });
        tv_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The grid data is converted back into the two id strings, overwriting the extras
                // in the launching intent, which is then returned with result code 11.
                shop_ids = getchangeString(list2, shop_ids);
                money_type = getchangeString(list1, money_type);
                intent.putExtra("shop_ids", shop_ids);
                intent.putExtra("money_type", money_type);
                setResult(11, intent);
                finish();
            }
        });
    }

    // 加载Load
    private void initLoad() {
        postData();
    }

    // String[] 2 List<String>
    private List<String> conversion(String[] ids) {
        List<String> list = new ArrayList<String>();
        for (int i = 0; i < ids.length; i++) {
            list.add(ids[i]);
        }
        return list;
    }

    /**
     * Returns true when id equals any entry of mlist; the loop keeps scanning after a match and
     * logs once per match, and an empty list returns false.
     */
    public boolean judge(List<String> mlist, String id) {
        boolean changeok = false;
        if (mlist.size() > 0) {
            for (int i = 0; i < mlist.size(); i++) {
                if (id.equals(mlist.get(i))) {
                    changeok = true;
                    Log.d("lxm", "积分 ;mlist.size()=" + mlist.size());
                }
            }
        }
        return changeok;
    }

    /**
     * Joins the ids of checked rows with commas in list order, e.g. shops 3 and 7 checked gives
     * "3,7"; with no checked rows the result is "", and with only the "all" row checked it is also
     * "" because that row's id is empty.
     */
    public String getchangeString(List<DataWater> mlist, String current) {
        if (mlist.isEmpty()) return current;    //未加载出条件时保留原值
        int count = 0;
        String laststr = "";
        for (int i = 0; i < mlist.size(); i++) {
            if (mlist.get(i).isMchange()) {
                if (count == 0) {
                    laststr += mlist.get(i).getMid();
                } else {
                    laststr += "," + mlist.get(i).getMid();
                }
                count++;
            }
        }
        return laststr;
    }

    /**
     * Appends the "all" row with an empty id, checked only when current is empty, so an empty
     * incoming shop_ids shows "all" as selected.
     */
    public void addall(List<DataWater> mlist, String current) {
        dataWater = new DataWater();
        dataWater.setMid("");
        dataWater.setName(getResources().getString(R.string.quanb));
        dataWater.setMchange(current.equals(""));
        mlist.add(dataWater);
    }

    public void postData() {
        // The three ids come from stored preferences and are sent as the same four fields that
        // make up the signed string, in the same order.
        trader_id = PreferencesUtils.getString(this, "trader_id");
        user_id = PreferencesUtils.getString(this, "user_id");
        shop_id = PreferencesUtils.getString(this, "user_shop_ids");
        String signString = SignPut.put("appid", "android") + SignPut.put("shop_id", shop_id) + SignPut.put("trader_id", trader_id) +
                SignPut.put("user_id", user_id);
        String sign = Sign.sign(signString);
        FormEncodingBuilder builder = new FormEncodingBuilder();
        builder.add("appid", "android");
        builder.add("sign", sign);
        builder.add("shop_id", shop_id);
        builder.add("trader_id", trader_id);
        builder.add("user_id", user_id);
        // The language preference is passed as a query parameter, while the other fields go in the
        // form body.
        Request request = new Request.Builder().url("https://shop.example/app_interface/get_topup_water_conditions"+"?language="+PreferencesUtils.getString(this,"language")).post(builder.build()).build();
        // OkHttp runs these callbacks on a background thread, so the views and list1/list2 are
        // left alone here and results reach the UI only through handler messages.
        mOkHttpClient.newCall(request).enqueue(new com.squareup.okhttp.Callback() {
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
                    info = json.optString("info") + "";
                    // A status of "n" shows the server's own info text; any other status is
                    // handled as success.
                    if (json.optString("status").equals("n")) {
                        handler.sendEmptyMessage(1);
                    } else {
                        // Rows are built in local lists and only handed over in message 2, so
                        // list1 and list2 change only on the main thread.
                        List<DataWater> rows1 = new ArrayList<DataWater>(), rows2 = new ArrayList<DataWater>();
                        addall(rows2, shop_ids);
                        JSONArray rootJson1 = new JSONArray(json.optString("money_types"));
                        for (int i = 0; i < rootJson1.length(); i++) {
                            // The money type equal to the incoming money_type sets
                            // selectedPosition; since list1 holds no "all" row, index i matches
                            // grid position i, and if nothing matches it stays -1.
                            if (rootJson1.optJSONObject(i).optString("money_type").equals(money_type)) {
                                selectedPosition = i;
                            }
                            dataWater = new DataWater();
                            dataWater.setMid(rootJson1.optJSONObject(i).optString("money_type"));
                            dataWater.setName(rootJson1.optJSONObject(i).optString("money_name"));
                            dataWater.setMchange(rootJson1.optJSONObject(i).optString("money_type").equals(money_type));
                            rows1.add(dataWater);
                        }

                        JSONArray rootJson2 = new JSONArray(json.optString("shop_lists"));
                        for (int i = 0; i < rootJson2.length(); i++) {
                            dataWater = new DataWater();
                            // Because rows2 already starts with the "all" row, shop i ends up at
                            // grid position i + 1.
                            dataWater.setMid(rootJson2.optJSONObject(i).optString("shop_ids"));
                            dataWater.setName(rootJson2.optJSONObject(i).optString("shop_names"));
                            dataWater.setMchange(judge(shopIdList, rootJson2.optJSONObject(i).optString("shop_ids")));
                            rows2.add(dataWater);
                        }
                        handler.obtainMessage(2, new Object[]{rows1, rows2}).sendToTarget();
                    }
                } catch (Exception e) {
                    // Any failure while reading or parsing the reply, including a missing array,
                    // is reported with the same text as a network failure.
                    info = getString(R.string.wangluoyc);
                    handler.sendEmptyMessage(1);
                }
            }
        });
    }

    /**
     * Created as a field while the activity is built on the main thread, so with no Looper given
     * it handles messages on the main thread.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // Error path: the dialog closes and info is shown; both lists stay empty, so
                // confirming returns the incoming strings unchanged.
                case 1:
                    pd.cancel();
                    Toast.makeText(DataReportRechargeScreenActivity.this, info, Toast.LENGTH_SHORT).show();
                    break;
                case 2:
                    Object[] rows = (Object[]) msg.obj;
                    // The rows are appended rather than replacing existing ones, so positions
                    // assume the lists were empty when the single load started.
                    list1.addAll((List<DataWater>) rows[0]);
                    list2.addAll((List<DataWater>) rows[1]);
                    adapter1.notifyDataSetChanged();
                    adapter2.notifyDataSetChanged();
                    pd.cancel();
                    break;
            }
        }
    };

    /**
     * Sleeps two seconds on a new thread and then sends message 13; handleMessage has no case for
     * 13, so that message reaches none of the handler's cases.
     */
    private void doNextSleepQuestion() {
        new Thread() {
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
