/*
 * Edits an existing employee or adds a new one, chosen by the integer extra "sb" (1 edits, 2
 * adds). initData copies the serialized Employee into plain string fields, and initView and
 * setView show them. Tapping a row opens a child screen with startActivityForResult, and
 * onActivityResult writes its answer back into the same fields. Saving runs judgment, then
 * postChange or postadd, which sign and post those fields with OkHttp. The network callback stores
 * the server message in info and signals handler, which closes the progress dialog and shows the
 * toast on the main thread.
 */
package com.dalritec.hookwinmerchant.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dalritec.hookwinmerchant.BaseActivity;
import com.dalritec.hookwinmerchant.R;
import com.dalritec.hookwinmerchant.model.Employee;
import com.dalritec.hookwinmerchant.util.PreferencesUtils;
import com.dalritec.hookwinmerchant.util.Sign;
import com.dalritec.hookwinmerchant.util.SignPut;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;

import org.json.JSONObject;

public class EmployeeDataActivity extends BaseActivity {
    EditText et_username,et_name;
    Intent intent;
    TextView tv_post,tv_commission,tv_shops,tv_state,tv_phone,tv_password;
    LinearLayout ll_phone,ll_password,ll_post,ll_commission,ll_shop,ll_state;
    /**
     * 1 means edit an existing employee and 2 means add one; the title, the username field,
     * judgment and the save button all branch on it.
     */
    int mode=0;
    /**
     * Status code sent as user_status; it defaults to "1" when the employee has none, and setView
     * gives the third label to any value other than "1" or "2".
     */
    String mstate="1";
    /**
     * Number of comma-separated ids in mshopids; the screen shows this count rather than the ids
     * themselves.
     */
    int mshops=0;
    String musername="";//用户名
    String mname="";//姓名
    String mphone="";//电话
    String mpassword="";//密码
    String mpost="";//岗位
    /**
     * Id paired with the display name in mpost; the id, not the name, is validated by judgment and
     * sent as role_id.
     */
    String mpostid="";
    String mcommission="";//提成方案
    /**
     * Sent as cutlevel_id; unlike mpostid, judgment does not require it to be filled.
     */
    String mcommissionid="";
    String mshopids="";//管理商家
    /**
     * Id of the employee being edited, sent as update_user_id by postChange only.
     */
    String mid="";
    Employee employee;
    /**
     * Written on the network thread just before handler message 1, which reads it to build the
     * toast.
     */
    String info="";//提示信息
    String trader_id ="";
    String shop_id="";
    String user_id="";
    public ProgressDialog pd=null;
    /**
     * Runs on the main thread, so the OkHttp callbacks post here instead of touching the dialog or
     * toasts themselves. Message 1 closes the progress dialog and shows info; message 2 only
     * closes the dialog.
     */
    Handler handler=new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what){
                case 1:
                    pd.cancel();
                    Toast.makeText(EmployeeDataActivity.this,info,Toast.LENGTH_SHORT).show();
                    break;
                case 2:
                    pd.cancel();
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.employee_data_activity);
        // initData must run first, because initView and setView read the fields and the dialog it
        // fills.
        initData();
        initView();
    }
    public void initData(){
        pd=new ProgressDialog(this);
        pd.setMessage(getResources().getString(R.string.zhengzjz));
        intent=getIntent();
        // A missing extra falls back to 1, so the screen opens in edit mode by default.
        mode=intent.getIntExtra("sb",1);
        employee=(Employee)intent.getSerializableExtra("employee");

        // The employee extra is read without a null check, so callers must pass one in both modes;
        // when adding, its fields serve as the starting values.
        mid=employee.getMid();
        musername=employee.getMusername();//用户名
        mname=employee.getMname();//姓名
        mphone=employee.getMphones();//电话
        // The password always starts empty and is only filled from the password screen, so in edit
        // mode an empty password is sent unless the user sets one.
        mpassword="";//密码
        mpost=employee.getMpost();//岗位
        mcommission=employee.getMcommission();//提成方案
        mshopids=employee.getMshopids();//管理商家
        mpostid=employee.getMpostid();
        mcommissionid=employee.getMcommissionid();
        mstate=employee.getMstate().equals("")?"1":employee.getMstate();
        // Empty is tested first because "".split(",") yields one empty element. For example,
        // "3,7,9" gives 3 and "" gives 0.
        mshops=mshopids.equals("")?0:mshopids.split(",").length;
    }
    public void initView(){
        TextView tv_title=(TextView) findViewById(R.id.top_title);//标题
        tv_title.setText(mode==1?getResources().getString(R.string.yuangzl):getResources().getString(R.string.xingzygzl));
        TextView tv_ok=(TextView) findViewById(R.id.top_extra);//保存按钮
        tv_ok.setVisibility(View.VISIBLE);
        tv_ok.setText(getResources().getString(R.string.baoc));
        // judgment both validates and copies the two text fields into musername and mname, so it
        // must run before either request method reads them.
        tv_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(judgment()){
                    if(mode==1){
                        postChange();
                    }else if(mode==2){
                        postadd();
                    }
                }
            }
        });

        et_username=(EditText) findViewById(R.id.et_eda_username);//用户名
        et_name=(EditText) findViewById(R.id.et_eda_name);//姓名

        // The username is fixed when editing and only typed when adding, and focus goes to the
        // first field the user can change.
        if(mode==1){
            et_username.setEnabled(false);
            et_name.requestFocus();
        }else if(mode==2){
            et_username.setEnabled(true);
            et_username.requestFocus();
        }

        tv_post=(TextView) findViewById(R.id.tv_eda_post);//岗位
        tv_commission=(TextView) findViewById(R.id.tv_eda_commission);//提成
        tv_shops=(TextView) findViewById(R.id.tv_eda_shop);//商家
        tv_state=(TextView) findViewById(R.id.tv_eda_state);//状态

        tv_phone=(TextView) findViewById(R.id.tv_eda_phone);//电话
        tv_password=(TextView) findViewById(R.id.tv_eda_password);//密码
        ll_phone=(LinearLayout) findViewById(R.id.ll_eda_phone);//电话
        ll_password=(LinearLayout) findViewById(R.id.ll_eda_password);//密码
        ll_post=(LinearLayout) findViewById(R.id.ll_eda_post);//岗位
        ll_commission=(LinearLayout) findViewById(R.id.ll_eda_commission);//提成
        ll_shop=(LinearLayout) findViewById(R.id.ll_eda_shop);//商家
        ll_state=(LinearLayout) findViewById(R.id.ll_eda_state);//状态

        setView();
        ll_phone.setOnClickListener(click);
        ll_password.setOnClickListener(click);
        ll_post.setOnClickListener(click);
        ll_state.setOnClickListener(click);
        ll_commission.setOnClickListener(click);
        ll_shop.setOnClickListener(click);
    }
    public void setView(){
        et_username.setText(musername);
        et_name.setText(mname);
        // An empty post or commission name shows the shared "none" string instead of a blank.
        tv_post.setText(mpost.equals("")?getResources().getString(R.string.wu):mpost);
        tv_commission.setText(mcommission.equals("")?getResources().getString(R.string.wu):mcommission);
        tv_shops.setText(""+mshops);
        tv_state.setText(mstate.equals("1")?getResources().getString(R.string.jih):mstate.equals("2")?getResources().getString(R.string.dongj):getResources().getString(R.string.jingy));//状态1：激活 2.冻结 3.禁用
        // Only the first number of a comma-separated phone list is displayed, through conversion;
        // mphone itself keeps the whole list for the request.
        tv_phone.setText(mphone.equals("")?getResources().getString(R.string.wu):conversion(mphone.split(",")));
        tv_password.setText(mpassword);
    }
    /**
     * Each row opens its child screen with the current value and a request code from 13 to 18.
     * onActivityResult accepts a reply only when its result code equals that request code.
     */
    View.OnClickListener click=new View.OnClickListener() {
    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.ll_eda_phone://电话
                intent=new Intent();
                intent.setClass(EmployeeDataActivity.this,EmployeePhoneChangeActivity.class);
                intent.putExtra("mphone",mphone);
                startActivityForResult(intent,13);
                break;
            case R.id.ll_eda_password://密码
                intent=new Intent();
                intent.setClass(EmployeeDataActivity.this,EmployeePasswordChangeActivity.class);
                intent.putExtra("mpassword",mpassword);
                startActivityForResult(intent,14);
                break;
            case R.id.ll_eda_post://岗位
                intent=new Intent();
                intent.setClass(EmployeeDataActivity.this,EmployeePostChangeActivity.class);
                intent.putExtra("mpostid",mpostid);
                startActivityForResult(intent,15);
                break;
            case R.id.ll_eda_state://状态
                intent=new Intent();
                intent.setClass(EmployeeDataActivity.this,EmployeeStateChangeActivity.class);
                intent.putExtra("mstate",mstate);
                startActivityForResult(intent,16);
                break;
            case R.id.ll_eda_commission://提成
                intent=new Intent();
                intent.setClass(EmployeeDataActivity.this,EmployeeCommissionChangeActivity.class);
                intent.putExtra("mcommissionid",mcommissionid);
                startActivityForResult(intent,17);
                break;
            case R.id.ll_eda_shop://商家
                intent=new Intent();
                intent.setClass(EmployeeDataActivity.this,EmployeeShopChangeActivity.class);
                intent.putExtra("mshopids",mshopids);
                startActivityForResult(intent,18);
                break;
        }
    }
};

    /**************判断所输信息的合法性**************/
    private boolean judgment() {
        // The checks run in a fixed order and stop at the first failure, which gets its own toast
        // and, for the two text fields, focus. For example, with an empty name and no shop, only
        // the name message appears. Phone, password, post and shops come from child screens, so
        // the stored fields are checked. The password is required only when adding.
        musername=et_username.getText().toString().trim();
        mname=et_name.getText().toString().trim();

        boolean flag = false;
        if (TextUtils.isEmpty(musername)) {
            et_username.requestFocus();
            Toast.makeText(this, getResources().getString(R.string.yonghmbnwk), Toast.LENGTH_SHORT).show();
        } else if (TextUtils.isEmpty(mname)) {
            et_name.requestFocus();
            Toast.makeText(this, getResources().getString(R.string.xingmbnwk), Toast.LENGTH_SHORT).show();
        } else if (TextUtils.isEmpty(mphone)) {
            Toast.makeText(this, getResources().getString(R.string.dianhbnwk), Toast.LENGTH_SHORT).show();
        }else if (mode==2 && TextUtils.isEmpty(mpassword)) {
            Toast.makeText(this, getResources().getString(R.string.denglmmbnwk), Toast.LENGTH_SHORT).show();
        }else if (TextUtils.isEmpty(mpostid)) {
            Toast.makeText(this, getResources().getString(R.string.qingxzzw), Toast.LENGTH_SHORT).show();
        }else if (TextUtils.isEmpty(mshopids)) {
            Toast.makeText(this, getResources().getString(R.string.qingxzdp), Toast.LENGTH_SHORT).show();
        }else{
            flag = true;
        }
        return flag;
    }

    /**************获取子Activity返回的数据**************/
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled child returns RESULT_CANCELED (0), which matches no result code here, so the
        // field keeps its old value and data, which may then be null, is not read.
        switch (requestCode){
            case 13:
                if(resultCode==13){
                    mphone=data.getStringExtra("mphone");
                    // The same first-number rule as setView, so a reply of "a,b" shows "a" while
                    // mphone keeps "a,b".
                    tv_phone.setText(mphone.equals("")?getResources().getString(R.string.wu):conversion(mphone.split(",")));
                }
                break;
            case 14:
                if(resultCode==14){
                    mpassword=data.getStringExtra("mpassword");
                    tv_password.setText(mpassword);
                }
                break;
            case 15:
                if(resultCode==15){
                    // The child returns both the display name and the id; the name is only shown,
                    // while the id is validated and sent.
                    mpost=data.getStringExtra("mpostname");
                    mpostid=data.getStringExtra("mpostid");
                    tv_post.setText(mpost);
                }
            case 16:
                if(resultCode==16){
                    mstate=data.getStringExtra("mstate");
                    Log.d("lxm","mstate="+mstate);
                    tv_state.setText(mstate.equals("1")?getResources().getString(R.string.jih):mstate.equals("2")?getResources().getString(R.string.dongj):getResources().getString(R.string.jingy));//状态1：激活 2.冻结 3.禁用
                }
            case 17:
                if(resultCode==17){
                    mcommission=data.getStringExtra("mcommissionname");
                    mcommissionid=data.getStringExtra("mcommissionid");
                    // An empty commission name falls back to the "none" string, matching setView.
                    tv_commission.setText(mcommission.equals("")?getResources().getString(R.string.wu):mcommission);
                }
                break;
            case 18:
                if(resultCode==18){
                    mshopids=data.getStringExtra("mshopids");
                    Log.d("lxm","mshopids3"+"="+mshopids);
                    // The count is recomputed from the returned ids with the same empty-string
                    // rule as initData.
                    mshops=mshopids.equals("")?0:mshopids.split(",").length;
                    tv_shops.setText(""+mshops);
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
    /**
     * Returns the first element, or "" when the array is empty. That happens for input such as
     * ",", since split drops trailing empty strings. For example, "a,b" gives "a".
     */
    private String conversion(String strs[]){
        String phone="";
        if(strs.length>0){
            phone=strs[0];
        }
        return phone;
    }

    /************设置信息**************/
    public void postChange(){
        // Shows the dialog that handler later closes, then reads the login context from
        // preferences; shop_id comes from the key user_shop_ids.
        pd.show();
        trader_id= PreferencesUtils.getString(EmployeeDataActivity.this,"trader_id");
        user_id=PreferencesUtils.getString(EmployeeDataActivity.this,"user_id");
        shop_id=PreferencesUtils.getString(EmployeeDataActivity.this,"user_shop_ids");
        // The signed string joins the same key and value pairs that are posted below, listed in
        // alphabetical key order. A field added to the form belongs here too, in its sorted place,
        // so the two stay in step.
        String sign=Sign.sign(SignPut.put("appid","android")+
                SignPut.put("cutlevel_id",mcommissionid)+
                SignPut.put("mobile",mphone)+
                SignPut.put("password",mpassword)+
                SignPut.put("role_id",mpostid)+
                SignPut.put("shop_id",shop_id)+
                SignPut.put("shop_ids",mshopids)+
                SignPut.put("trader_id",trader_id)+
                SignPut.put("update_user_id",mid)+
                SignPut.put("user_cname",mname)+
                SignPut.put("user_id",user_id)+
                SignPut.put("user_name",musername)+
                SignPut.put("user_status",""+mstate)
        );
        FormEncodingBuilder builder = new FormEncodingBuilder();
        builder.add("appid","android");
        builder.add("sign",sign);
        builder.add("shop_id",shop_id);
        builder.add("trader_id",trader_id);
        builder.add("user_id",user_id);
        // update_user_id is present only in the edit request; it names the employee being changed,
        // while user_id is the logged-in user.
        builder.add("update_user_id",mid);
        builder.add("user_name",musername);
        builder.add("user_cname",mname);
        builder.add("user_status",""+mstate);
        builder.add("mobile",mphone);
        builder.add("role_id",mpostid);
        builder.add("password",mpassword);
        builder.add("cutlevel_id",mcommissionid);
        builder.add("shop_ids",mshopids);

        // The language stored in preferences is passed as a query parameter.
        Request request  = new   Request.Builder().url("https://shop.example/app_interface/update_user?language="+PreferencesUtils.getString(EmployeeDataActivity.this,"language")).post(builder.build()).build();
        // The callbacks run off the main thread, so they only set info and post to handler for
        // anything touching the UI.
        mOkHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                info = getResources().getString(R.string.wangluoyc);
                handler.sendEmptyMessage(1);
            }
            @Override
            public void onResponse(Response response) {
                try {
                    String htmlStr = response.body().string();
                    Log.d("lxm","htmlStr="+htmlStr);
                    JSONObject json=new JSONObject(htmlStr);
                    // Copied before signalling, so the toast shows the server's own message on
                    // success and on failure alike.
                    info=""+json.optString("info");
                    handler.sendEmptyMessage(1);
                    // Any status other than "n" counts as success, including a missing one, since
                    // optString then gives "". On success the dialog is closed and the screen
                    // finishes. On "n" the screen stays open with the server's message.
                    if(!json.optString("status").equals("n")){
                        handler.sendEmptyMessage(2);
                        finish();
                    }
                } catch (Exception e) {
                    // An unreadable body or invalid JSON is reported with the same network-error
                    // text as a failed call.
                    info = getResources().getString(R.string.wangluoyc);
                    handler.sendEmptyMessage(1);
                }
            }});
    }
    /**
     * Follows the same flow as postChange but posts to add_user. It leaves update_user_id out of
     * both the signature and the form. judgment requires mpassword in add mode, so it is never
     * empty here.
     */
    public void postadd(){
        pd.show();
        trader_id= PreferencesUtils.getString(EmployeeDataActivity.this,"trader_id");
        user_id=PreferencesUtils.getString(EmployeeDataActivity.this,"user_id");
        shop_id=PreferencesUtils.getString(EmployeeDataActivity.this,"user_shop_ids");
        // Same alphabetical listing as in postChange, without update_user_id, matching the fields
        // posted below.
        String sign=Sign.sign(SignPut.put("appid","android")+
                SignPut.put("cutlevel_id",mcommissionid)+
                SignPut.put("mobile",mphone)+
                SignPut.put("password",mpassword)+
                SignPut.put("role_id",mpostid)+
                SignPut.put("shop_id",shop_id)+
                SignPut.put("shop_ids",mshopids)+
                SignPut.put("trader_id",trader_id)+
                SignPut.put("user_cname",mname)+
                SignPut.put("user_id",user_id)+
                SignPut.put("user_name",musername)+
                SignPut.put("user_status",""+mstate)
        );
        FormEncodingBuilder builder = new FormEncodingBuilder();
        builder.add("appid","android");
        builder.add("sign",sign);
        builder.add("shop_id",shop_id);
        builder.add("trader_id",trader_id);
        builder.add("user_id",user_id);
        builder.add("user_name",musername);
        builder.add("user_cname",mname);
        builder.add("user_status",""+mstate);
        builder.add("mobile",mphone);
        builder.add("role_id",mpostid);
        builder.add("password",mpassword);
        builder.add("cutlevel_id",mcommissionid);
        builder.add("shop_ids",mshopids);

        Request request  = new   Request.Builder().url("https://shop.example/app_interface/add_user?language="+PreferencesUtils.getString(EmployeeDataActivity.this,"language")).post(builder.build()).build();
        mOkHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                info = getResources().getString(R.string.wangluoyc);
                handler.sendEmptyMessage(1);
            }
            @Override
            public void onResponse(Response response) {
                try {
                    String htmlStr = response.body().string();
                    Log.d("lxm","htmlStr="+htmlStr);
                    JSONObject json=new JSONObject(htmlStr);
                    info=""+json.optString("info");
                    handler.sendEmptyMessage(1);
                    // Same success rule as postChange: anything but "n" closes the dialog and
                    // returns to the calling screen.
                    if(!json.optString("status").equals("n")){
                        handler.sendEmptyMessage(2);
                        finish();
                    }
                } catch (Exception e) {
                    info = getResources().getString(R.string.wangluoyc);
                    handler.sendEmptyMessage(1);
                }
            }});
    }
}
