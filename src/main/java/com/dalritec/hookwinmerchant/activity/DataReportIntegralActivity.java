/*
 * Shows a paged list of points transactions for a chosen date range, with the two totals the
 * server returns as giving_total and back_total. onCreate runs initData first, which sets the
 * default range from the first of the current month to today and builds the report-type popup.
 * initView then wires up the list, the date-range dialog, the filter screen and item clicks, and
 * fires the first postData. postData sends the filters with a signature and an offset equal to the
 * rows already shown. Its OkHttp callback parses the reply and routes all UI work through handler,
 * so the dialog, totals, list and load-more footer are only touched on the main thread.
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
import com.dalritec.hookwinmerchant.adapter.DataReportIntegralAdapter;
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
 * 积分流水
 */
public class DataReportIntegralActivity extends BaseActivity {
   /**
    * tv_zs shows the giving_total value, tv_sh shows back_total, and tv_time shows the range as
    * y-m-d to y-m-d.
    */
   TextView tv_sh,tv_zs,tv_time;
    /**
     * Six report names filled in initData; each name's index becomes its popup entry id.
     */
    String[] dataname=new String[6];
    /**
     * Index into dataname of the entry marked selected in the popup; also passed to the detail
     * screen under the key "sb".
     */
    int reportType=1;//加载报表类型  积分1 充值2 充次3

    DataReportIntegralAdapter dataAdapter;
    Button btn_screen;// 筛选
    LinearLayout ll_time;
    Intent intent;

    DataReportChangePopupWindow dataReportChangePopupWindow;
    /**
     * Rows shown by the adapter. Its size is the offset of the next request, so it must only grow
     * by whole appended pages or be cleared before a fresh query.
     */
    List<DataFlowingWater> list_data;
    DataWater dataWater;
    List<DataWater> list_popupWindow;

    /**
     * Start of the range, with a 1-based month (Calendar month plus one); year1 of zero tells
     * initData the dates are unset.
     */
    int year1 = 0;
    int monthOfYear1 = 0;
    int dayOfMonth1 = 0;

    /**
     * End of the range, also with a 1-based month.
     */
    int year2 = 0;
    int monthOfYear2 = 0;
    int dayOfMonth2 = 0;


    //筛选

    String shop_ids = "";
    /**
     * Filters returned by the filter screen, empty until it first returns; both are sent with
     * every request and handed back to that screen when it is opened again.
     */
    String points_type = "";
    /**
     * Rebuilt on each postData call without zero padding, so month 3 and day 5 end in "-3-5".
     */
    String end_date="";
    String start_date="";
    DataFlowingWater datawater;

    /**
     * Totals as strings from the last reply, set to "0" when the server answers with status n.
     */
    String integral_zs = "";
    String integral_sh = "";
    /**
     * Text toasted by handler case 1: either the server's info field or the network error string.
     */
    String info="";
    String trader_id="";
    String shop_id="";
    String user_id="";

    ZrcListView lv_data;
    private Handler mHandler;

    /**
     * Stays -1 while the first reply of a query is outstanding; handler cases 1 and 2 cancel the
     * dialog and set it to 0, and refresh reads it.
     */
    private int pageId = -1;
    /**
     * Total row count reported by the server; reset to 0 for each new query and on a parse
     * failure, and compared with the list size by loadMore.
     */
    private int count = 0;

    /**
     * Shown before each fresh query and cancelled only by the first reply, while pageId is still
     * -1.
     */
    public ProgressDialog pd = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.data_report_integral_activity);
        // initData must run before initView, which uses pd, list_data and the default dates.
        initData();
        initView();
        initLoad();
    }

    private void initData(){
            dataname[0]=getResources().getString(R.string.dianpls);
            dataname[1]=getResources().getString(R.string.jifls);
            dataname[2]=getResources().getString(R.string.chongzls);
            dataname[3]=getResources().getString(R.string.chongcls);
            dataname[4]=getResources().getString(R.string.shouyls);
            dataname[5]=getResources().getString(R.string.shangpxsls);
        pd = new ProgressDialog(this);
        pd.setMessage(getResources().getString(R.string.zhengzjz));

        list_data=new ArrayList<>();
        list_popupWindow=new ArrayList<>();
        // Only the entry whose index equals reportType is marked as changed; with reportType 1
        // that is entry 1.
        for (int i=0;i<dataname.length;i++){
            dataWater=new DataWater();
            dataWater.setMchange(reportType==i);

            dataWater.setMid(""+i);
            dataWater.setName(dataname[i]);
            list_popupWindow.add(dataWater);
        }
        dataReportChangePopupWindow=new DataReportChangePopupWindow(this,list_popupWindow);
        Calendar c = Calendar.getInstance();   //获取日历，默认为当前日期
        // Example: on the 17th of a month, the range becomes day 1 to day 17 of that month.
        if(year1 == 0){
            year1 = c.get(Calendar.YEAR); //获取当前年份
            // Calendar.MONTH counts from zero, so January reads 0 and is stored as 1.
            monthOfYear1 = c.get(Calendar.MONTH)+1;//获取当前月份
            dayOfMonth1 = 1;//当月第一天
            year2 = c.get(Calendar.YEAR);
            monthOfYear2 = c.get(Calendar.MONTH)+1;
            dayOfMonth2 = c.get(Calendar.DAY_OF_MONTH);
        }
    }
    private void initView(){
        TextView tv_title = (TextView) findViewById(R.id.top_title2);
        tv_title.setText(getResources().getString(R.string.jifls));
        LinearLayout ll_title = (LinearLayout) findViewById(R.id.ll_title2);
        btn_screen = (Button) findViewById(R.id.top_btn_bj2);
        tv_zs = (TextView) findViewById(R.id.tv_drintegrala_zs);
        tv_sh = (TextView) findViewById(R.id.tv_drintegrala_sh);
        tv_time= (TextView) findViewById(R.id.tv_drintegrala_date);
        ll_time = (LinearLayout) findViewById(R.id.ll_drintegrala_date);

        lv_data = (ZrcListView) findViewById(R.id.lv_drintegrala_list);
        // Used only to delay refresh and load-more work by one second.
        mHandler = new Handler();
        // 设置下拉刷新的样式（可选，但如果没有Header则无法下拉刷新）
        SimpleHeader header = new SimpleHeader(this);
        header.setTextColor(0xff0066aa);
        header.setCircleColor(0xff33bbee);
        lv_data.setHeadable(header);
        // 设置上拉刷新的样式（可选，但如果没有Footer则无法上拉刷新）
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
        // The adapter gets the same list_data object, so notifyDataSetChanged after changing the
        // list is enough to redraw it.
        dataAdapter=new DataReportIntegralAdapter(this,list_data);
        lv_data.setAdapter(dataAdapter);

        pd.show();

        // The first request; its result reaches the screen through handler.
        postData();

        String textString = String.format("%d-%d-%d to %d-%d-%d", year1, monthOfYear1, dayOfMonth1, year2, monthOfYear2, dayOfMonth2);
        tv_time.setText(textString);
        ll_time.setOnClickListener(new View.OnClickListener() {//时间段选择
            @Override
            public void onClick(View v) {
                // The dialog takes and returns 0-based months, so stored months are passed with
                // minus one and read back with plus one.
                new DoubleDatePickerDialog(DataReportIntegralActivity.this, 0, new DoubleDatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker startDatePicker, int startYear, int startMonthOfYear, int startDayOfMonth, DatePicker endDatePicker, int endYear, int endMonthOfYear, int endDayOfMonth) {
                        year1 = startYear;
                        monthOfYear1 = startMonthOfYear + 1;
                        dayOfMonth1 = startDayOfMonth;
                        year2 = endYear;
                        monthOfYear2 = endMonthOfYear + 1;
                        dayOfMonth2 = endDayOfMonth;
                        String textString = String.format("%d-%d-%d to %d-%d-%d", year1, monthOfYear1, dayOfMonth1, year2, monthOfYear2, dayOfMonth2);
                        tv_time.setText(textString);
                        // Clearing the list resets the next offset to 0. Setting pageId back to -1
                        // makes the first reply cancel the dialog shown just below.
                        list_data.clear();
                        dataAdapter.notifyDataSetChanged();
                        pageId=-1;
                        count=0;
                        pd.show();
                        postData();
                    }
                }, year1, monthOfYear1 - 1, dayOfMonth1, year2, monthOfYear2 - 1, dayOfMonth2, true).show();
            }
        });
        btn_screen.setOnClickListener(new View.OnClickListener() {//筛选按钮
            @Override
            public void onClick(View v) {
                intent = new Intent();
                intent.setClass(DataReportIntegralActivity.this, DataReportIntegralScreenActivity.class);
                intent.putExtra("shop_ids",shop_ids);
                intent.putExtra("points_type",points_type);
                // Request code 11 is the one onActivityResult checks.
                startActivityForResult(intent, 11);
            }
        });
        ll_title.setOnClickListener(new View.OnClickListener() {//切换报表类型
            @Override
            public void onClick(View v) {
                dataReportChangePopupWindow.showWindow(v);
            }
        });

        //item 点击事件
        lv_data.setOnItemClickListener(new ZrcListView.OnItemClickListener() {
            @Override
            public void onItemClick(ZrcListView parent, View view, int position, long id) {
                intent = new Intent() ;//启动对应流水详情
                intent.setClass(DataReportIntegralActivity.this, DataReportDetailsActivity.class);
                intent.putExtra("sb", reportType);
                Bundle bundle = new Bundle();
                // The clicked row is sent to the detail screen as a Serializable under "water".
                bundle.putSerializable("water", list_data.get(position));
                intent.putExtras(bundle);
                startActivity(intent);
            }
        });

    }
    private void initLoad(){

    }

    private void dataLoad(){
        // Called only from handler, so the totals written on the callback thread reach the views
        // on the main thread.
        tv_zs.setText(integral_zs);
        tv_sh.setText(integral_sh);
    }
    //下拉刷新
    private void refresh() {
        // While pageId is -1, it shows the dialog and requests again. Afterwards it requests only
        // when the list is empty, because a non-empty list would make the offset skip ahead rather
        // than reload. In both cases the header is marked successful at once, before any reply.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {

                if (pageId == -1) {
                    pd.show();
                    postData();
                    lv_data.setRefreshSuccess(getResources().getString(R.string.jiazcg)); // 通知加载成功
                }else if (pageId >= 0) {

                    if (list_data.size() == 0) {
                        postData();
                    }

                    lv_data.setRefreshSuccess(getResources().getString(R.string.jiazcg)); // 通知加载成功

                }

            }
        }, 1000);
    }
    // 加载更多
    private void loadMore() {
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Example: with count 25 and 20 rows shown, it requests offset 20; with 25 shown,
                // the footer is stopped without a request.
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
                // Only result code 11 applies new filters; any other result leaves the current
                // filters and list untouched.
                if (resultCode == 11) {
                    shop_ids = data.getStringExtra("shop_ids");
                    points_type = data.getStringExtra("points_type");
                    // The range text is rewritten from the unchanged date fields.
                    String textString = String.format("%d-%d-%d to %d-%d-%d", year1, monthOfYear1, dayOfMonth1, year2, monthOfYear2, dayOfMonth2);
                    tv_time.setText(textString);
                    Log.d("lxm", "2 points_type="+points_type+";shop_ids="+shop_ids);
                    list_data.clear();
                    dataAdapter.notifyDataSetChanged();
                    pageId=-1;
                    count=0;
                    pd.show();
                    postData();
                }
                break;

            default:
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }


    //获取积分流水
    public void postData() {
        // Rebuilt on every call so the latest picker values are used.
        end_date = year2+"-"+monthOfYear2+"-"+dayOfMonth2;
        start_date = year1+"-"+monthOfYear1+"-"+dayOfMonth1;
        // The three ids are reread from preferences on each request.
        trader_id = PreferencesUtils.getString(DataReportIntegralActivity.this, "trader_id");
        user_id = PreferencesUtils.getString(DataReportIntegralActivity.this, "user_id");
        shop_id = PreferencesUtils.getString(DataReportIntegralActivity.this, "user_shop_ids");

        // Lists the same keys and values as the form body below, in alphabetical key order;
        // Sign.sign turns this string into the value sent as sign.
        String putString = ""
                + SignPut.put("appid", "android") + SignPut.put("end_date", end_date)+SignPut.put("limit", "10")
                + SignPut.put("offset", ""+list_data.size())+SignPut.put("points_type", points_type)
                + SignPut.put("shop_id", shop_id) + SignPut.put("shop_ids", shop_ids)+SignPut.put("start_date", start_date)
                + SignPut.put("trader_id", trader_id)+SignPut.put("user_id", user_id);

        String sign = Sign.sign(putString);

        FormEncodingBuilder builder = new FormEncodingBuilder();
        builder.add("appid", "android");
        builder.add("sign", sign);
        builder.add("shop_id", shop_id);
        builder.add("trader_id", trader_id);
        builder.add("user_id", user_id);
        builder.add("limit","10");
        // The page size is fixed at 10 and the offset is the row count, so with 20 rows shown the
        // server is asked for rows 21 to 30.
        builder.add("offset", ""+list_data.size());
        builder.add("shop_ids", shop_ids);
        builder.add("points_type", points_type);
        builder.add("end_date", end_date);
        builder.add("start_date", start_date);
        Request request = new Request.Builder()
                .url("https://merchant.example/app_interface/get_points_water?language="
                        +PreferencesUtils.getString(DataReportIntegralActivity.this, "language"))
                .post(builder.build())
                .build();
        // OkHttp runs this callback off the main thread, which is why every UI change is posted to
        // handler.
        mOkHttpClient.newCall(request).enqueue(new com.squareup.okhttp.Callback() {

            @Override
            public void onFailure(Request request, IOException e) {
                // On a failed call the network message is toasted and the footer stopped; the rows
                // already shown stay.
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

                    // Status n zeroes both totals, toasts the server's info text and stops the
                    // footer without adding rows.
                    if (json.optString("status").equals("n")) {
                        integral_zs="0";
                        integral_sh="0";
                        handler.sendEmptyMessage(1);
                        handler.sendEmptyMessage(3);
                    } else {
                        // Integer.valueOf throws if count is missing or not a number; the catch
                        // below then sets count to 0 and shows the network message.
                        count = Integer.valueOf(json.optString("count"));
                        integral_zs= ""+json.optString("giving_total");
                        integral_sh= ""+json.optString("back_total");
                        // points_water is read as a string and parsed again as an array; each
                        // element maps onto one DataFlowingWater.
                        JSONArray rootJson = new JSONArray(json.optString("points_water"));
                        List<DataFlowingWater> rows = new ArrayList<DataFlowingWater>();
                        for (int j = 0; j < rootJson.length(); j++) {
                            datawater=new DataFlowingWater();
                            datawater.setMdate(rootJson.optJSONObject(j).optString("date"));
                            datawater.setMorderNumber(rootJson.optJSONObject(j).optString("order_code"));
                            datawater.setMintegralValue(rootJson.optJSONObject(j).optString("points"));
                            datawater.setMmemberName(rootJson.optJSONObject(j).optString("member_name"));
                            datawater.setMintegralType(rootJson.optJSONObject(j).optString("points_type"));
                            datawater.setMshopname(rootJson.optJSONObject(j).optString("shop"));
                            rows.add(datawater);
                        }
                        // Computed before handler appends this page, so it adds the two sizes.
                        // Example: 10 shown, 10 new, count 25 gives 20 < 25, so message 4 keeps
                        // loading. With 20 shown and 5 new, 25 < 25 is false, so message 3 stops
                        // the footer.
                        boolean more = list_data.size() + rows.size() < count;
                        // Rows are passed as msg.obj and appended on the main thread, so list_data
                        // only changes there.
                        handler.obtainMessage(2, rows).sendToTarget();
                        if (more) {
                            handler.sendEmptyMessage(4);
                        } else {
                            handler.sendEmptyMessage(3);
                        }
                    }
                } catch (Exception e) {
                    // Catches failures from reading the body, parsing JSON or converting count,
                    // and treats them like a network failure.
                    count = 0;
                    info = getString(R.string.wangluoyc);
                    handler.sendEmptyMessage(1);
                    handler.sendEmptyMessage(3);
                }
            }

        });

    }

    /**
     * Built with the no-argument constructor while the activity is created on the main thread, so
     * messages run there. Codes: 1 is a toast with totals, 2 appends rows, 3 stops load-more and 4
     * starts it.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    // Only the first reply of a query dismisses the dialog and ends the -1 state.
                    if (pageId == -1) {
                        pd.cancel();
                        pageId=0;
                    }
                    // Totals are refreshed even on failure, showing "0" after status n or the last
                    // values otherwise.
                    dataLoad();
                    Toast.makeText(DataReportIntegralActivity.this, info, Toast.LENGTH_SHORT).show();
                    break;
                case 2:
                    if (pageId == -1) {
                        pd.cancel();
                        pageId=0;
                    }
                    dataLoad();
                    // msg.obj is the rows list built in onResponse for this page.
                    list_data.addAll((List<DataFlowingWater>) msg.obj);
                    dataAdapter.notifyDataSetChanged();
                    break;

                case 3://停止加载更多
                    lv_data.stopLoadMore();
                    break;

                case 4://继续加载更多
                    // Sent when the server reports more rows than the list will hold after this
                    // page.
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
                        sleep(2000);
                        handler.sendEmptyMessage(13);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }

        }.start();
    }

}
