/*
 * Shows a filter screen with three selectable grids, for payment methods, shops and users, and
 * returns the chosen ids to the screen that launched it. initData splits the incoming
 * comma-separated id extras into lists, initView binds the grids, and postData fetches the
 * available options on OkHttp's worker thread. The response is parsed there into three fresh
 * lists, each headed by an "all" entry. Those lists go to the handler, which appends them to the
 * adapter-backed lists on the main thread. Confirming joins the selected ids back into
 * comma-separated strings and finishes with result code 11.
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
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class DataReportCollectmoneyScreenActivity extends BaseActivity {
    MyGridView gv_1,gv_2,gv_3;
    Intent intent;
    /**
     * Comma-separated id filters received from the caller and returned to it; an empty string
     * selects the "all" entry of the matching grid.
     */
    String user_ids="",shop_ids="",pays_method="";
    /**
     * Rows bound to the three grids' adapters: list1 holds payment methods, list2 shops and list3
     * users; once loaded, index 0 of each is the "all" entry.
     */
    List<DataWater> list1 ,list2 ,list3 ;
    /**
     * Ids parsed from the incoming extras, used only to pre-select matching rows while the
     * response is parsed; each stays empty when its extra is empty.
     */
    List<String> payMethodIdList ,shopIdList ,userIdList ;
    DataWaterAdapter adapter1;
    DataWaterAdapter2 adapter2;
    DataWaterAdapter3 adapter3;
    /**
     * Scratch reference reassigned for every row built in addall and in the parsing loops, so it
     * holds no lasting row.
     */
    DataWater dataWater;
    /**
     * info carries message text from the network callback to the handler; the other three hold
     * request parameters read from preferences in postData.
     */
    String info="",trader_id="",shop_id="",user_id="";
    /**
     * Created and shown in initData and cancelled by either handler message, so it stays up until
     * the request succeeds or fails.
     */
    public ProgressDialog pd = null;
    /**
     * 传参到handle
     * */

    Handler handler = new Handler(){
        // Created as a field on the main thread, so it runs there. what 1 shows info as a toast;
        // what 2 carries an Object[] of the three parsed row lists in payment, shop, user order.
        public void handleMessage(Message msg){
            super.handleMessage(msg);
            switch (msg.what){
                case 1:
                    pd.cancel();
                    Toast.makeText(DataReportCollectmoneyScreenActivity.this,info,Toast.LENGTH_SHORT).show();
                    break;
                case 2:
                    // Appending here rather than in the callback keeps every change to the adapter
                    // lists on the main thread, before notifyDataSetChanged.
                    Object[] rows = (Object[]) msg.obj;
                    list1.addAll((List<DataWater>) rows[0]);
                    list2.addAll((List<DataWater>) rows[1]);
                    list3.addAll((List<DataWater>) rows[2]);
                    adapter1.notifyDataSetChanged();
                    adapter2.notifyDataSetChanged();
                    adapter3.notifyDataSetChanged();
                    pd.cancel();
                    break;
                default:break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.data_report_collectmoney_screen_activity);
        // initData must run before initView because the adapters wrap list1 to list3, which
        // initData creates; initLoad comes last so the adapters exist when rows arrive.
        initData();
        initView();
        initLoad();
    }
    private void initData(){
        pd = new ProgressDialog(this);
        pd.setMessage(getResources().getString(R.string.zhengzjz));
        pd.show();
        list1=new ArrayList<DataWater>();
        list2=new ArrayList<DataWater>();
        list3=new ArrayList<DataWater>();

        payMethodIdList=new ArrayList<String>();
        shopIdList=new ArrayList<String>();
        userIdList=new ArrayList<String>();
        intent=getIntent();
        user_ids=intent.getStringExtra("user_ids");
        shop_ids=intent.getStringExtra("shop_ids");
        pays_method=intent.getStringExtra("pays_method");
        // Each extra is split only when non-empty; for example "3,7" becomes ["3","7"], while an
        // empty extra leaves its id list empty so only the "all" row starts selected.
        if (!pays_method.equals("")){
            payMethodIdList=conversion(pays_method.split(","));
        }
        if (!shop_ids.equals("")){
            shopIdList=conversion(shop_ids.split(","));
        }
        if (!user_ids.equals("")){
            userIdList=conversion(user_ids.split(","));
        }
        Log.d("lxm","1 user_ids="+user_ids+";shop_ids="+shop_ids+";pays_method="+pays_method);
    }
    private void initView(){
        TextView tv_title=(TextView)this.findViewById(R.id.top_title);
        tv_title.setText(getResources().getString(R.string.shaix));
        Button btn_backto=(Button)this.findViewById(R.id.top_backto);
        btn_backto.setText(getResources().getString(R.string.qux));
        TextView tv_ok=(TextView)this.findViewById(R.id.top_extra);
        tv_ok.setVisibility(View.VISIBLE);
        tv_ok.setText(getResources().getString(R.string.qued));

        gv_1=(MyGridView) findViewById(R.id.gv_drcollectmoneysa_1);
        gv_2=(MyGridView) findViewById(R.id.gv_drcollectmoneysa_2);
        gv_3=(MyGridView) findViewById(R.id.gv_drcollectmoneysa_3);
        adapter1  = new  DataWaterAdapter(DataReportCollectmoneyScreenActivity.this,list1);
        adapter2  = new  DataWaterAdapter2(DataReportCollectmoneyScreenActivity.this,list2);
        adapter3  = new  DataWaterAdapter3(DataReportCollectmoneyScreenActivity.this,list3);
        gv_1.setAdapter(adapter1);
        gv_2.setAdapter(adapter2);
        gv_3.setAdapter(adapter3);

        gv_1.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 is the "all" row: toggling it clears every other row, while toggling
                // any other row clears "all", so "all" and specific ids are never selected
                // together. For example, with rows [all, A, B] and A selected, tapping "all"
                // selects it and deselects A.
                if (position==0){
                    list1.get(position).setMchange(!list1.get(position).isMchange());
                    for (int i=1;i<list1.size();i++){
                        list1.get(i).setMchange(false);
                    }
                }else{
                    list1.get(position).setMchange(!list1.get(position).isMchange());
                    list1.get(0).setMchange(false);
                }
                adapter1.notifyDataSetChanged();
            }
        });
        // Same exclusive "all" rule as the payment grid, applied to the shop rows.
        gv_2.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (position==0){
                    list2.get(position).setMchange(!list2.get(position).isMchange());
                    for (int i=1;i<list2.size();i++){
                        list2.get(i).setMchange(false);
                    }
                }else{
                    list2.get(position).setMchange(!list2.get(position).isMchange());
                    list2.get(0).setMchange(false);
                }
                adapter2.notifyDataSetChanged();
            }
        });
        // Same exclusive "all" rule, applied to the user rows.
        gv_3.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (position==0){
                    list3.get(position).setMchange(!list3.get(position).isMchange());
                    for (int i=1;i<list3.size();i++){
                        list3.get(i).setMchange(false);
                    }
                }else{
                    list3.get(position).setMchange(!list3.get(position).isMchange());
                    list3.get(0).setMchange(false);
                }
                adapter3.notifyDataSetChanged();
            }
        });
        tv_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The ids are rebuilt from the selection flags and written onto the launching
                // intent, so the caller reads them from the result data under code 11.
                user_ids=getchangeString(list3,user_ids);
                shop_ids=getchangeString(list2,shop_ids);
                pays_method=getchangeString(list1,pays_method);
                intent.putExtra("user_ids",user_ids);
                intent.putExtra("shop_ids",shop_ids);
                intent.putExtra("pays_method",pays_method);
                setResult(11,intent);
                finish();
            }
        });
    }
    private void initLoad(){
        postData();
    }
    /**
     * Copies the split parts into a growable ArrayList in order, keeping any duplicates.
     */
    private List<String> conversion(String[] s){
        List<String> list=new ArrayList<String>();
        for (int i=0;i<s.length;i++){
            list.add(s[i]);
        }
        return list;
    }
    /**
     * Returns true when id equals any element; an empty list gives false. For the list ["3","7"],
     * id "7" gives true and "5" gives false.
     */
    public  boolean judge(List<String> mlist,String id) {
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
    /**
     * Joins the mid of each selected row with commas in list order. With rows all, A (selected),
     * B, C (selected) it returns "A,C". With only "all" selected it returns "" because that row's
     * mid is empty, and with nothing selected it also returns "".
     */
    public String getchangeString(List<DataWater> mlist,String s){
        int count=0;
        String s1="";
        for (int i=0;i<mlist.size();i++){
            if (mlist.get(i).isMchange()){
                if (count==0){
                    s1+=mlist.get(i).getMid();
                }else{
                    s1+="," + mlist.get(i).getMid() ;
                }
                count++;
            }
        }
        return s1;
    }
    /**
     * Appends the "all" row with an empty mid, so it adds nothing when ids are joined; it starts
     * selected only when the incoming filter string s is empty.
     */
    public void addall(List<DataWater> mlist,String s){
        dataWater=new DataWater();
        dataWater.setMid("");
        dataWater.setName(getResources().getString(R.string.quanb));
        dataWater.setMchange(s.equals(""));

        mlist.add(dataWater);
    }
    public void postData(){
        // The request identifies the account by values saved in preferences; shop_id is read from
        // the user_shop_ids key.
        trader_id=PreferencesUtils.getString(DataReportCollectmoneyScreenActivity.this, "trader_id");
        user_id=PreferencesUtils.getString(DataReportCollectmoneyScreenActivity.this, "user_id");
        shop_id=PreferencesUtils.getString(DataReportCollectmoneyScreenActivity.this, "user_shop_ids");
        // The signed string is built from the same four fields that are posted, in the order
        // appid, shop_id, trader_id, user_id, and the resulting sign is posted alongside them.
        String signString = SignPut.put("appid", "android") + SignPut.put("shop_id", shop_id) + SignPut.put("trader_id", trader_id) + SignPut.put("user_id",user_id);
        String sign= Sign.sign(signString);

        FormEncodingBuilder builder = new FormEncodingBuilder() ;
        builder.add("appid","android");
        builder.add("sign",sign);
        builder.add("shop_id",shop_id);
        builder.add("trader_id",trader_id);
        builder.add("user_id",user_id);
        Request request = new Request.Builder()
                .url("https://shop.merchant.example/app_interface/get_cashier_water_conditions?language="+ PreferencesUtils.getString(DataReportCollectmoneyScreenActivity.this, "language"))
                .post(builder.build())
                .build();
        // enqueue runs these callbacks off the main thread, so results reach the UI only through
        // handler messages.
        mOkHttpClient.newCall(request).enqueue(new com.squareup.okhttp.Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                // A transport failure shows the network error string and dismisses the progress
                // dialog through message 1.
                info = getString(R.string.wangluoyc);
                handler.sendEmptyMessage(1);
            }
            @Override
            public void onResponse(Response response)  {
                try {
                    String htmlStr =  response.body().string();
                    Log.d("lxm","htmlStr="+htmlStr);
                    JSONObject json = new JSONObject(htmlStr);
                    info="" + json.optString("info");
                    // A status of "n" takes the error path: the server's info text is shown as a
                    // toast and the grids stay empty.
                    if (json.optString("status").equals("n")){
                        handler.sendEmptyMessage(1);
                    }else{
                        // Rows are collected into local lists and passed whole to the handler.
                        // Each list starts with the "all" row, so server rows begin at index 1,
                        // which matches the click rule for position 0.
                        List<DataWater> rows1 = new ArrayList<DataWater>(), rows2 = new ArrayList<DataWater>(), rows3 = new ArrayList<DataWater>();
                        addall(rows1, pays_method);
                        addall(rows2,shop_ids);
                        addall(rows3,user_ids);
                        JSONArray  rootJson1 = new JSONArray(json.optString("order_pay_methods"));
                        for (int i = 0; i < rootJson1.length(); i++) {
                            dataWater = new DataWater();
                            dataWater.setMid(rootJson1.optJSONObject(i).optString("order_pay_method"));
                            dataWater.setName(rootJson1.optJSONObject(i).optString("order_pay_method_name"));
                            // A row starts selected when its id appears in the ids the caller
                            // passed in, so the earlier filter is restored.
                            dataWater.setMchange(judge(payMethodIdList,rootJson1.optJSONObject(i).optString("order_pay_method")));
                            rows1.add(dataWater);
                        }
                        JSONArray  rootJson2 = new JSONArray(json.optString("shop_lists"));
                        for (int i = 0; i < rootJson2.length(); i++) {
                            dataWater = new DataWater();
                            dataWater.setMid(rootJson2.optJSONObject(i).optString("shop_ids"));
                            dataWater.setName(rootJson2.optJSONObject(i).optString("shop_names"));
                            dataWater.setMchange(judge(shopIdList,rootJson2.optJSONObject(i).optString("shop_ids")));
                            rows2.add(dataWater);
                        }
                        JSONArray  rootJson3 = new JSONArray(json.optString("users_lists"));
                        for (int i = 0; i < rootJson3.length(); i++) {
                            dataWater = new DataWater();
                            dataWater.setMid(rootJson3.optJSONObject(i).optString("user_ids"));
                            dataWater.setName(rootJson3.optJSONObject(i).optString("user_names"));
                            dataWater.setMchange(judge(userIdList,rootJson3.optJSONObject(i).optString("user_ids")));
                            rows3.add(dataWater);
                        }
                        // The array order payment, shop, user must match the indexes the handler
                        // reads.
                        handler.obtainMessage(2, new Object[]{rows1, rows2, rows3}).sendToTarget();

                    }
                } catch (Exception e) {
                    // Any exception, including a JSON parsing failure such as a missing array,
                    // falls back to the same network error message.
                    info = getString(R.string.wangluoyc);
                    handler.sendEmptyMessage(1);
                }
            }
        });
    }
    /**
     * Waits 2000 ms on a new thread, then sends an empty message with what 13 to the handler.
     */
    private void doNextSleepQuestion(){
        Thread thready=new Thread(){
            @Override
            public void run() {
                boolean isLive=true;
                if (isLive) {
                    try {
                        Thread.sleep(2000);
                        handler.sendEmptyMessage(13);

                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

            }
        };
        thready.start();
    }
}
