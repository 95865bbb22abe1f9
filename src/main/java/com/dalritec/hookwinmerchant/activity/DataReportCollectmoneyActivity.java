/*
 * Shows a paged, pull-to-refresh list of cashier transaction records for a date range with
 * optional staff, shop and payment filters, and shows the range total above the list. Each load
 * goes through postData, which signs the filter fields, posts them with OkHttp and parses the JSON
 * reply into rows on the callback thread. Results reach the UI only as messages to handler: 1
 * shows a toast, 2 appends rows, 3 stops load-more and 4 starts it. The number of loaded rows is
 * also the request offset, so every filter or date change clears list_data, resets pageId and
 * count, and reloads from zero.
 */
package com.dalritec.hookwinmerchant.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dalritec.hookwinmerchant.BaseActivity;
import com.dalritec.hookwinmerchant.R;
import com.dalritec.hookwinmerchant.adapter.DataReportCollectmoneyAdapter;
import com.dalritec.hookwinmerchant.model.DataFlowingWater;
import com.dalritec.hookwinmerchant.model.DataWater;
import com.dalritec.hookwinmerchant.refresh_lib.SimpleFooter;
import com.dalritec.hookwinmerchant.refresh_lib.SimpleHeader;
import com.dalritec.hookwinmerchant.refresh_lib.ZrcListView;
import com.dalritec.hookwinmerchant.util.PreferencesUtils;
import com.dalritec.hookwinmerchant.util.Sign;
import com.dalritec.hookwinmerchant.util.SignPut;
import com.dalritec.hookwinmerchant.view.DataReportChangePopupWindow;
import com.dalritec.hookwinmerchant.view.DoubleDatePickerDialog;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 数据报表-流水-收银流水页面
 */
public class DataReportCollectmoneyActivity extends BaseActivity {
    ZrcListView lv_data;
    TextView tv_all, tv_time;
    LinearLayout ll_time;
    Button btn_screen;

    DataReportCollectmoneyAdapter dataAdapter;
    List<DataFlowingWater> list_data;
    List<DataWater> list_popupWindow;
    DataWater dataWater;
    DataFlowingWater datawater;
    /**
     * Labels for the six report types; an entry's index is its id in the popup list, and index 4
     * uses the same string as this screen's title.
     */
    String[] dataname = new String[6];
    /**
     * Index into dataname of this screen's report type; it picks the selected popup entry and is
     * sent as sb to the detail screen.
     */
    int reportType = 4;
    /**
     * Start (…1) and end (…2) of the range; months are stored 1-based, unlike Calendar and
     * DatePicker, so they are shifted by one when read from or passed to those.
     */
    int year1 = 0;
    int monthOfYear1 = 0;
    int dayOfMonth1 = 0;
    int year2 = 0;
    int monthOfYear2 = 0;
    int dayOfMonth2 = 0;
    DataReportChangePopupWindow dataReportChangePopupWindow;


    String user_ids = "";//职员id
    String shop_ids = "";//门店id
    String pays_method = "";//付款方式
    String end_date = "";
    String start_date = "";

    /**
     * Range total and last server message; both are written on the OkHttp callback thread before
     * handler shows them.
     */
    String money_all = "";
    String info = "";
    String trader_id = "";
    String shop_id = "";
    String user_id = "";
    /**
     * -1 while the first reply for the current query is pending and the progress dialog is up;
     * handler sets it to 0 when that reply or failure arrives.
     */
    private int pageId = -1;
    /**
     * Total row count reported by the server; loadMore and the more flag in onResponse compare the
     * list size against it.
     */
    private int count = 0;//总条目数
    private Handler mHandler;
    public ProgressDialog pd = null;
    Intent intent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.data_report_collectmoney_activity);
        initData();
        initView();
        initLoad();
    }

    private void initData() {
        dataname[0] = getResources().getString(R.string.dianpls);
        dataname[1] = getResources().getString(R.string.jifls);
        dataname[2] = getResources().getString(R.string.chongzls);
        dataname[3] = getResources().getString(R.string.chongcls);
        dataname[4] = getResources().getString(R.string.shouyls);
        dataname[5] = getResources().getString(R.string.shangpxsls);

        pd = new ProgressDialog(DataReportCollectmoneyActivity.this);
        pd.setMessage(getResources().getString(R.string.zhengzjz));

        list_data = new ArrayList<DataFlowingWater>();
        list_popupWindow = new ArrayList<DataWater>();
        for (int i = 0; i < dataname.length; i++) {
            dataWater = new DataWater();
            // Only the entry whose index equals reportType starts as selected.
            dataWater.setMchange(reportType == i);
            dataWater.setMid(i + "");
            dataWater.setName(dataname[i]);
            list_popupWindow.add(dataWater);
        }
        dataReportChangePopupWindow = new DataReportChangePopupWindow(this, list_popupWindow);
        Calendar c = Calendar.getInstance();
        // Default range runs from the 1st of the current month to today, e.g. on the 15th of a
        // month it covers days 1 to 15 of that month.
        if (year1 == 0) {
            year1 = c.get(Calendar.YEAR);
            // Calendar.MONTH is zero-based, hence the +1.
            monthOfYear1 = c.get(Calendar.MONTH) + 1;
            dayOfMonth1 = 1;
            year2 = c.get(Calendar.YEAR);
            monthOfYear2 = c.get(Calendar.MONTH) + 1;
            dayOfMonth2 = c.get(Calendar.DAY_OF_MONTH);
        }
    }

    private void initView() {
        TextView tv_title = (TextView) findViewById(R.id.top_title2);
        tv_title.setText(getResources().getString(R.string.shouyls));
        LinearLayout ll_title = (LinearLayout) findViewById(R.id.ll_title2);

        btn_screen = (Button) findViewById(R.id.top_btn_bj2);
        tv_all = (TextView) findViewById(R.id.tv_drcollectmoneya_all);
        tv_time = (TextView) findViewById(R.id.tv_drcollectmoneya_date);
        ll_time = (LinearLayout) findViewById(R.id.ll_drcollectmoneya_date);
        lv_data = (ZrcListView) findViewById(R.id.lv_drcollectmoneya_list);
        mHandler = new Handler();

        // 设置下拉刷新的样式（可选，但如果没有Header则无法下拉刷新）
        SimpleHeader header = new SimpleHeader(this);
        header.setTextColor(0xff0066aa);
        header.setCircleColor(0xff33bbee);
        lv_data.setHeadable(header);

        // 设置加载更多的样式（可选）
        SimpleFooter footer = new SimpleFooter(this);
        footer.setCircleColor(0xff33bbee);
        lv_data.setFootable(footer);

        // 设置列表项出现动画（可选）
        lv_data.setItemAnimForTopIn(R.anim.topitem_in);
        lv_data.setItemAnimForBottomIn(R.anim.bottomitem_in);

        // 下拉刷新事件回调（可选）
        lv_data.setOnRefreshStartListener(new ZrcListView.OnStartListener() {
            @Override
            public void onStart() {
                refresh();
            }
        });

        // 加载更多事件回调（可选）
        lv_data.setOnLoadMoreStartListener(new ZrcListView.OnStartListener() {
            @Override
            public void onStart() {
                loadMore();
            }
        });
        dataAdapter = new DataReportCollectmoneyAdapter(this, list_data);
        lv_data.setAdapter(dataAdapter);

        // The first page is requested here, before any user action; pageId is still -1, so handler
        // will dismiss the dialog when the reply comes.
        pd.show();
        postData();

        // Numbers are not zero-padded, e.g. month 3 prints as 3; postData builds its date strings
        // the same way.
        String textString = String.format("%d-%d-%d to %d-%d-%d", year1, monthOfYear1,
                dayOfMonth1, year2, monthOfYear2, dayOfMonth2);
        tv_time.setText(textString);

        ll_time.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                //日期选择控件
                new DoubleDatePickerDialog(DataReportCollectmoneyActivity.this, 0, new DoubleDatePickerDialog.OnDateSetListener() {

                    @Override
                    public void onDateSet(DatePicker startDatePicker, int startYear,
                                          int startMonthOfYear, int startDayOfMonth, DatePicker endDatePicker,
                                          int endYear, int endMonthOfYear, int endDayOfMonth) {
                        // 保存选择的两个日期并重新加载
                        year1 = startYear;
                        // DatePicker months are zero-based, so they are stored 1-based here.
                        monthOfYear1 = startMonthOfYear + 1;
                        dayOfMonth1 = startDayOfMonth;
                        year2 = endYear;
                        monthOfYear2 = endMonthOfYear + 1;
                        dayOfMonth2 = endDayOfMonth;
                        String textString = String.format("%d-%d-%d to %d-%d-%d", year1, monthOfYear1,
                                dayOfMonth1, year2, monthOfYear2, dayOfMonth2);
                        tv_time.setText(textString);
                        // Clearing the list makes postData send offset 0, and pageId -1 lets
                        // handler dismiss the dialog again for this first page.
                        list_data.clear();
                        dataAdapter.notifyDataSetChanged();
                        pageId = -1;
                        count = 0;
                        pd.show();
                        postData();
                    }
                }, year1, monthOfYear1 - 1, dayOfMonth1, year2, monthOfYear2 - 1, dayOfMonth2, true).show();
            }
        });


        btn_screen.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                intent = new Intent();
                intent.setClass(DataReportCollectmoneyActivity.this, DataReportCollectmoneyScreenActivity.class);
                intent.putExtra("user_ids", user_ids);
                intent.putExtra("shop_ids", shop_ids);
                intent.putExtra("pays_method", pays_method);
                // Request code 11; onActivityResult reads the filters only when the screen also
                // answers with result code 11.
                startActivityForResult(intent, 11);
            }
        });
        ll_title.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                //显示下拉选择窗口
                dataReportChangePopupWindow.showWindow(v);
            }
        });

        lv_data.setOnItemClickListener(new ZrcListView.OnItemClickListener() {
            @Override
            public void onItemClick(ZrcListView parent, View view, final int position, long id) {
                intent = new Intent();
                intent.setClass(DataReportCollectmoneyActivity.this, DataReportDetailsActivity.class);
                // The detail screen gets the report type and the tapped row; putSerializable
                // requires DataFlowingWater to be Serializable.
                intent.putExtra("sb", reportType);
                Bundle bundle = new Bundle();
                bundle.putSerializable("water", list_data.get(position));
                intent.putExtras(bundle);
                startActivity(intent);
            }
        });
    }

    private void initLoad() {
    }

    private void dataLoad() {
        tv_all.setText(money_all);
    }

    // 刷新
    private void refresh() {
        // Runs after a one-second delay on the main-thread Handler.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // While the first reply is still pending, the dialog is shown and the request is
                // sent again; otherwise the current rows are kept as they are.
                if (pageId == -1) {
                    pd.show();
                    postData();
                    // The header is marked successful at once; the reply arrives later through
                    // handler.
                    lv_data.setRefreshSuccess(getResources().getString(R.string.jiazcg));
                } else if (pageId >= 0) {
                    if (list_data.size() == 0) {
                        // An empty list means offset 0, so this requests the first page again.
                        postData();
                    }
                    lv_data.setRefreshSuccess(getResources().getString(R.string.jiazcg));
                }

            }
        }, 1 * 1000);
    }

    // 加载更多
    private void loadMore() {
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // A page is requested only while fewer rows are held than count; e.g. with count
                // 25 and 20 rows, offset 20 fetches the last 5.
                if (list_data.size() < count) {
                    postData();
                    lv_data.setLoadMoreSuccess();
                } else {
                    lv_data.stopLoadMore();
                }
            }
        }, 1 * 1000);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 11:
                // Any other result code leaves the filters and the current list untouched.
                if (resultCode == 11) {
                    user_ids = data.getStringExtra("user_ids");
                    shop_ids = data.getStringExtra("shop_ids");
                    pays_method = data.getStringExtra("pays_method");
                    // The date label is rewritten with the unchanged range.
                    String textString = String.format("%d-%d-%d to %d-%d-%d", year1, monthOfYear1,
                            dayOfMonth1, year2, monthOfYear2, dayOfMonth2);
                    tv_time.setText(textString);
                    Log.d("dbg", "2 user_ids=" + user_ids + ";shop_ids=" + shop_ids + ";pays_method=" + pays_method);
                    // Same reset as a date change: an empty list, offset 0 and the first-load
                    // dialog path.
                    list_data.clear();
                    dataAdapter.notifyDataSetChanged();
                    pageId = -1;
                    count = 0;
                    pd.show();
                    postData();
                }
                break;

            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);

    }

    public void postData() {
        // Built from the stored 1-based fields without padding, e.g. month 3 and day 5 give
        // yyyy-3-5.
        end_date = year2 + "-" + monthOfYear2 + "-" + dayOfMonth2;
        start_date = year1 + "-" + monthOfYear1 + "-" + dayOfMonth1;
        // Account ids are read from preferences again on each call.
        trader_id = PreferencesUtils.getString(this, "trader_id");
        user_id = PreferencesUtils.getString(this, "user_id");
        shop_id = PreferencesUtils.getString(this, "user_shop_ids");

        // The eleven fields are joined in alphabetical key order to form the signed string; the
        // form body carries the same values, so a field added or changed in one must be matched in
        // the other, offset and limit included.
        String signString = SignPut.put("appid", "android") +
                SignPut.put("end_date", end_date) +
                SignPut.put("limit", "10") +
                SignPut.put("offset", list_data.size() + "") +
                SignPut.put("pays_method", pays_method) +
                SignPut.put("shop_id", shop_id) +
                SignPut.put("shop_ids", shop_ids) +
                SignPut.put("start_date", start_date) +
                SignPut.put("trader_id", trader_id) +
                SignPut.put("user_id", user_id) +
                SignPut.put("user_ids", user_ids);

        String sign = Sign.sign(signString);
        // offset is the number of rows already loaded and limit sets pages of 10, e.g. after two
        // full pages offset is 20.
        RequestBody body = new FormEncodingBuilder()
                .add("appid", "android")
                .add("sign", sign)
                .add("shop_id", shop_id)
                .add("trader_id", trader_id)
                .add("user_id", user_id)
                .add("limit", "10")
                .add("offset", list_data.size() + "")
                .add("user_ids", user_ids)
                .add("shop_ids", shop_ids)
                .add("pays_method", pays_method)
                .add("end_date", end_date)
                .add("start_date", start_date)
                .build();
        // The stored language goes into the query string; OkHttp runs this callback on a
        // background thread, not the main thread.
        Request request = new Request.Builder().url("https://shop.merchant.example/app_interface/get_cashier_water?language=" + PreferencesUtils.getString(DataReportCollectmoneyActivity.this, "language")).post(body).build();
        mOkHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                info = getString(R.string.wangluoyc);
                // On failure the info toast is shown (message 1) and the load-more footer is
                // stopped (message 3).
                handler.sendEmptyMessage(1);
                handler.sendEmptyMessage(3);
            }

            @Override
            public void onResponse(Response response) {
                try {
                    String htmlStr = response.body().string();
                    Log.d("dbg", "htmlStr=" + htmlStr);
                    JSONObject json = new JSONObject(htmlStr);
                    info = json.optString("info") + "";
                    // Status n sets the total to zero and stops load-more without adding rows or
                    // changing count.
                    if (json.optString("status").equals("n")) {
                        money_all = "0.00" + "元";
                        handler.sendEmptyMessage(1);
                        handler.sendEmptyMessage(3);
                    } else {
                        // A missing or non-numeric count throws here and lands in the catch below,
                        // as does a missing or malformed cashier_water array.
                        count = Integer.valueOf(json.optString("count"));
                        money_all = json.optString("all_money") + "";
                        JSONArray rootJson = new JSONArray(json.optString("cashier_water"));
                        // Rows are gathered in a local list and passed to handler, so list_data is
                        // only changed on the main thread.
                        List<DataFlowingWater> rows = new ArrayList<DataFlowingWater>();
                        for (int i = 0; i < rootJson.length(); i++) {
                            datawater = new DataFlowingWater();
                            datawater.setMdate(rootJson.optJSONObject(i).optString("date"));
                            datawater.setMorderNumber(rootJson.optJSONObject(i).optString("order_code"));
                            datawater.setMmemberOrFit(rootJson.optJSONObject(i).optString("member"));
                            datawater.setMoperator(rootJson.optJSONObject(i).optString("user"));
                            datawater.setMsettlementMethod(rootJson.optJSONObject(i).optString("paymethod"));
                            datawater.setmAmountMoney(rootJson.optJSONObject(i).optString("pay_money"));
                            datawater.setMshopname(rootJson.optJSONObject(i).optString("shop"));
                            rows.add(datawater);
                        }
                        // Decides the footer state, e.g. with count 25 the first page gives
                        // 0+10<25 and starts load-more, while the third gives 20+5, not below 25,
                        // and stops it.
                        boolean more = list_data.size() + rows.size() < count;
                        handler.obtainMessage(2, rows).sendToTarget();
                        if (more) {
                            handler.sendEmptyMessage(4);
                        } else {
                            handler.sendEmptyMessage(3);
                        }
                    }
                } catch (Exception e) {
                    // After a parse error count is 0, so loadMore fetches nothing until a new
                    // query resets the list; the wangluoyc message is shown.
                    count = 0;
                    info = getString(R.string.wangluoyc);
                    handler.sendEmptyMessage(1);
                    handler.sendEmptyMessage(3);
                }
            }
        });
    }

    /**
     * Created with the activity on the main thread, so its messages run there; case 2 is the only
     * place rows are added to list_data.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    // Only the first reply of a query dismisses the dialog; later pages find
                    // pageId already at 0.
                    if (pageId == -1) {
                        pd.cancel();
                        pageId = 0;
                    }
                    // Updates the total label from money_all, which the callback set before
                    // sending the message.
                    dataLoad();
                    Toast.makeText(DataReportCollectmoneyActivity.this, info, Toast.LENGTH_SHORT).show();
                    break;
                case 2:
                    if (pageId == -1) {
                        pd.cancel();
                        pageId = 0;
                    }
                    dataLoad();
                    // The cast matches the row list that onResponse sends as obj.
                    list_data.addAll((List<DataFlowingWater>) msg.obj);
                    dataAdapter.notifyDataSetChanged();
                    break;
                case 3:
                    // Sent on failure, on status n and once the last page has arrived.
                    lv_data.stopLoadMore();
                    break;
                case 4:
                    // Sent only when the loaded rows plus this page remain below count.
                    lv_data.startLoadMore();
                    break;
                default:
                    break;
            }
        }
    };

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
