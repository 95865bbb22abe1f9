/*
 * Shows a filter screen with three grids (payment methods, shops and users) whose options come
 * from the server and whose current choices arrive as comma-separated id strings in the starting
 * intent. initData parses those strings into id lists and shows a progress dialog, and initView
 * binds the grids to adapters over three shared lists. postData then posts a signed request. Its
 * callback builds rows off the main thread and hands them to the handler, which fills the lists
 * and closes the dialog. Each grid starts with an all row that excludes the other rows, and
 * confirming joins the selected ids back into strings and returns them with result code 11.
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
import com.dalritec.hookwinmerchant.adapter.DataWaterAdapter3;
import com.dalritec.hookwinmerchant.model.DataWater;
import com.dalritec.hookwinmerchant.util.PreferencesUtils;
import com.dalritec.hookwinmerchant.util.Sign;
import com.dalritec.hookwinmerchant.util.SignPut;
import com.dalritec.hookwinmerchant.view.MyGridView;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 报表相关页面（筛选条件）
 * 
 */
public class DataReportReceivingScreenActivity extends BaseActivity {

    MyGridView gv_1, gv_2, gv_3;
    DataWaterAdapter adapter1;
    DataWaterAdapter2 adapter2;
    DataWaterAdapter3 adapter3;
    /**
     * list1, list2 and list3 back the payment-method, shop and user grids; each holds the all row
     * at index 0 followed by the server rows.
     */
    List<DataWater> list1, list2, list3;
    /**
     * Ids preselected on entry, split from the intent extras; a list stays empty when its extra is
     * an empty string.
     */
    List<String> payMethodIdList, shopIdList, userIdList;
    /**
     * Scratch row shared by addall and the response parser; every row is created as a fresh
     * instance before it is added, so no two list entries are the same object.
     */
    DataWater dataWater;

    String user_ids = "";
    String shop_ids = "";
    String pays_method = "";
    Intent intent;

    /**
     * Message for the toast, written by the network callback thread before it sends what 1, and
     * read by the handler on the main thread.
     */
    String info = "";
    String trader_id = "";
    String shop_id = "";
    String user_id = "";
    public ProgressDialog pd = null;

    /**
     * Runs on the main thread: what 1 reports a failure, and what 2 carries an Object array of
     * three row lists in the order payment methods, shops, users.
     */
    Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
            case 1:
                pd.cancel();
                Toast.makeText(DataReportReceivingScreenActivity.this, info, Toast.LENGTH_SHORT).show();
                break;
            case 2:
                Object[] rows = (Object[]) msg.obj;
                // The lists are appended to rather than replaced because the adapters hold
                // references to these same list objects.
                list1.addAll((List<DataWater>) rows[0]);
                list2.addAll((List<DataWater>) rows[1]);
                list3.addAll((List<DataWater>) rows[2]);
                pd.cancel();
                adapter1.notifyDataSetChanged();
                adapter2.notifyDataSetChanged();
                adapter3.notifyDataSetChanged();
                break;

            }
        }
    };

    // /////
    // 重写父类方法/// start
    // ///
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.data_report_receiving_screen_activity);
        // initView creates adapters over list1 to list3, which initData allocates here; reversing
        // the order would hand the adapters null lists.
        initData();// 必须先放在InitView上
        initView();
        initLoad();
    }

    // /////
    // 重写父类方法/// end
    // ///

    private void initData() {
        pd = new ProgressDialog(DataReportReceivingScreenActivity.this);
        pd.setMessage(getResources().getString(R.string.zhengzjz));
        pd.show();
        list1 = new ArrayList<DataWater>();
        list2 = new ArrayList<DataWater>();
        list3 = new ArrayList<DataWater>();
        payMethodIdList = new ArrayList<String>();
        shopIdList = new ArrayList<String>();
        userIdList = new ArrayList<String>();

        intent = getIntent();
        // All three extras must be present, because a missing one comes back null and the equals
        // checks below would throw.
        user_ids = intent.getStringExtra("user_ids");
        shop_ids = intent.getStringExtra("shop_ids");
        pays_method = intent.getStringExtra("pays_method");

        if (!pays_method.equals("")) {
            // For example "3,5" becomes [3, 5]; String.split drops trailing empty pieces, so
            // "3,5," gives the same list.
            payMethodIdList = conversion(pays_method.split(","));
        }
        if (!shop_ids.equals("")) {
            shopIdList = conversion(shop_ids.split(","));
        }
        if (!user_ids.equals("")) {
            userIdList = conversion(user_ids.split(","));
        }
        Log.d("lxm", "1 user_ids=" + user_ids + ";shop_ids=" + shop_ids + ";pays_method=" + pays_method);
    }

    /***
     * 初始化视图
     */
    private void initView() {
        TextView tv_title = (TextView) findViewById(R.id.top_title);
        tv_title.setText(getResources().getString(R.string.shaix));

        Button btn_backto = (Button) findViewById(R.id.top_backto);
        btn_backto.setText(getResources().getString(R.string.qux));

        TextView tv_ok = (TextView) findViewById(R.id.top_extra);
        tv_ok.setVisibility(View.VISIBLE);
        tv_ok.setText(getResources().getString(R.string.qued));

        gv_1 = (MyGridView) findViewById(R.id.gv_drreceivingsa_1);
        gv_2 = (MyGridView) findViewById(R.id.gv_drreceivingsa_2);
        gv_3 = (MyGridView) findViewById(R.id.gv_drreceivingsa_3);

        adapter1 = new DataWaterAdapter(DataReportReceivingScreenActivity.this, list1);
        adapter2 = new DataWaterAdapter2(DataReportReceivingScreenActivity.this, list2);
        adapter3 = new DataWaterAdapter3(DataReportReceivingScreenActivity.this, list3);

        gv_1.setAdapter(adapter1);
        gv_2.setAdapter(adapter2);
        gv_3.setAdapter(adapter3);

        gv_1.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Clicking all toggles row 0 and clears every other row, while any other click
                // toggles that row and clears all, so all and specific rows are never selected
                // together.
                if (position == 0) {// 选中全部
                    // 移除所有选中的
                    list1.get(position).setMchange(!list1.get(position).isMchange());
                    for (int i = 1; i < list1.size(); i++) {
                        list1.get(i).setMchange(false);
                    }
                } else {
                    // 移除全部的
                    list1.get(position).setMchange(!list1.get(position).isMchange());

                    list1.get(0).setMchange(false);
                }
                adapter1.notifyDataSetChanged();
            }
        });

        // Same exclusive-selection rule as the payment grid, applied to the shop list.
        gv_2.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (position == 0) {// 选中全部
                    // 移除所有选中的
                    list2.get(position).setMchange(!list2.get(position).isMchange());
                    for (int i = 1; i < list2.size(); i++) {
                        list2.get(i).setMchange(false);
                    }
                } else {
                    // 移除全部的
                    list2.get(position).setMchange(!list2.get(position).isMchange());
                    list2.get(0).setMchange(false);
                }
                adapter2.notifyDataSetChanged();
            }
        });

        // Same exclusive-selection rule as the payment grid, applied to the user list.
        gv_3.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (position == 0) {// 选中全部
                    // 移除所有选中的
                    list3.get(position).setMchange(!list3.get(position).isMchange());
                    for (int i = 1; i < list3.size(); i++) {
                        list3.get(i).setMchange(false);
                    }
                } else {
                    // 移除全部的
                    list3.get(position).setMchange(!list3.get(position).isMchange());

                    list3.get(0).setMchange(false);
                }
                adapter3.notifyDataSetChanged();
            }
        });

        /* 确定 */
        tv_ok.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The grids map as list3 to users, list2 to shops and list1 to payment methods; a
                // selected all row contributes its empty id, so both all and nothing selected
                // yield an empty string.
                user_ids = getchangeString(list3, user_ids);
                shop_ids = getchangeString(list2, shop_ids);
                pays_method = getchangeString(list1, pays_method);

                // The starting intent is reused as the result, so any other extras it carried go
                // back to the caller unchanged.
                intent.putExtra("user_ids", user_ids);
                intent.putExtra("shop_ids", shop_ids);
                intent.putExtra("pays_method", pays_method);
                // The caller identifies this result by code 11.
                setResult(11, intent);
                finish();

            }
        });
    }

    private void initLoad() {
        postData();
    }

    /* 转换成list的方法 */
    private List<String> conversion(String[] arry) {
        // Copies the array element by element into a new growable list.
        List<String> list;
        list = new ArrayList<String>();
        for (int i = 0; i < arry.length; i++) {
            list.add(arry[i]);
        }
        return list;
    }

    /**
     * Returns true when id equals any entry in the list; an empty list yields false, so with no
     * preselection only the all row starts selected.
     */
    public boolean judge(List<String> mlist, String id) {
        boolean changeok = false;
        if (mlist.size() > 0) {
            for (int i = 0; i < mlist.size(); i++) {
                if (id.equals(mlist.get(i))) {
                    changeok = true;
                }
            }
        }
        return changeok;
    }

    /* list获得变更字符串 */
    public String getchangeString(List<DataWater> mlist, String ids) {
        // Joins the ids of selected rows in list order, separated by commas; for example rows with
        // ids a, b, c where b and c are selected give "b,c".
        int size = 0;
        String id = "";
        for (int i = 0; i < mlist.size(); i++) {
            if (mlist.get(i).isMchange()) {
                if (size == 0) {
                    id = id + mlist.get(i).getMid();
                } else {
                    id = id + "," + mlist.get(i).getMid();
                }
                size++;
            }
        }
        return id;
    }

    /* 添加全部 */
    public void addall(List<DataWater> mlist, String selectedIds) {
        // Builds the all row with an empty id, selected only when the incoming selection string is
        // empty, and appends it; it must be called before the server rows are added so that it
        // sits at index 0.
        dataWater = new DataWater();
        dataWater.setMid("");
        dataWater.setName(getResources().getString(R.string.quanb));
        dataWater.setMchange(selectedIds.equals(""));
        mlist.add(dataWater);
    }

    public void postData() {// 获取函数
        // The shop id sent to the server comes from the preference key user_shop_ids.
        trader_id = PreferencesUtils.getString(this, "trader_id");
        user_id = PreferencesUtils.getString(this, "user_id");
        shop_id = PreferencesUtils.getString(this, "user_shop_ids");

        String sign_puts = "";
        // The signature input is built from the same four values that are posted below, in the
        // order appid, shop_id, trader_id, user_id, so changing a posted field means changing it
        // here too.
        sign_puts = sign_puts + SignPut.put("appid", "android");
        sign_puts = sign_puts + SignPut.put("shop_id", shop_id);
        sign_puts = sign_puts + SignPut.put("trader_id", trader_id);
        sign_puts = sign_puts + SignPut.put("user_id", user_id);
        String sign;
        sign = Sign.sign(sign_puts);

        FormEncodingBuilder builder = new FormEncodingBuilder();
        builder.add("appid", "android");
        builder.add("sign", sign);
        builder.add("shop_id", shop_id);
        builder.add("trader_id", trader_id);

        builder.add("user_id", user_id);

        // The language preference is sent as a query parameter rather than a form field, so it is
        // not part of the signature input.
        String url = "https://shop.merchant-portal.example/app_interface/get_cashier_statistical_conditions?language="
                + PreferencesUtils.getString(this, "language");

        Request request = new Request.Builder().url(url).post(builder.build()).build();

        // enqueue runs the callbacks on a background thread, so they only build data and report
        // back through the handler.
        mOkHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                // A network failure shows the toast and closes the progress dialog through message
                // 1.
                info = getString(R.string.wangluoyc);
                handler.sendEmptyMessage(1);
            }

            @Override
            public void onResponse(Response response) {
                try {
                    String htmlStr = response.body().string();
                    Log.d("lxm", "htmlStr=" + htmlStr);

                    JSONObject json = new JSONObject(htmlStr);

                    // info is set before the status check so that message 1 can show the server's
                    // own message when status is n.
                    info = "" + json.optString("info");

                    if (json.optString("status").equals("n")) {// 返回错误
                        handler.sendEmptyMessage(1);
                    } else {
                        // Rows go into local lists and are handed to the main thread whole, so the
                        // adapter-backed lists are only modified there.
                        List<DataWater> rows1 = new ArrayList<DataWater>(), rows2 = new ArrayList<DataWater>(), rows3 = new ArrayList<DataWater>();
                        /* 创建全部，添加到rows1,rows2,rows3最前面 */
                        addall(rows1, pays_method);
                        addall(rows2, shop_ids);
                        addall(rows3, user_ids);

                        /* 数据流 */
                        JSONArray rootJson1 = new JSONArray(json.optString("order_pay_methods"));
                        // Each payment-method row takes its id and label from the object and is
                        // preselected when its id appeared in the incoming pays_method string.
                        for (int i = 0; i < rootJson1.length(); i++) {
                            dataWater = new DataWater();
                            dataWater.setMid(rootJson1.optJSONObject(i).optString("order_pay_method"));
                            dataWater.setName(rootJson1.optJSONObject(i).optString("order_pay_method_name"));
                            dataWater.setMchange(judge(payMethodIdList, rootJson1.optJSONObject(i).optString("order_pay_method")));
                            rows1.add(dataWater);
                        }
                        // A missing key makes optString return an empty string, which the
                        // JSONArray constructor rejects, so control lands in the catch below.
                        JSONArray rootJson2 = new JSONArray(json.optString("shop_lists"));
                        for (int i = 0; i < rootJson2.length(); i++) {
                            dataWater = new DataWater();
                            dataWater.setMid(rootJson2.optJSONObject(i).optString("shop_ids"));
                            dataWater.setName(rootJson2.optJSONObject(i).optString("shop_names"));
                            dataWater.setMchange(judge(shopIdList, rootJson2.optJSONObject(i).optString("shop_ids")));
                            rows2.add(dataWater);
                        }
                        JSONArray rootJson3 = new JSONArray(json.optString("users_lists"));
                        for (int i = 0; i < rootJson3.length(); i++) {
                            dataWater = new DataWater();
                            dataWater.setMid(rootJson3.optJSONObject(i).optString("user_ids"));
                            dataWater.setName(rootJson3.optJSONObject(i).optString("user_names"));
                            dataWater.setMchange(judge(userIdList, rootJson3.optJSONObject(i).optString("user_ids")));
                            rows3.add(dataWater);
                        }
                        handler.obtainMessage(2, new Object[]{rows1, rows2, rows3}).sendToTarget();
                    }
                } catch (Exception e) {
                    // Any parse error, including a missing list key, is reported the same way as a
                    // network failure.
                    info = getString(R.string.wangluoyc);
                    handler.sendEmptyMessage(1);
                }
            }

        });
    }

    @SuppressWarnings("unused")
    private void doNextSleepQuestion() {
        // Starts a thread that sleeps two seconds and then sends message 13 once; the break ends
        // the loop after its first pass, including after an interruption.
        new Thread() {
            public void run() {
                boolean isLive = true;
                while (isLive) {
                    try {
                        sleep(2000);
                        handler.sendEmptyMessage(13);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    break;
                }
            }
        }.start();
    }

}
