/*
 * Shows a paged list of top-up money records for a chosen date range, together with the top-up and
 * consumption totals the server returns. onCreate builds the report-switch menu and the default
 * range, wires up the list, pickers and buttons, shows a progress dialog and sends the first
 * request. postData posts the range, the filters and a paging offset as a signed form; its OkHttp
 * callback reaches the UI only by sending messages to handler. A date change or a returned filter
 * clears list_data and resets pageId and count before calling postData, because the request offset
 * is list_data's current size.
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
import com.dalritec.hookwinmerchant.adapter.DataReportRechargeAdapter;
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
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 数据报表-充值流水
 */
public class DataReportRechargeActivity extends BaseActivity {
    TextView tv_cz, tv_xf, tv_time;   //充值txt、消费txt、日期txt
    LinearLayout ll_time;             //时间选择条
    Button btn_screen;          //筛选
    ZrcListView lv_data;                //列表
    DataReportRechargeAdapter dataAdapter;
    DataFlowingWater datawater;
    List<DataFlowingWater> list_data;   //列表
    private Handler mHandler;

    Intent intent;
    /**
     * Six entries, one for each item in the report-switch popup; initData fills them from string
     * resources in a fixed order.
     */
    String[] dataname = new String[6];
    DataWater dataWater;
    List<DataWater> list_popupWindow;       //全局的数据报表
    DataReportChangePopupWindow dataReportChangePopupWindow;//全局的数据报表
    /**
     * Index of this screen's entry in the popup list. It is also passed to the details screen as
     * "sb"; entry 2 uses the same string resource as this screen's title.
     */
    int reportType = 2;         //数据报表类型

    /**
     * Months here are 1-based (1 to 12), while Calendar and the date picker use 0-based months, so
     * every hand-off adds or subtracts 1.
     */
    int year1 = 0, monthOfYear1 = 0, dayOfMonth1 = 0;   //开始的年、月、日
    int year2 = 0, monthOfYear2 = 0, dayOfMonth2 = 0;   //结束的年、月、日
    String shop_ids = "";       //店铺id
    String money_type = "";         //资金类型
    /**
     * Rebuilt from the year, month and day fields on every postData call, so setting them directly
     * has no lasting effect.
     */
    String end_date = "", start_date = "";      //时间段：start_date开始，end_date结束
    String money_cz = "", money_xf = "";        //充值、消费
    /**
     * Written by the network callback thread and read later by handler on the main thread when it
     * shows the toast.
     */
    String info="";//appi接口提示消息
    String trader_id="",shop_id="",user_id="";//固定参数
    /**
     * -1 means the first load is still pending behind the progress dialog; handler sets it to 0
     * once a response of either kind arrives. No shown code raises it above 0.
     */
    private int pageId = -1;            //加载第几页
    /**
     * Total row count reported by the server; loadMore and the "more" test compare the loaded row
     * count against it.
     */
    private int count = 0;              //订单总数
    public ProgressDialog pd = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.data_report_recharge_activity);
        // initData must run before initView, because initView builds the adapter on list_data and
        // formats the date fields that initData sets.
        initData();
        initView();
        initLoad();
    }

    /**
     * 初始化参数
     */
    private void initData() {
        dataname[0] = getResources().getString(R.string.dianpls);
        dataname[1] = getResources().getString(R.string.jifls);
        dataname[2] = getResources().getString(R.string.chongzls);
        dataname[3] = getResources().getString(R.string.chongcls);
        dataname[4] = getResources().getString(R.string.shouyls);
        dataname[5] = getResources().getString(R.string.shangpxsls);
        pd = new ProgressDialog(this);
        pd.setMessage(getResources().getString(R.string.zhengzjz));

        list_data = new ArrayList<>();//添加对象
        list_popupWindow = new ArrayList<>();       //全局的数据报表的item
        // Builds one menu item per report name and marks the item whose index equals reportType,
        // so with reportType 2 only the third item is flagged.
        for (int i = 0; i < dataname.length; i++) { //全局的数据报表的数据
            dataWater = new DataWater();
            dataWater.setMchange(reportType == i);
            dataWater.setMid("" + i);
            dataWater.setName(dataname[i]);
            list_popupWindow.add(dataWater);
        }
        dataReportChangePopupWindow = new DataReportChangePopupWindow(this, list_popupWindow);
        Calendar c = Calendar.getInstance();
        // The fields start at 0 and onCreate is the only caller, so this branch sets the default
        // range: day 1 of the current month through today. For example, on day 17 of month 5 the
        // range becomes 5-1 to 5-17 in the current year.
        if (year1==0) {
            year1 = c.get(Calendar.YEAR);
            // Calendar.MONTH is 0-based, so a value of 4 is stored here as month 5.
            monthOfYear1 = c.get(Calendar.MONTH)+1;
            dayOfMonth1 = 1;
            year2 = c.get(Calendar.YEAR);
            monthOfYear2 = c.get(Calendar.MONTH)+1;
            dayOfMonth2 = c.get(Calendar.DAY_OF_MONTH);
        }

    }

    /**
     * 初始化控件
     */
    private void initView() {
        TextView tv_title = (TextView) findViewById(R.id.top_title2);
        tv_title.setText(getResources().getString(R.string.chongzls));
        LinearLayout ll_title = (LinearLayout) findViewById(R.id.ll_title2);   //数据报表的标题
        btn_screen = (Button) findViewById(R.id.top_btn_bj2);
        tv_cz = (TextView) findViewById(R.id.tv_drrechargea_cz);
        tv_xf = (TextView) findViewById(R.id.tv_drrechargea_xf);
        tv_time = (TextView) findViewById(R.id.tv_drrechargea_date);
        ll_time = (LinearLayout) findViewById(R.id.ll_drrechargea_date);

        lv_data = (ZrcListView) findViewById(R.id.lv_drrechargea_list);


        // Only used to delay the refresh and load-more work by one second. It is separate from the
        // handler field, which processes the network result messages.
        mHandler = new Handler();
        SimpleHeader header = new SimpleHeader(this);
        header.setTextColor(0xFF0066AA);
        header.setCircleColor(0xFF33BBEE);
        lv_data.setHeadable(header);        //设置头部加载样式

        SimpleFooter footer = new SimpleFooter(this);
        footer.setCircleColor(0xFF33BBEE);
        lv_data.setFootable(footer);        //设置底部加载样式

        lv_data.setItemAnimForTopIn(R.anim.topitem_in);     //设置item进入样式
        lv_data.setItemAnimForBottomIn(R.anim.bottomitem_in);   //设置item进入样式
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


        dataAdapter = new DataReportRechargeAdapter(DataReportRechargeActivity.this, list_data);
        lv_data.setAdapter(dataAdapter);//添加listview的内容和样式
        // The dialog is shown before the request, and handler cancels it the first time a result
        // message arrives while pageId is still -1.
        pd.show();      //显示加载框
        postData();     //初始加载
        // Uses the same unpadded year-month-day format as the request dates, so month 3 day 5
        // appears as -3-5.
        String textString =String.format("%d-%d-%d to %d-%d-%d", year1, monthOfYear1, dayOfMonth1, year2, monthOfYear2, dayOfMonth2);
        tv_time.setText(textString);//开始加载时间
        ll_time.setOnClickListener(new View.OnClickListener() {     //日期
            @Override
            public void onClick(View view) {
                // The picker is opened at the current range, with the months converted back to
                // 0-based.
                new DoubleDatePickerDialog(DataReportRechargeActivity.this, 0, new DoubleDatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker startDatePicker, int startYear, int startMonthOfYear, int startDayOfMonth, DatePicker endDatePicker, int endYear, int endMonthOfYear, int endDayOfMonth) {
                        year1 = startYear;
                        // The picker returns 0-based months; adding 1 keeps the fields 1-based for
                        // display and for the request.
                        monthOfYear1 = startMonthOfYear+1;
                        dayOfMonth1 = startDayOfMonth;
                        year2 = endYear;
                        monthOfYear2 = endMonthOfYear+1;
                        dayOfMonth2 = endDayOfMonth;

                        String textString = String.format("%d-%d-%d to %d-%d-%d", year1, monthOfYear1, dayOfMonth1, year2, monthOfYear2, dayOfMonth2);
                        tv_time.setText(textString);

                        // Clearing the list first makes postData send offset 0. Resetting pageId
                        // to -1 means the next result message cancels the progress dialog shown
                        // below.
                        list_data.clear();
                        dataAdapter.notifyDataSetChanged();
                        pageId=-1;
                        count=0;
                        pd.show();//显示加载框
                        postData();//重新加载数据

                    }
                }, year1, monthOfYear1-1, dayOfMonth1, year2, monthOfYear2-1, dayOfMonth2, true).show();
            }
        });
        btn_screen.setOnClickListener(new View.OnClickListener() {      //筛选
            @Override
            public void onClick(View view) {
                intent = new Intent();
                intent.setClass(DataReportRechargeActivity.this, DataReportRechargeScreenActivity.class);
                // Passes the current filters so the filter screen can show them; onActivityResult
                // reads the new values back under request code 11.
                intent.putExtra("shop_ids", shop_ids);
                intent.putExtra("money_type", money_type);
                startActivityForResult(intent,11);
            }
        });
        ll_title.setOnClickListener(new View.OnClickListener() {        //全局的数据报表
            @Override
            public void onClick(View view) {
                dataReportChangePopupWindow.showWindow(view);
            }
        });
        lv_data.setOnItemClickListener(new ZrcListView.OnItemClickListener() {      //点击查看详情
            @Override
            public void onItemClick(ZrcListView parent, View view, int position, long id) {
                intent = new Intent();
                intent.setClass(DataReportRechargeActivity.this, DataReportDetailsActivity.class);
                intent.putExtra("sb", reportType);
                Bundle bundle = new Bundle();
                // The clicked row object is handed to the details screen as a Serializable extra,
                // along with reportType.
                bundle.putSerializable("water", list_data.get(position));
                intent.putExtras(bundle);
                startActivity(intent);
            }
        });

    }

    private void initLoad() {
    }

    /**
     * post后给相应控件赋值
     */
    private void dataLoad() {
        // The totals come from the latest response; on status "n" both are "0.00".
        tv_cz.setText(money_cz);
        tv_xf.setText(money_xf);
    }

    /**
     * 下拉刷新
     */
    private void refresh() {
        // The work is delayed by one second. setRefreshSuccess is called right after the request
        // is queued, not after its response arrives.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // While the first load is still pending, the list is already empty, so the refresh
                // only shows the dialog again and repeats the request at offset 0.
                if (pageId==-1) {
                    pd.show();//显示加载框
                    postData();//重新加载数据
                    lv_data.setRefreshSuccess(getResources().getString(R.string.jiazcg) ); //通知加载成功
                } else if (pageId>=0) {
                    // After the first load, the list is cleared so postData asks for offset 0
                    // again. pageId stays 0, so no dialog is shown.
                    list_data.clear();
                    dataAdapter.notifyDataSetChanged();
                    postData();//重新加载数据
                    lv_data.setRefreshSuccess(getResources().getString(R.string.jiazcg) ); //通知加载成功
                }
            }
        }, 1000);
    }

    /**
     * 上拉加载
     */
    private void loadMore() {
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Requests another page only while fewer rows are loaded than the server's count.
                // Once they are equal, the footer is stopped instead.
                if (list_data.size() < count) {
                    postData();//加载数据
                    lv_data.setLoadMoreSuccess();   //通知加载成功
                } else {
                    lv_data.stopLoadMore();
                }
            }
        }, 1000);
    }

    /*
    * 重写此方法，接收返回参数
    * */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 11:
                // Accepts only result code 11 from the filter screen; any other result leaves the
                // filters and the list unchanged.
                if (resultCode == 11) {
                    shop_ids = data.getStringExtra("shop_ids");
                    money_type = data.getStringExtra("money_type");
                    String textString =String.format("%d-%d-%d to %d-%d-%d", year1, monthOfYear1, dayOfMonth1, year2, monthOfYear2, dayOfMonth2);
                    tv_time.setText(textString);//开始加载时间
                    Log.d("lxm", "2 points_type=" + money_type + ";shop_ids=" + shop_ids);
                    list_data.clear();
                    dataAdapter.notifyDataSetChanged();
                    // Resets paging the same way as a date change, so the new filters are applied
                    // from offset 0 and the progress dialog is cancelled by the next result
                    // message.
                    pageId=-1;
                    count=0;
                    pd.show();//显示加载框
                    postData();
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * post提交
     */
    public void postData() {
        /**
         * 写入提交参数end_date、limit、money_type、offset、shop_id、shop_ids、start_date
         */
        end_date=year2+"-"+monthOfYear2+"-"+dayOfMonth2;
        // Dates are sent unpadded, for example year-3-5, in the same format shown in tv_time.
        start_date=year1+"-"+monthOfYear1+"-"+dayOfMonth1;
        trader_id = PreferencesUtils.getString(DataReportRechargeActivity.this, "trader_id");
        user_id = PreferencesUtils.getString(DataReportRechargeActivity.this, "user_id");
        // The shop id is read from the stored "user_shop_ids" preference, not from the shop_ids
        // filter chosen in the filter screen.
        shop_id = PreferencesUtils.getString(DataReportRechargeActivity.this,"user_shop_ids");

        // The signed string lists the same ten parameters in alphabetical key order. Every value
        // here must equal the matching form field below, including the offset, which both places
        // read from list_data.size().
        String sign = Sign.sign(SignPut.put("appid","android")
                +SignPut.put("end_date",end_date)
                +SignPut.put("limit","10")
                +SignPut.put("money_type",money_type)
                +SignPut.put("offset",""+list_data.size())
                +SignPut.put("shop_id",shop_id)
                +SignPut.put("shop_ids",shop_ids)
                +SignPut.put("start_date",start_date)
                +SignPut.put("trader_id",trader_id)
                +SignPut.put("user_id",user_id));

        FormEncodingBuilder builder = new FormEncodingBuilder();
        builder.add("appid", "android");
        builder.add("sign", sign);
        builder.add("shop_id",shop_id);

        builder.add("trader_id",trader_id);
        builder.add("user_id",user_id);

        builder.add("limit", "10");
        // The offset is the number of rows already in the list, and the page size is 10. With
        // count 25, the requests use offsets 0, 10 and 20, and the last one returns 5 rows.
        builder.add("offset",""+list_data.size());
        builder.add("shop_ids",shop_ids);
        builder.add("money_type",money_type);
        builder.add("end_date",end_date);
        builder.add("start_date",start_date);

        Request request = new Request.Builder()
                .url("https://shop.example/app_interface/get_topup_water?language="+PreferencesUtils.getString(DataReportRechargeActivity.this, "language"))
                .post(builder.build())
                .build();
        // enqueue returns at once and runs the callbacks off the main thread. That is why every UI
        // change below goes through handler messages.
        mOkHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                // On a network failure, message 1 cancels the first-load dialog and shows this
                // text, and message 3 stops the load-more footer.
                info = getString(R.string.wangluoyc);
                handler.sendEmptyMessage(1);
                handler.sendEmptyMessage(3);
            }

            @Override
            public void onResponse(Response response) {
                try {
                    String htmlStr = response.body().string();
                    Log.d("lxm", "htmlStr=" + htmlStr);
                    JSONObject json = new JSONObject(htmlStr);
                    info = "" + json.optString("info");
                    // Status "n" is treated as an empty result: the totals are zeroed, the list is
                    // left unchanged, and count keeps its previous value.
                    if (json.optString("status").equals("n")) { //查询结果0
                        money_cz = "0.00";
                        money_xf = "0.00";
                        handler.sendEmptyMessage(1);
                        handler.sendEmptyMessage(3);
                    } else {
                        // If "count" is missing or not a number, Integer.valueOf throws. The catch
                        // block below then sets count to 0 and shows the network error text.
                        count = Integer.valueOf(json.optString("count"));
                        money_cz = "" + json.optString("topup_total");
                        money_xf = "" + json.optString("consumption_total");
                        // The rows are collected into a local list and passed in the message, so
                        // list_data itself is only changed on the main thread in handler case 2.
                        JSONArray rootJson = new JSONArray(json.optString("money_water"));
                        List<DataFlowingWater> rows = new ArrayList<DataFlowingWater>();
                        for (int i = 0; i < rootJson.length(); i++) {
                            datawater = new DataFlowingWater();
                            datawater.setMdate(rootJson.optJSONObject(i).optString("date"));
                            datawater.setMorderNumber(rootJson.optJSONObject(i).optString("order_code"));
                            datawater.setmAmountMoney(rootJson.optJSONObject(i).optString("money"));
                            datawater.setMmemberName(rootJson.optJSONObject(i).optString("member_name"));
                            datawater.setMdescription(rootJson.optJSONObject(i).optString("money_type"));
                            datawater.setMshopname(rootJson.optJSONObject(i).optString("shop"));
                            rows.add(datawater);
                        }
                        // This checks whether rows will remain after this page is appended. For
                        // example, 10 loaded plus 10 new against a count of 25 gives true and
                        // sends message 4, while 20 plus 5 against 25 gives false and sends
                        // message 3.
                        boolean more = list_data.size() + rows.size() < count;
                        handler.obtainMessage(2, rows).sendToTarget();
                        if (more) {
                            handler.sendEmptyMessage(4);
                        } else {
                            handler.sendEmptyMessage(3);
                        }

                    }
                } catch (Exception e) {
                    // Any parse or read error zeroes count. Until a later successful response,
                    // loadMore then stops the footer instead of requesting more.
                    count=0;
                    info = getString(R.string.wangluoyc);
                    handler.sendEmptyMessage(1);
                    handler.sendEmptyMessage(3);
                }
            }
        });
    }

    /**
     * Created with the no-argument constructor while the activity is being constructed, so its
     * messages are handled on the main thread, where views and list_data can be changed.
     */
    Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1://加载框构建条件
                    // Only the first result after a reset cancels the dialog and moves pageId from
                    // -1 to 0. Later results skip this step.
                    if (pageId==-1) {
                        pd.cancel();
                        pageId=0;
                    }
                    dataLoad();
                    Toast.makeText(DataReportRechargeActivity.this, info, Toast.LENGTH_SHORT).show();
                    break;
                case 2://加载框构建条件
                    if (pageId==-1) {
                        pd.cancel();
                        pageId=0;
                    }
                    dataLoad();
                    // The rows are appended, not replaced. Callers that want a fresh list must
                    // clear list_data before calling postData, otherwise pages build on the
                    // current offset.
                    list_data.addAll((List<DataFlowingWater>) msg.obj);
                    dataAdapter.notifyDataSetChanged();
                    break;
                case 3://停止刷新加载
                    // Hides the load-more footer, either because no rows remain or because the
                    // request failed.
                    lv_data.stopLoadMore();
                    break;
                case 4://开始可以刷新加载
                    // Re-enables load-more, so scrolling to the bottom calls loadMore again.
                    lv_data.startLoadMore();
                    break;
            }
        }
    };

    /**
     * Starts a background thread that sleeps for two seconds and then sends message 13 to handler.
     */
    private void doNextSleepQuestion() {
        new Thread() {
            public void run() {
                boolean isLive = true;
                while (isLive) {
                    try {
                        Thread.sleep(2000);
                        handler.sendEmptyMessage(13);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    // The loop body ends with break, so the thread sleeps and sends its message
                    // once, whether or not the sleep is interrupted.
                    break;
                }
            }
        }.start();
    }
}
