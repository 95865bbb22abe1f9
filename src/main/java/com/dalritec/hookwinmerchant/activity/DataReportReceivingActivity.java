/*
 * Shows a paged report of received payments, each row a payment method and amount, with a grand
 * total, for a date range and optional user, shop and pay-method filters. postData posts a signed
 * form whose offset is the number of rows already held, and its OkHttp callback parses the JSON on
 * a worker thread and reports back through handler, which appends rows, shows the total and drives
 * the progress dialog and load-more footer. The date picker, the filter screen, pull-to-refresh
 * and load-more all end in postData. A new date range or new filters first clear the list and
 * reset pageId and count, so paging restarts at offset 0.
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
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dalritec.hookwinmerchant.BaseActivity;
import com.dalritec.hookwinmerchant.R;
import com.dalritec.hookwinmerchant.adapter.DataReportReceivingAdapter;
import com.dalritec.hookwinmerchant.model.DataWater;
import com.dalritec.hookwinmerchant.model.Receiving;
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

public class DataReportReceivingActivity extends BaseActivity {
    Button btn_screen;
    TextView tv_all;
    TextView tv_time;
    LinearLayout ll_time;
    ZrcListView lv_data;
    DataReportReceivingAdapter dataAdapter;
    List<Receiving> list_data;
    List<DataWater> list_popupWindow;
    DataReportChangePopupWindow dataReportChangePopupWindow;
    Receiving receiving;
    DataWater dataWater;
    Intent intent;
    /**
     * Display names for the three report types offered in the switcher popup; filled from string
     * resources in initData.
     */
    String[] dataname = new String[3];
    /**
     * Id of the report this screen shows; the popup entry whose id equals it (11, the second
     * entry) is marked as the current one.
     */
    int reportType = 11;
    /**
     * Start and end of the date range, with months kept 1-based; zero until initData fills in
     * defaults.
     */
    int year1 = 0;
    int monthOfYear1 = 0;
    int dayOfMonth1 = 0;
    int year2 = 0;
    int monthOfYear2 = 0;
    int dayOfMonth2 = 0;
    /**
     * Filters returned by the filter screen; sent unchanged and included in the signature, empty
     * until a filter is chosen.
     */
    String user_ids = "";
    String shop_ids = "";
    String pays_method = "";

    String end_date = "";
    String start_date = "";
    String money_all = "";
    String info = "";

    String trader_id = "";
    String shop_id = "";
    String user_id = "";

    private Handler mHandler;

    /**
     * -1 while the first page of the current query has not arrived; handler sets it to 0 on the
     * first reply, success or error, and also cancels the dialog then.
     */
    private int pageId = -1;
    /**
     * Total row count reported by the server for the current query; loadMore compares it with the
     * rows held to decide whether another page exists.
     */
    private int count = 0;

    public ProgressDialog pd = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.data_report_receiving_activity);
        // Order matters: initView shows pd and calls postData, which need the dialog, lists and
        // default dates that initData prepares.
        initData();
        initView();
        initLoad();
    }

    private void initData() {
        dataname[0] = getResources().getString(R.string.xiaosbb);
        dataname[1] = getResources().getString(R.string.shouktj);
        dataname[2] = getResources().getString(R.string.yuangyjbb);
        pd = new ProgressDialog(this);
        pd.setMessage(getResources().getString(R.string.zhengzjz));
        list_data = new ArrayList<>();
        list_popupWindow = new ArrayList<>();
        for (int i = 0; i < dataname.length; i++) {
            dataWater = new DataWater();
            // Ids run 10, 11, 12 for i = 0..2, so with reportType 11 only the second entry is
            // flagged.
            dataWater.setMchange(reportType == i + 10);
            dataWater.setMid("" + (i + 10));
            dataWater.setName(dataname[i]);
            list_popupWindow.add(dataWater);
        }
        dataReportChangePopupWindow = new DataReportChangePopupWindow(this, list_popupWindow);
        Calendar c = Calendar.getInstance();
        // Defaults to the first day of the current month up to today; Calendar.MONTH is 0-based,
        // hence the +1.
        if (year1 == 0) {
            year1 = c.get(Calendar.YEAR);
            monthOfYear1 = c.get(Calendar.MONTH) + 1;
            dayOfMonth1 = 1;

            year2 = c.get(Calendar.YEAR);
            monthOfYear2 = c.get(Calendar.MONTH) + 1;
            dayOfMonth2 = c.get(Calendar.DAY_OF_MONTH);
        }
    }

    private void initView() {
        TextView tv_title = (TextView) findViewById(R.id.top_title2);
        tv_title.setText(getResources().getString(R.string.shouktj));
        LinearLayout ll_title = (LinearLayout) findViewById(R.id.ll_title2);
        btn_screen = (Button) findViewById(R.id.top_btn_bj2);
        tv_all = (TextView) findViewById(R.id.tv_drreceivinga_all);
        tv_time = (TextView) findViewById(R.id.tv_drreceivinga_date);
        ll_time = (LinearLayout) findViewById(R.id.ll_drreceivinga_date);
        lv_data = (ZrcListView) findViewById(R.id.lv_drreceivinga_list);
        mHandler = new Handler();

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

        lv_data.setOnRefreshStartListener(new ZrcListView.OnStartListener() {
            @Override
            public void onStart() {
                refresh();
            }
        });

        lv_data.setOnLoadMoreStartListener(new ZrcListView.OnStartListener() {
            @Override
            public void onStart() {
                loadMore();
            }
        });

        // The adapter shares list_data, so any change to that list must be followed by
        // notifyDataSetChanged.
        dataAdapter = new DataReportReceivingAdapter(this, list_data);
        lv_data.setAdapter(dataAdapter);
        // First page of the default range; the dialog stays up until handler receives the first
        // message.
        pd.show();
        postData();
        String textString = String.format("%d-%d-%d to %d-%d-%d", year1, monthOfYear1, dayOfMonth1, year2,
                monthOfYear2, dayOfMonth2);
        tv_time.setText(textString);
        ll_time.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker works with 0-based months, so the stored months are passed minus one
                // and the chosen ones stored plus one.
                new DoubleDatePickerDialog(DataReportReceivingActivity.this, 0, new DoubleDatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker startDatePicker, int startYear, int startMonthOfYear, int startDayOfMonth, DatePicker endDatePicker, int endYear, int endMonthOfYear, int endDayOfMonth) {
                        year1 = startYear;
                        monthOfYear1 = startMonthOfYear + 1;
                        dayOfMonth1 = startDayOfMonth;

                        year2 = endYear;
                        monthOfYear2 = endMonthOfYear + 1;
                        dayOfMonth2 = endDayOfMonth;
                        String textString = String.format("%d-%d-%d to %d-%d-%d", year1, monthOfYear1, dayOfMonth1, year2,
                                monthOfYear2, dayOfMonth2);
                        tv_time.setText(textString);
                        // Clearing before postData makes the request offset 0; pageId -1 lets the
                        // first reply close the dialog again.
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
                intent.setClass(DataReportReceivingActivity.this, DataReportReceivingScreenActivity.class);
                intent.putExtra("user_ids", user_ids);
                intent.putExtra("shop_ids", shop_ids);
                intent.putExtra("pays_method", pays_method);
                // Request code 11 is matched in onActivityResult, which also expects result code
                // 11.
                startActivityForResult(intent, 11);
            }
        });
        ll_title.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dataReportChangePopupWindow.showWindow(v);
            }
        });
    }

    private void initLoad() {
    }

    private void dataLoad() {
        tv_all.setText(money_all);
    }

    private void refresh() {
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // No first reply yet: reload with the dialog. Otherwise reload only when the list
                // is empty, so a pull on a filled list just collapses the header.
                if (pageId == -1) {
                    pd.show();
                    postData();
                    lv_data.setRefreshSuccess(getResources().getString(R.string.jiazcg)); // 添加数据后 调用此方法 收起下拉刷新的 view
                } else if (pageId >= 0) {
                    if (list_data.size() == 0) {
                        postData();
                    }
                    lv_data.setRefreshSuccess(getResources().getString(R.string.jiazcg)); // 添加数据后 调用此方法 收起下拉刷新的 view
                }
            }
        }, 1000);
    }

    private void loadMore() {
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Another page exists while fewer rows are held than count; postData then uses
                // list_data.size() as the offset.
                if (list_data.size() < count) {
                    postData();
                    lv_data.setLoadMoreSuccess();
                } else {
                    lv_data.stopLoadMore();
                }
            }
        }, 1000);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 11:
                // Only result code 11 carries new filters; any other result leaves the current
                // query and list untouched.
                if (resultCode == 11) {
                    user_ids = data.getStringExtra("user_ids");
                    shop_ids = data.getStringExtra("shop_ids");
                    pays_method = data.getStringExtra("pays_method");
                    String textString = String.format("%d-%d-%d to %d-%d-%d", year1, monthOfYear1, dayOfMonth1, year2,
                            monthOfYear2, dayOfMonth2);
                    tv_time.setText(textString);
                    Log.d("dev", "2 user_ids=" + user_ids + ";shop_ids=" + shop_ids + ";pays_method=" + pays_method);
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

    /**
     * Created on the main thread, so the network callback uses it to pass results to the UI
     * thread. Messages: 1 shows the total and the info text as a toast, 2 appends the row list in
     * obj, 3 stops and 4 starts the load-more footer.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    if (pageId == -1) {
                        pd.cancel();
                        pageId = 0;
                    }
                    dataLoad();
                    Toast.makeText(DataReportReceivingActivity.this, info, Toast.LENGTH_SHORT).show();
                    break;
                case 2:
                    if (pageId == -1) {
                        pd.cancel();
                        pageId = 0;
                    }
                    dataLoad();
                    // Rows are added here rather than in the callback, so list_data only changes
                    // on the main thread.
                    list_data.addAll((List<Receiving>) msg.obj);
                    dataAdapter.notifyDataSetChanged();
                    break;
                case 3:
                    lv_data.stopLoadMore();
                    break;
                case 4:
                    lv_data.startLoadMore();
                    break;
                default:
                    break;
            }
        }
    };

    public void postData() {
        // Date parts are joined without zero padding, e.g. month 3 and day 1 give "-3-1", not
        // "-03-01".
        end_date = year2 + "-" + monthOfYear2 + "-" + dayOfMonth2;
        start_date = year1 + "-" + monthOfYear1 + "-" + dayOfMonth1;

        trader_id = PreferencesUtils.getString(this, "trader_id");
        user_id = PreferencesUtils.getString(this, "user_id");
        shop_id = PreferencesUtils.getString(this, "user_shop_ids");
        // Signed over the same values sent in the form, listed in alphabetical key order; page
        // size is fixed at 100 and the offset is the number of rows already held.
        String sign = Sign.sign(SignPut.put("appid", "android") + SignPut.put("end_date", end_date) + SignPut.put("limit", "100") + SignPut.put("offset", "" + list_data.size()) + SignPut.put("pays_method", pays_method) + SignPut.put("shop_id", shop_id) + SignPut.put("shop_ids", shop_ids) + SignPut.put("start_date", start_date) + SignPut.put("trader_id", trader_id) + SignPut.put("user_id", user_id) + SignPut.put("user_ids", user_ids));
        //提交参数
        RequestBody formBody = new FormEncodingBuilder()
                .add("appid", "android").add("sign", sign).add("shop_id", shop_id).add("trader_id", trader_id).add("user_id", user_id).add("limit", "100").add("offset", "" + list_data.size()).add("user_ids", user_ids).add("shop_ids", shop_ids).add("pays_method", pays_method).add("end_date", end_date).add("start_date", start_date)
                .build();
        Request request = new Request.Builder()
                .url("https://shop.merchant.example/app_interface/get_cashier_statistical?language=" + PreferencesUtils.getString(this, "language"))
                .post(formBody)
                .build();
        mOkHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                info = getString(R.string.wangluoyc);
                handler.sendEmptyMessage(1);
                handler.sendEmptyMessage(3);
            }

            @Override
            public void onResponse(Response response) {
                try {
                    String htmlStr = response.body().string();
                    Log.d("dev", "htmlStr=" + htmlStr);
                    JSONObject json = new JSONObject(htmlStr);
                    info = "" + json.optString("info");
                    // A status of "n" means the server refused the query: the total shows "--" and
                    // the server's info text is shown as a toast.
                    if (json.optString("status").equals("n")) {
                        money_all = "--";
                        handler.sendEmptyMessage(1);
                        handler.sendEmptyMessage(3);
                    } else {
                        // A missing or non-numeric count makes Integer.valueOf throw, which lands
                        // in the catch below and is handled like a network error.
                        count = Integer.valueOf(json.optString("count"));
                        // An empty all_money is shown as "--".
                        money_all = ("" + json.optString("all_money")).equals("") ? "--" : "" + json.optString("all_money");
                        JSONArray rootJson = new JSONArray(json.optString("cashier_statistical"));
                        List<Receiving> rows = new ArrayList<Receiving>();
                        for (int i = 0; i < rootJson.length(); i++) {
                            receiving = new Receiving();
                            receiving.setMmode(rootJson.optJSONObject(i).optString("paymethod"));
                            receiving.setMmoney(rootJson.optJSONObject(i).optString("pay_money"));
                            rows.add(receiving);
                        }
                        // Worked out before the rows are appended, so both sizes are added: with 0
                        // rows held, 100 received and a count of 250, 100 < 250 and the footer is
                        // restarted with message 4.
                        boolean more = list_data.size() + rows.size() < count;
                        handler.obtainMessage(2, rows).sendToTarget();
                        if (more) {
                            handler.sendEmptyMessage(4);
                        } else {
                            handler.sendEmptyMessage(3);
                        }
                    }
                } catch (Exception e) {
                    // Zeroing count makes the next loadMore stop instead of asking for more pages.
                    count = 0;
                    info = getString(R.string.wangluoyc);
                    handler.sendEmptyMessage(1);
                    handler.sendEmptyMessage(3);
                }
            }
        });
    }

    /*
    * 延迟两秒后向 handler 发送消息 13
    * */
    private void doNextSleepQuestion() {
        // The loop body runs once: after one 2-second sleep it sends message 13 and breaks, and
        // handler has no case for 13, so it falls to the default branch.
        new Thread() {
            @Override
            public void run() {
                boolean isLive = true;
                while (isLive) {
                    try {
                        Thread.sleep(2000);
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
