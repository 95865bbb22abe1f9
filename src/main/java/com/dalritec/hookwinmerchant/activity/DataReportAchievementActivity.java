/*
 * Employee performance report screen: it shows a total and a paged list of each employee's role,
 * results and commission for a date range, optionally narrowed by employee and shop filters.
 * initData builds the three report-switch popup entries and defaults the range to the first of the
 * current month through today; initView wires the list, date picker, filter button and popup, then
 * starts the first load. postData posts a signed form whose offset is the current list size and
 * whose limit is 100, and its background callback hands results to handler, which on the main
 * thread appends rows, updates the total and stops or reopens load-more. pageId stays -1 until the
 * first reply closes the progress dialog, and each change of dates or filters clears the list,
 * resets pageId and count, and reloads from offset 0.
 */
package com.dalritec.hookwinmerchant.activity;

import android.app.ProgressDialog;
import android.content.Context;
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
import com.dalritec.hookwinmerchant.adapter.DataReportAchievementAdapter;
import com.dalritec.hookwinmerchant.model.DataWater;
import com.dalritec.hookwinmerchant.model.Employee;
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
 * 员工业绩报表
 */
public class DataReportAchievementActivity extends BaseActivity {

    DataReportAchievementAdapter dataAdapter;

    DataReportChangePopupWindow dataReportChangePopupWindow;
    DataWater dataWater;
    Employee employee;
    private Handler mHandler;

    TextView tv_all, tv_time;
    LinearLayout ll_time;
    ZrcListView lv_data;
    Button btn_screen;//筛选
    List<DataWater> list_popupWindow;
    List<Employee> list_data;
    /**
     * Index i of these labels maps to popup entry id i + 10.
     */
    String[] dataname = new String[3];//数据名称
    /**
     * Compared against entry ids 10, 11 and 12, this value marks the third entry, the employee
     * report, as the current one.
     */
    int reportType = 12;//数据指定排列

    /**
     * Range bounds with 1-based months; 0 means not yet set, which initData replaces with
     * defaults.
     */
    int year1 = 0, monthOfYear1 = 0, dayOfMonth1 = 0, year2 = 0, monthOfYear2 = 0, dayOfMonth2 = 0;

    /**
     * Filter values returned by the filter screen; empty until one is applied, and sent to the
     * server as they are.
     */
    String cutdetail_user_id = "";
    String shop_ids = "";
    String end_date = "";
    String start_date = "";
    String money_all = "";
    String info = "";
    String trader_id ="";
    String shop_id = "";
    String user_id = "";

    /**
     * -1 while the first load of the current query is pending; handler sets it to 0 on the first
     * reply.
     */
    private int pageId = -1;
    /**
     * Total row count reported by the server; loadMore asks for another page only while the list
     * holds fewer rows.
     */
    private int count = 0;

    Intent intent;

    public ProgressDialog pd = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.data_report_achievement_activity);
        initData();
        initView();
        initLoad();
    }

    private void initData() {
        dataname[0] = getResources().getString(R.string.xiaosbb);//销售报表
        dataname[1] = getResources().getString(R.string.shouktj);//收款统计
        dataname[2] = getResources().getString(R.string.yuangyjbb);//员工业绩报表
        pd = new ProgressDialog(this);
        pd.setMessage(getResources().getString(R.string.zhengzjz));
        list_data = new ArrayList<Employee>();
        list_popupWindow = new ArrayList<DataWater>();
        for (int i = 0; i < dataname.length; i++) {
            dataWater = new DataWater();
            // Entry i gets id i + 10, so with reportType 12 only i = 2 receives setMchange(true).
            dataWater.setMchange(reportType == i + 10);
            dataWater.setMid(i + 10 + "");
            dataWater.setName(dataname[i]);
            list_popupWindow.add(dataWater);
        }
        dataReportChangePopupWindow = new DataReportChangePopupWindow(this, list_popupWindow);
        list_data = new ArrayList<Employee>();
        Calendar c = Calendar.getInstance();
        // Calendar.MONTH is 0-based, so one is added; during the third month MONTH is 2 and
        // monthOfYear1 becomes 3.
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
        tv_title.setText(getResources().getString(R.string.yuangyjbb));//员工业绩报表

        LinearLayout ll_title = (LinearLayout) findViewById(R.id.ll_title2);

        btn_screen = (Button) findViewById(R.id.top_btn_bj2);

        tv_all = (TextView) findViewById(R.id.tv_drachievementa_all);//总计业绩
        tv_time = (TextView) findViewById(R.id.tv_drachievementa_date);
        ll_time = (LinearLayout) findViewById(R.id.ll_drachievementa_date);
        lv_data = (ZrcListView) findViewById(R.id.lv_drachievementa_list);

        //设置下拉刷新的样式（可选，但如果没有Header则无法下拉刷新）
        mHandler = new Handler();
        SimpleHeader header = new SimpleHeader(this);
        header.setTextColor(0xff0066aa);
        header.setCircleColor(0xff33bbee);
        lv_data.setHeadable(header);

        //设置加载更多的样式（可选）
        SimpleFooter footer = new SimpleFooter(this);
        footer.setCircleColor(0xff33bbee);
        lv_data.setFootable(footer);

        // 设置列表项出现动画（可选）
        lv_data.setItemAnimForTopIn(R.anim.topitem_in);
        lv_data.setItemAnimForBottomIn(R.anim.bottomitem_in);
        //下拉刷新事件回调（可选）
        lv_data.setOnRefreshStartListener(new ZrcListView.OnStartListener() {
            @Override
            public void onStart() {
                refresh();
            }
        });

        //加载更多事件回调（可选）
        lv_data.setOnLoadMoreStartListener(new ZrcListView.OnStartListener() {
            @Override
            public void onStart() {
                loadMore();
            }
        });

        dataAdapter = new DataReportAchievementAdapter(this, list_data);
        lv_data.setAdapter(dataAdapter);

        // The dialog is closed by handler when the reply, or a failure, arrives.
        pd.show();
        postData();


        // Dates are shown without zero padding, the same way postData sends them.
        String textString = String.format("%d-%d-%d to %d-%d-%d", year1, monthOfYear1, dayOfMonth1, year2, monthOfYear2, dayOfMonth2);
        tv_time.setText(textString);

        ll_time.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DoubleDatePickerDialog dialog = new DoubleDatePickerDialog(DataReportAchievementActivity.this, 0,
                        new DoubleDatePickerDialog.OnDateSetListener() {
                            @Override
                            public void onDateSet(DatePicker startDatePicker, int startYear,
                                                  int startMonthOfYear, int startDayOfMonth, DatePicker endDatePicker,
                                                  int endYear, int endMonthOfYear, int endDayOfMonth) {
                                year1 = startYear;
                                // The picker reports 0-based months, so one is added before
                                // storing; the dialog is opened below with one subtracted for the
                                // same reason.
                                monthOfYear1 = startMonthOfYear + 1;
                                dayOfMonth1 = startDayOfMonth;
                                year2 = endYear;
                                monthOfYear2 = endMonthOfYear + 1;
                                dayOfMonth2 = endDayOfMonth;
                                String textString = String.format("%d-%d-%d to %d-%d-%d", year1, monthOfYear1, dayOfMonth1, year2, monthOfYear2, dayOfMonth2);
                                tv_time.setText(textString);
                                // A new range starts a fresh query: clearing the list makes the
                                // next offset 0, and pageId -1 lets the reply close the progress
                                // dialog again.
                                list_data.clear();
                                dataAdapter.notifyDataSetChanged();
                                pageId = -1;
                                count = 0;
                                pd.show();
                                postData();
                            }
                        }, year1, monthOfYear1 - 1, dayOfMonth1, year2, monthOfYear2 - 1, dayOfMonth2, true);
                dialog.show();
            }
        });


        btn_screen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                intent = new Intent();
                intent.setClass(DataReportAchievementActivity.this, DataReportAchievementScreenActivity.class);
                intent.putExtra("cutdetail_user_id", cutdetail_user_id);//筛选里员工
                intent.putExtra("shop_ids", shop_ids);//筛选里店铺id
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

    private void dataLoad(){
        tv_all.setText(money_all);
    }

    private void refresh() {
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // With pageId -1 the first load has not answered yet, so a new request is made
                // under the dialog; otherwise a request is made only when the list is empty, so
                // pulling down does not refetch rows already shown. Success is signalled at once,
                // before any reply.
                if (pageId == -1) {
                    pd.show();
                    postData();
                    lv_data.setRefreshSuccess(getResources().getString(R.string.jiazcg));
                } else if (pageId >= 0) {
                    if (list_data.size() == 0) {
                        postData();
                    }
                    lv_data.setRefreshSuccess(getResources().getString(R.string.jiazcg));
                }
            }
        }, 1000);
    }

    private void loadMore() {
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // postData uses the list size as offset, so each call here fetches the next page;
                // with 200 rows and count 250 it asks for offset 200.
                if (list_data.size() < count) {
                    postData();
                    lv_data.setLoadMoreSuccess();
                } else {
                    lv_data.stopLoadMore();
                }
            }
        }, 1000);
    }

    /**
     * Runs on the main thread: 1 shows the total and a toast of info, 2 appends a page of rows, 3
     * stops and 4 reopens the load-more footer.
     */
    Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    // Both 1 and 2 close the dialog and set pageId to 0 only on the first reply
                    // after a reset.
                    if (pageId == -1) {
                        pd.cancel();
                        pageId = 0;
                    }
                    dataLoad();
                    Toast.makeText(DataReportAchievementActivity.this, info, Toast.LENGTH_SHORT).show();
                    break;
                case 2:
                    if (pageId == -1) {
                        pd.cancel();
                        pageId = 0;
                    }
                    dataLoad();
                    // msg.obj is the List<Employee> built in postData's callback; appending here
                    // keeps the adapter's list changed only on the main thread.
                    list_data.addAll((List<Employee>) msg.obj);
                    dataAdapter.notifyDataSetChanged();
                    break;
                case 3:
                    lv_data.stopLoadMore();
                    break;

                case 4:
                    lv_data.startLoadMore();
                    break;
            }
        }
    };

    //从dp到px
    public int dip2px(Context context, float pxValue) {
        // Adding 0.5 before truncating rounds to nearest; at density 2.0, 10 gives 20.5 and then
        // 20.
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (pxValue * scale + 0.5f);
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        switch (requestCode) {
            case 11:
                // Only result code 11 applies the filters; any other result, such as a back press,
                // leaves filters and list unchanged.
                if (resultCode == 11) {
                    cutdetail_user_id = data.getStringExtra("cutdetail_user_id");
                    shop_ids = data.getStringExtra("shop_ids");
                    String textString = String.format("%d-%d-%d to %d-%d-%d", year1, monthOfYear1, dayOfMonth1, year2, monthOfYear2, dayOfMonth2);
                    tv_time.setText(textString);

                    Log.d("merchant", "2 cutdetail_user_id=" + cutdetail_user_id + ";shop_ids=" + shop_ids);

                    list_data.clear();
                    dataAdapter.notifyDataSetChanged();
                    pageId = -1;
                    count = 0;
                    pd.show();
                    postData();
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    public void postData() {

        // Sent as year-month-day without zero padding, so month 3 and day 5 end in "-3-5".
        end_date = year2 + "-"+monthOfYear2 +"-" +dayOfMonth2;
        start_date = year1 + "-"+monthOfYear1+"-"+dayOfMonth1;


        // The ids are re-read from preferences on every request.
        trader_id = PreferencesUtils.getString(this,"trader_id");
        user_id = PreferencesUtils.getString(this,"user_id");
        shop_id = PreferencesUtils.getString(this,"user_shop_ids");

        // Keys are concatenated in alphabetical order with the same values as the form below;
        // since offset is the current row count, a cleared list requests from 0. Any new form
        // field needs a matching entry here.
        String signStr = SignPut.put("appid", "android") + SignPut.put("cutdetail_user_id", cutdetail_user_id) +
                SignPut.put("end_date", end_date) + SignPut.put("limit", "100") + SignPut.put("offset", "" + list_data.size()) +
                SignPut.put("shop_id", shop_id) + SignPut.put("shop_ids", shop_ids) +
                SignPut.put("start_date", start_date) + SignPut.put("trader_id", trader_id) + SignPut.put("user_id", user_id);
        String sign = Sign.sign(signStr);

        RequestBody requestBody = new FormEncodingBuilder()
                .add("appid", "android")
                .add("sign", sign)
                .add("shop_id", shop_id)
                .add("trader_id", trader_id)
                .add("user_id", user_id)
                .add("limit", "100")
                .add("offset", "" + list_data.size())
                .add("cutdetail_user_id", cutdetail_user_id)
                .add("shop_ids", shop_ids)
                .add("end_date", end_date)
                .add("start_date", start_date)
                .build();
        Request request = new Request.Builder()
                .url("https://shop.example/app_interface/get_results_reports?language=" + PreferencesUtils.getString(this, "language"))
                .post(requestBody)
                .build();
        // The callbacks run on an OkHttp worker thread, so they only set fields and send messages
        // to handler; messages 1 then 3 report an error and stop load-more.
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
                    Log.d("merchant", "htmlStr=" + htmlStr);
                    JSONObject json = new JSONObject(htmlStr);
                    info = json.optString("info") + "";
                    if (json.optString("status").equals("n")) {
                        // A "n" status shows a fixed zero amount text and ends paging without
                        // changing the list.
                        money_all = " v0.00";
                        handler.sendEmptyMessage(1);
                        handler.sendEmptyMessage(3);
                    } else {
                        // A missing or non-numeric count throws, which lands in the catch below
                        // and resets count to 0.
                        count = Integer.valueOf(json.optString("count"));
                        money_all = json.optString("all_money") + "";
                        JSONArray rootJson = new JSONArray(json.optString("results_reports"));
                        List<Employee> rows = new ArrayList<Employee>();
                        for (int i = 0; i < rootJson.length(); i++) {
                            employee = new Employee();
                            employee.setMname(rootJson.optJSONObject(i).optString("user_name"));
                            employee.setMpost(rootJson.optJSONObject(i).optString("user_role"));
                            employee.setMachievement(rootJson.optJSONObject(i).optString("user_results"));
                            employee.setMcommissionmoney(rootJson.optJSONObject(i).optString("user_commission"));
                            rows.add(employee);
                        }
                        // Computed before message 2 appends rows, so both sizes are added: 100
                        // held, 100 received and count 250 give 200 < 250, so message 4 keeps
                        // load-more open.
                        boolean more = list_data.size() + rows.size() < count;
                        handler.obtainMessage(2, rows).sendToTarget();
                        if (more) {
                            handler.sendEmptyMessage(4);
                        } else {
                            handler.sendEmptyMessage(3);
                        }
                    }
                } catch (Exception e) {
                    // Zeroing count makes loadMore stop until the next reset.
                    count = 0;
                    info = getString(R.string.wangluoyc);
                    handler.sendEmptyMessage(1);
                    handler.sendEmptyMessage(3);
                }
            }
        });
    }

    //2秒后发送消息13
    private void doNextSleepQuestion() {
        new Thread() {
            public void run() {
                boolean isLive = true;
                if (isLive) {
                    try {
                        // Sleeping on a separate thread keeps the main thread free; an interrupt
                        // skips sending the message.
                        Thread.sleep(2000);
                        handler.sendEmptyMessage(13);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }

            ;
        }.start();

    }

}
