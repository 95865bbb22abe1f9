/*
 * Second registration step: it takes the code, number and password passed from Register1, asks for
 * a merchant name and an industry, and posts everything to user_reg. The industry choices are
 * fetched from get_industry_list into list_hy and shown in a dialog that buildIndustryDialog
 * creates once; picking an item sets industry and the label. Network callbacks run off the main
 * thread and reach the UI through handler message 2, or through the inherited hand with code 99.
 * On success, Register3 is started with the number and password, and this screen finishes.
 */
package com.dalritec.hookwinmerchant.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dalritec.hookwinmerchant.BaseActivity;
import com.dalritec.hookwinmerchant.R;
import com.dalritec.hookwinmerchant.util.PreferencesUtils;
import com.dalritec.hookwinmerchant.util.Sign;
import com.dalritec.hookwinmerchant.util.SignPut;
import com.dalritec.hookwinmerchant.util.ToastUtils;
import com.dalritec.hookwinmerchant.view.CustomDialog_GetMoney;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class Register2 extends BaseActivity {

    /**
     * Read by Register3 to finish this screen; it holds the latest instance.
     */
    static Register2 instance;
    EditText name;
    TextView tv_hy;
    Button next;
    /**
     * Replaced, not cleared, when the list arrives. A size of zero means nothing is loaded yet,
     * which decides whether a tap fetches the list or shows the dialog.
     */
    List<String> list_hy = new ArrayList<String>();
    IndustryAdapter adapter;
    /**
     * Empty until a dialog item is picked, and Next refuses to submit while it is empty.
     */
    String industry = "";
    private CustomDialog_GetMoney mDialog;
    /**
     * sms is the code typed in Register1; doRegister sends it as reg_code.
     */
    String mobile, password,sms="";
    /**
     * getIndustryList sends message 2 only after it has handled list_hy, so the dialog is built or
     * shown after the fetch.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 2:
                    buildIndustryDialog().show();
                    break;

            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register2);
        initData();
        initView();
        instance = this;
    }

    private void initData() {

    }

    private void initView() {
        Intent intent = getIntent();
        sms = intent.getStringExtra("sms");
        mobile = intent.getStringExtra("mobile");
        password = intent.getStringExtra("password");
        name = (EditText) findViewById(R.id.register2_user);
        tv_hy = (TextView) findViewById(R.id.register2_hy);
        next = (Button) findViewById(R.id.register2_next_button);

        next.setOnClickListener(this);
        tv_hy.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.register2_next_button:
                String merchantName = name.getText().toString().trim();
                if (TextUtils.isEmpty(merchantName)) {
                    ToastUtils.show(this, getResources().getString(R.string.qingsrspmc));
                    return;
                }
                if (TextUtils.isEmpty(industry)) {
                    ToastUtils.show(this, getResources().getString(R.string.qingxzhy));
                    return;
                }
                // Passes the field mobile read from the intent; doRegister's parameter of the same
                // name shadows that field.
                doRegister(merchantName, mobile);
                break;
            case R.id.register2_hy:
                // The first tap fetches the list, and the dialog appears when the reply arrives;
                // later taps reuse the loaded list and the cached dialog.
                if (list_hy.size() == 0) {
                    getIndustryList();
                } else {
                    buildIndustryDialog().show();
                }
        }
    }

    /**
     * Creates the dialog, list view and adapter once, then returns the same dialog on every later
     * call. The adapter keeps the list object it was given at that moment, while the item click
     * reads the current list_hy field. Both therefore show the same data only while list_hy is not
     * replaced after the first build.
     */
    private CustomDialog_GetMoney buildIndustryDialog() {
        if (mDialog == null) {
            View layoutView = LayoutInflater.from(this).inflate(R.layout.popupwindow_industry, null);
            mDialog = new CustomDialog_GetMoney(this, layoutView);
            ListView listView = (ListView) layoutView.findViewById(R.id.lv_popupwindow_industry);
            adapter = new IndustryAdapter(this, list_hy);
            listView.setAdapter(adapter);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    industry = list_hy.get(position);
                    tv_hy.setText(industry);
                    mDialog.dismiss();
                }
            });
        }
        return mDialog;
    }

    /**
     * Copies the array into a new list in the same order; for example, "Food,Retail" split on
     * commas yields [Food, Retail].
     */
    private List<String> conversion(String[] s) {
        List<String> list = new ArrayList<String>();
        for (int i = 0; i < s.length; i++) {
            list.add(s[i]);
        }

        return list;
    }

    /**
     * Shows one text row per string in list, inflating item_getmoney rows and reusing them through
     * a ViewHolder tag.
     */
    public class IndustryAdapter extends BaseAdapter {
        Context context;

        public List<String> list;

        public IndustryAdapter(Context context, List<String> list) {
            this.list = list;
            this.context = context;
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            // A null list counts as empty, so the list view shows no rows.
            return null == list ? 0 : list.size();
        }

        @Override
        public Object getItem(int position) {
            return list.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        private LayoutInflater inflater;

        @Override
        public View getView(int position, View convertView, ViewGroup arg2) {
            ViewHolder holder;
            // A recycled row without a tag is treated as new and inflated again.
            if (convertView == null || convertView.getTag() == null) {
                convertView = inflater.inflate(R.layout.item_getmoney, null);
                holder = new ViewHolder();
                holder.name = (TextView) convertView
                        .findViewById(R.id.item_getmoney_name);
                convertView.setTag(holder);

            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            holder.name.setText(list.get(position) + "");

            return convertView;
        }

        class ViewHolder {
            TextView name;
        }

    }

    /**
     * The signature string joins the pairs in alphabetical key order (appid, industry, mobile,
     * name, password, reg_code). The form lists the same fields in another order and adds sign, so
     * both must carry identical values.
     */
    private void doRegister(String merchantName, String mobile) {
        String s = SignPut.put("appid", "android");
        s += SignPut.put("industry", industry);
        s += SignPut.put("mobile", mobile);
        s += SignPut.put("name", merchantName);
        s += SignPut.put("password", password);
        s += SignPut.put("reg_code", sms);
        String sign = Sign.sign(s);
        RequestBody formBody = new FormEncodingBuilder()
                .add("password", password)
                .add("appid", "android")
                .add("industry", industry)
                .add("sign", sign)
                .add("mobile", mobile)
                .add("name", merchantName)
                .add("reg_code", sms)
                .build();
        Request request = new Request.Builder().url("https://shop.merchant.example/app_interface/user_reg?language=" + PreferencesUtils.getString(this, "language")).post(formBody).build();
        mOkHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                networkError();
            }

            @Override
            public void onResponse(Response response) {
                try {
                    String htmlStr = response.body().string();
                    JSONObject json = new JSONObject(htmlStr);
                    // On "n", the server's info is passed to hand with code 99 and this screen
                    // finishes, so the back stack returns to Register1.
                    if (json.optString("status").equals("n")) {
                        Message msg = new Message();
                        msg.what = 99;
                        Bundle bundle = new Bundle();
                        bundle.putString("info", json.optString("info"));
                        msg.setData(bundle);
                        hand.sendMessage(msg);
                        finish();
                    } else {
                        Intent intent = new Intent(Register2.this, Register3.class);
                        // Register2.this.mobile is used because the parameter shadows the field;
                        // here both hold the same number.
                        intent.putExtra("mobile", Register2.this.mobile);
                        intent.putExtra("password", password);
                        startActivity(intent);
                        finish();
                    }


                } catch (Exception e) {
                    // Also catches a reply that is not JSON, which is reported through
                    // networkError like a failed connection.
                    networkError();
                }
            }
        });
    }

    private void getIndustryList() {
        String s = SignPut.put("appid", "android");
        String sign = Sign.sign(s);
        RequestBody formBody = new FormEncodingBuilder()
                .add("appid", "android")
                .add("sign", sign)
                .build();
        Request request = new Request.Builder().url("https://shop.merchant.example/app_interface/get_industry_list?language=" + PreferencesUtils.getString(this, "language")).post(formBody).build();
        mOkHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                networkError();
            }

            @Override
            public void onResponse(Response response) {
                try {
                    String htmlStr = response.body().string();
                    JSONObject json = new JSONObject(htmlStr);
                    Log.d("lxm", "htmlStr=" + htmlStr);
                    if (json.optString("status").equals("n")) {
                        Message msg = new Message();
                        msg.what = 99;
                        Bundle bundle = new Bundle();
                        bundle.putString("info", json.optString("info"));
                        msg.setData(bundle);
                        hand.sendMessage(msg);
                    } else {
                        // An empty or missing industry field leaves list_hy as it was, but message
                        // 2 is still sent, so the dialog opens with whatever was loaded before,
                        // possibly with no rows.
                        if (!json.optString("industry").equals("")) {
                            list_hy = conversion(json.optString("industry").split(","));
                        }
                        handler.sendEmptyMessage(2);

                    }


                } catch (Exception e) {
                    networkError();
                }
            }
        });
    }
}
