/*
 * Lets the user pick shops and users as filters and hands the chosen ids back to the caller.
 * initData reads the incoming comma-joined id strings from the launching intent. postData fetches
 * the shop and user lists, marks the rows whose id was passed in, and passes them to the
 * main-thread handler, which fills both grids. In each grid, the "all" row at index 0 and the
 * other rows switch each other off. Confirm joins the checked ids back into strings, puts them on
 * the same intent and finishes with result code 11.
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
 * Shop rows live in gv_1 and list1; user rows live in gv_2 and list2. Both lists stay empty until
 * the request succeeds.
 */
public class DataReportSaleScreenActivity extends BaseActivity{
    MyGridView gv_1,gv_2;
    DataWaterAdapter adapter1;
    DataWaterAdapter2 adapter2;
    
    /**
     * Once loaded, index 0 of each list is the "all" row added by addall, and the click listeners
     * depend on that position.
     */
    List<DataWater>  list1,list2;
    /**
     * Ids split from the incoming strings; judge uses them to pre-check the matching rows as they
     * are built.
     */
    List<String>  shopIdList,userIdList;
    DataWater dataWater;
    
    String user_ids="",shop_ids="";//传进来的
    String info="";//接口返回的提示信息
    
    /**
     * Read from preferences in postData and sent both in the form and in the signed string.
     */
    String trader_id = "";
    String shop_id = "";
    String user_id = "";
    
    
    /**
     * Shown in initData and cancelled by handler message 1 or 2, so it stays up until the request
     * ends either way.
     */
    public ProgressDialog pd = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.data_report_sale_screen_activity);
        // initData must run first, since initView builds adapters over list1 and list2 and confirm
        // writes into intent. initLoad comes last, once the adapters exist to be notified.
        initData();
        initView();
        initLoad();
        
    }
    /**
     * The launching intent, reused as the result intent, so the extras it carried are overwritten
     * with the new selection.
     */
    Intent intent;
    private void initData() {
       pd  = new ProgressDialog(DataReportSaleScreenActivity.this);
        pd.setMessage(getResources().getString(R.string.zhengzjz));
        pd.show();
        list1 = new ArrayList<DataWater>();
        list2 = new ArrayList<DataWater>();
        shopIdList = new ArrayList<String>();
        userIdList = new ArrayList<String>();
        intent = getIntent();
        user_ids = intent.getStringExtra("user_ids");
        shop_ids = intent.getStringExtra("shop_ids");
        
        // For example, "3,7" becomes ["3","7"]. An empty string leaves the list empty, so judge
        // checks no row and only the "all" row starts checked.
        if (!shop_ids.equals("")){
            shopIdList = conversion(shop_ids.split(","));
        }
        if (!user_ids.equals("")){
            userIdList = conversion(user_ids.split(","));
        }
        
        
        
        Log.d("lxm", "1 user_ids="+user_ids+";shop_ids="+shop_ids);
    }

    private void initView() {
        
        TextView tv_title = (TextView) findViewById(R.id.top_title);//标题
        tv_title.setText(getResources().getString(R.string.shaix));
        Button btn_backto = (Button) findViewById(R.id.top_backto);//返回
        btn_backto.setText(getResources().getString(R.string.qux));
        TextView tv_ok = (TextView) findViewById(R.id.top_extra);//确定
        tv_ok.setVisibility(View.VISIBLE);
        tv_ok.setText(getResources().getString(R.string.qued));
        
        gv_1 = (MyGridView) findViewById(R.id.gv_drsalesa_1);
        gv_2 = (MyGridView) findViewById(R.id.gv_drsalesa_2);
        adapter1 = new DataWaterAdapter(DataReportSaleScreenActivity.this,list1);
        adapter2 = new DataWaterAdapter2(DataReportSaleScreenActivity.this,list2);
        gv_1.setAdapter(adapter1);
        gv_2.setAdapter(adapter2);

        gv_1.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                    long id) {
                // Toggling "all" unchecks every other row, and toggling any other row unchecks
                // "all". For example, with "all" checked, a tap on row 2 checks row 2 and clears
                // "all". Clearing "all" with nothing else checked leaves no checked row, which
                // getchangeString turns into "".
                if (position == 0){
                    list1.get(position).setMchange(!list1.get(position).isMchange());
                    for (int i = 1; i < list1.size(); i++) {
                        list1.get(i).setMchange(false);
                    }
                }else{
                    list1.get(position).setMchange(!list1.get(position).isMchange());
                    list1.get(0).setMchange(false);
                }
                adapter1.notifyDataSetChanged();
            }
        });
        
        gv_2.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                    long id) {
                // Same exclusive rule as the shop grid, applied to the user rows.
                if (position == 0){
                    list2.get(position).setMchange(!list2.get(position).isMchange());
                    for (int i = 1; i < list2.size(); i++) {
                        list2.get(i).setMchange(false);
                    }
                }else{
                    list2.get(position).setMchange(!list2.get(position).isMchange());
                    list2.get(0).setMchange(false);
                }
                adapter2.notifyDataSetChanged();
            }
        });
        
        //点击确定
        tv_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getchangeString rebuilds the id strings from the checked rows, and keeps the old
                // ones only when the lists never loaded.
                user_ids = getchangeString(list2,user_ids);
                shop_ids = getchangeString(list1,shop_ids);
                intent.putExtra("user_ids", user_ids);
                intent.putExtra("shop_ids", shop_ids);
                // Result code 11 carries both rebuilt id strings in the "user_ids" and "shop_ids"
                // extras.
                setResult(11, intent);
                finish();
            }
        }); 
        
    }
    
    private void initLoad() {
      //加载
       postData();
    }

    /**
     * Created as a field while the activity is built on the main thread, so handleMessage runs
     * there and may touch views and adapters.
     */
    Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Message 1 shows the server's info text after a status of "n", or the network-error
            // text after a failed request. Message 2 fills both lists with the rows it carries and
            // refreshes both grids on the main thread.
            switch (msg.what) {
            case 1:
                pd.cancel();
                Toast.makeText(DataReportSaleScreenActivity.this, info, Toast.LENGTH_SHORT).show();
                break;
            case 2:
                // The array holds {shop rows, user rows} in that order, as built in onResponse.
                Object[] rows = (Object[]) msg.obj;
                // addAll appends, and postData runs once per onCreate, so the lists are empty
                // before this.
                list1.addAll((List<DataWater>) rows[0]);
                list2.addAll((List<DataWater>) rows[1]);
                adapter1.notifyDataSetChanged();
                adapter2.notifyDataSetChanged();
                pd.cancel();
                break;
            default:
                break;
            }
        }
        
    };
    
    /**
     * Copies the split pieces into a growable list in order, keeping duplicates and empty pieces.
     */
    private List<String> conversion(String[] s) {
        List<String>  list = new ArrayList<String>();
        for (int i = 0; i < s.length; i++) {
            list.add(s[i]);
        }
        return list;
    }
    
    /**
     * Linear scan that returns true if any element equals id. An empty list always gives false.
     * For example, ["3","7"] and "7" gives true.
     */
    public boolean judge(List<String>  mlist,String id){
        boolean changeok = false;
        if (mlist.size()>0) 
        for (int i = 0; i < mlist.size(); i++) {
            if (id.equals(mlist.get(i))) {
                changeok = true;
            }
        }
        return changeok;
    }
    
    /**
     * Joins the mid of every checked row with commas. For example, rows "3" and "7" checked give
     * "3,7". If only "all" is checked, its mid is "", so the result is "" and the next open treats
     * it as "all". An empty list (nothing loaded) gives back s unchanged.
     */
    public String getchangeString(List<DataWater>  mlist,String s){
        if (mlist.isEmpty()) return s;
        int count = 0;
        // Starting from "" drops the old ids, so only rows checked now end up in the result.
        s = "";
        for (int i = 0; i < mlist.size(); i++) {
            if (mlist.get(i).isMchange()){
                if (count == 0){
                    s += mlist.get(i).getMid();
                }else{
                    s +=","+mlist.get(i).getMid();
                }
                count++;
            }
        }
        return s;
    }
    /**
     * The "all" row has an empty mid, so picking it alone yields "". It starts checked only when
     * the incoming id string is empty. For example, shop_ids "" checks it, while "3" leaves it
     * unchecked and judge checks row "3" instead.
     */
    public void addall(List<DataWater>  mlist,String s){
        dataWater = new DataWater();
        dataWater.setMid("");
        dataWater.setName(getResources().getString(R.string.quanb));
        dataWater.setMchange(s.equals(""));
        mlist.add(dataWater);
    }
    /**
     * Both callbacks run off the main thread, so they only set info or build local rows and leave
     * all list and view changes to the handler.
     */
    public void postData(){
        trader_id = PreferencesUtils.getString(this, "trader_id");
        user_id = PreferencesUtils.getString(this, "user_id");
        shop_id = PreferencesUtils.getString(this, "user_shop_ids");
        // The signed pairs are the same four key/values sent in the form below, in the order
        // appid, shop_id, trader_id, user_id. A field added to one belongs in the other.
        String signString= SignPut.put("appid", "android")+
                        SignPut.put("shop_id",shop_id)+
                        SignPut.put("trader_id",trader_id)+
                        SignPut.put("user_id",user_id);
        String sign = Sign.sign(signString);
        FormEncodingBuilder builder = new FormEncodingBuilder();
        builder.add("appid","android");
        builder.add("sign",sign);
        builder.add("shop_id",shop_id);
        builder.add("trader_id",trader_id);
        builder.add("user_id",user_id);
        // The stored language preference is passed as a query parameter alongside the posted form.
        Request request = new Request.Builder().url("https://shop.merchant.example/app_interface/get_goodssales_water_conditions?language="
                        + PreferencesUtils.getString(this, "language"))
                        .post(builder.build()).build();
        mOkHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Request request, IOException exception) {
                // info is written before the message is sent, so handler case 1 shows this text.
                info = getString(R.string.wangluoyc);
                handler.sendEmptyMessage(1);
            }

            @Override
            public void onResponse(Response response) {
                try {
                    String htmlStr = response.body().string();
                    Log.d("lxm", "htmlStr="+htmlStr);
                    JSONObject json = new JSONObject(htmlStr);
                    // Only status "n" counts as a server refusal. Any other value, including a
                    // missing one, goes on to parse the lists.
                    info = "" + json.optString("info");
                    if (json.optString("status").equals("n")){
                        handler.sendEmptyMessage(1);
                    }else{
                        List<DataWater> rows1 = new ArrayList<DataWater>(), rows2 = new ArrayList<DataWater>();
                        // The "all" rows are added before the parsed rows so that they sit at
                        // index 0.
                        addall(rows1,shop_ids);
                        addall(rows2,user_ids);
                        int i = 0;
                        // A missing or malformed "shop_lists" makes this constructor throw, which
                        // lands in the catch below and shows the network-error text.
                        JSONArray rootJson1 = new JSONArray(json.optString("shop_lists"));
                        for (i = 0; i < rootJson1.length(); i++) {
                            dataWater = new DataWater();
                            // Each item's "shop_ids" value becomes the row's mid, which
                            // getchangeString later joins into the result.
                            dataWater.setMid(rootJson1.optJSONObject(i).optString("shop_ids"));
                            dataWater.setName(rootJson1.optJSONObject(i).optString("shop_names"));
                            dataWater.setMchange(judge(shopIdList, rootJson1.optJSONObject(i).optString("shop_ids")));
                            rows1.add(dataWater);
                        }
                        JSONArray rootJson2 = new JSONArray(json.optString("users_lists"));
                        for (i = 0; i < rootJson2.length(); i++) {
                            dataWater = new DataWater();
                            dataWater.setMid(rootJson2.optJSONObject(i).optString("user_ids"));
                            dataWater.setName(rootJson2.optJSONObject(i).optString("user_names"));
                            dataWater.setMchange(judge(userIdList, rootJson2.optJSONObject(i).optString("user_ids")));
                            rows2.add(dataWater);
                        }
                        // The rows are built on the callback thread. The lists are filled and the
                        // adapters notified only on the main thread through message 2.
                        handler.obtainMessage(2, new Object[]{rows1, rows2}).sendToTarget();
                    }
                } catch (Exception e) {
                    // Any failure while reading or parsing the body reports the same text as a
                    // failed request.
                    info = getString(R.string.wangluoyc);
                    handler.sendEmptyMessage(1);
                }
            }
        });
    }
    /**
     * Sleeps 2 seconds on a new thread, then sends message 13, which handleMessage passes to its
     * default branch.
     */
    private void doNextSleepQuestion(){
        new Thread(){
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
