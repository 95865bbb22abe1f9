/*
 * Form screen that either creates a shop or edits an existing one, depending on whether the "type"
 * extra is "edit". In edit mode initView fills the fields from the extras, and it keeps state_str
 * in step with the checkbox. The save button in the title bar checks the shop name and contact
 * name, then sends a signed POST. Both requests load trader_id, user_id and shop_id from
 * preferences into fields inherited from BaseActivity. On any parsed reply they send the server's
 * info text to hand as message 99, and on success they also finish and open ShopExchange.
 */
package com.dalritec.hookwinmerchant.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.dalritec.hookwinmerchant.BaseActivity;
import com.dalritec.hookwinmerchant.R;
import com.dalritec.hookwinmerchant.util.PreferencesUtils;
import com.dalritec.hookwinmerchant.util.Sign;
import com.dalritec.hookwinmerchant.util.SignPut;
import com.dalritec.hookwinmerchant.util.ToastUtils;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;

import org.json.JSONObject;

public class EditShop extends BaseActivity {
    /**
     * id_str is the shop being edited; state_str is "1" when the box is checked and "2" otherwise.
     * Both are set only in edit mode or by the checkbox listener. In create mode the request sends
     * "1" as the status no matter what state_str holds.
     */
    private Intent intent;
    private EditText shopName,userName,phone,address;
    private CheckBox state;
    private String id_str,state_str;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_shop);
        initView();
    }

    private void initView() {
        intent=getIntent();
        title=(TextView)findViewById(R.id.top_title);
        extra=(TextView)findViewById(R.id.top_extra);
        extra.setVisibility(View.VISIBLE);
        extra.setText(getResources().getString(R.string.baoc));
        // The activity itself handles this click; see onClick.
        extra.setOnClickListener(this);
        shopName=(EditText)findViewById(R.id.editshop_shopname);
        userName=(EditText)findViewById(R.id.editshop_username);
        phone=(EditText)findViewById(R.id.editshop_phone);
        address=(EditText)findViewById(R.id.editshop_address);
        state=(CheckBox)findViewById(R.id.editshop_state);
        // The caller must supply "type"; any value other than "edit" means create mode.
        if(intent.getStringExtra("type").equals("edit")){
            id_str=intent.getStringExtra("id");
            shopName.setText(intent.getStringExtra("name"));
            userName.setText(intent.getStringExtra("linkman"));
            phone.setText(intent.getStringExtra("phone"));
            address.setText(intent.getStringExtra("address"));
            state_str=intent.getStringExtra("state");
            // Only "1" checks the box. The listener is attached after this call, so this first
            // setChecked does not rewrite state_str.
            state.setChecked(state_str.equals("1"));
            title.setText(getResources().getString(R.string.dianpbj));
        }else{
            title.setText(getResources().getString(R.string.xingzdp));
        }
        // Maps the checkbox to the status codes sent by the edit request: "1" when checked, "2"
        // when unchecked.
        state.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked){
                    state_str="1";
                }else{
                    state_str="2";
                }
            }
        });

    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()){
            case R.id.top_extra:
                // Shop name and contact name are required and only the first missing one is
                // reported; phone and address may be empty and are sent as empty strings.
                if(TextUtils.isEmpty(shopName.getText().toString())){
                    ToastUtils.show(this,getResources().getString(R.string.qingsrdpmc));
                }else if(TextUtils.isEmpty(userName.getText().toString())){
                    ToastUtils.show(this,getResources().getString(R.string.qingsrlxrxm));
                }else{
                    // Reads "type" again to choose update or create, matching the choice made in
                    // initView.
                    if(intent.getStringExtra("type").equals("edit")){
                        doEditRequest();
                    }else{
                        doCreateRequest();
                    }
                }
            break;
        }
    }

    private void doEditRequest() {
        trader_id = PreferencesUtils
                .getString(EditShop.this, "trader_id");
        user_id = PreferencesUtils.getString(EditShop.this, "user_id");
        shop_id = PreferencesUtils.getString(EditShop.this,
                "user_shop_ids");
        // The sign input lists the parameters in alphabetical key order and must use the same
        // values as the form below, so any field added or changed has to change in both places.
        String sign = Sign.sign(SignPut.put("appid",
                "android") + SignPut.put("shop_address",
                address.getText().toString()) + SignPut.put("shop_id",
                shop_id) + SignPut.put("shop_linkman",
                userName.getText().toString()) + SignPut.put("shop_name",
                shopName.getText().toString()) + SignPut.put("shop_status",
                state_str) + SignPut.put("shop_tel",
                phone.getText().toString()) + SignPut.put("trader_id",
                trader_id) + SignPut.put("update_shop_id",id_str) + SignPut.put(
                "user_id", user_id));

        FormEncodingBuilder builder = new FormEncodingBuilder();

        // update_shop_id names the shop being changed, while shop_id carries the user's saved
        // user_shop_ids value.
        builder.add("update_shop_id", id_str);

        builder.add("shop_name", shopName.getText().toString());

        builder.add("appid", "android");

        builder.add("sign", sign);

        builder.add("user_id", user_id);

        builder.add("shop_id", shop_id);

        builder.add("trader_id", trader_id);

        builder.add("shop_linkman", userName.getText().toString());

        builder.add("shop_tel", phone.getText().toString());

        builder.add("shop_address", address.getText().toString());

        builder.add("shop_status", state_str);

        Request request = new Request.Builder()
                .url("https://shop.storefront.example/app_interface/update_shop?" + "language="
                        + PreferencesUtils.getString(EditShop.this, "language"))
                .post(builder.build()).build();

        mOkHttpClient.newCall(request).enqueue(new com.squareup.okhttp.Callback() {

            @Override
            public void onResponse(Response response) {
                try {

                    String htmlStr = response.body().string();

                    Log.d("users", "" + htmlStr);

                    JSONObject json = new JSONObject(htmlStr);

                    // Both branches send the server's info as message 99; only success also closes
                    // this screen and opens ShopExchange.
                    if (json.optString("status").equals("n")) {

                        Message msg = new Message();
                        msg.what = 99;
                        Bundle b = new Bundle();
                        b.putString("info", json.optString("info"));
                        msg.setData(b);
                        hand.sendMessage(msg);

                    } else {
                        Message msg = new Message();
                        msg.what = 99;
                        Bundle b = new Bundle();
                        b.putString("info", json.optString("info"));
                        msg.setData(b);
                        hand.sendMessage(msg);
                        // finish and startActivity run on the OkHttp callback thread, after the
                        // message has been queued.
                        finish();
                        Intent i=new Intent(EditShop.this, ShopExchange.class);
                        startActivity(i);

                    }

                } catch (Exception e) {
                }

            }

            @Override
            public void onFailure(Request request, IOException e) {
            }
        });
    }


    private void doCreateRequest() {
        trader_id = PreferencesUtils
                .getString(EditShop.this, "trader_id");
        user_id = PreferencesUtils.getString(EditShop.this, "user_id");
        shop_id = PreferencesUtils.getString(EditShop.this,
                "user_shop_ids");
        // Same as the edit sign, but without update_shop_id and with the status fixed at "1", so a
        // new shop is created with status "1" regardless of the checkbox.
        String sign = Sign.sign(SignPut.put("appid",
                "android") + SignPut.put("shop_address",
                address.getText().toString()) + SignPut.put("shop_id",
                shop_id) + SignPut.put("shop_linkman",
                userName.getText().toString()) + SignPut.put("shop_name",
                shopName.getText().toString()) + SignPut.put("shop_status",
                "1") + SignPut.put("shop_tel",
                phone.getText().toString()) + SignPut.put("trader_id",
                trader_id) +  SignPut.put(
                "user_id", user_id));

        FormEncodingBuilder builder = new FormEncodingBuilder();

        builder.add("shop_name", shopName.getText().toString());

        builder.add("appid", "android");

        builder.add("sign", sign);

        builder.add("user_id", user_id);

        builder.add("shop_id", shop_id);

        builder.add("trader_id", trader_id);

        builder.add("shop_linkman", userName.getText().toString());

        builder.add("shop_tel", phone.getText().toString());

        builder.add("shop_address", address.getText().toString());

        // Must match the "1" used in the sign above.
        builder.add("shop_status", "1");

        Request request = new Request.Builder()
                .url("https://shop.storefront.example/app_interface/add_shop?" + "language="
                        + PreferencesUtils.getString(EditShop.this, "language"))
                .post(builder.build()).build();

        mOkHttpClient.newCall(request).enqueue(new com.squareup.okhttp.Callback() {

            @Override
            public void onResponse(Response response) {
                try {

                    String htmlStr = response.body().string();

                    Log.d("users", "" + htmlStr);

                    JSONObject json = new JSONObject(htmlStr);

                    // The reply is handled the same way as in the edit request.
                    if (json.optString("status").equals("n")) {

                        Message msg = new Message();
                        msg.what = 99;
                        Bundle b = new Bundle();
                        b.putString("info", json.optString("info"));
                        msg.setData(b);
                        hand.sendMessage(msg);

                    } else {
                        Message msg = new Message();
                        msg.what = 99;
                        Bundle b = new Bundle();
                        b.putString("info", json.optString("info"));
                        msg.setData(b);
                        hand.sendMessage(msg);
                        finish();
                        Intent i=new Intent(EditShop.this, ShopExchange.class);
                        startActivity(i);

                    }

                } catch (Exception e) {
                }

            }

            @Override
            public void onFailure(Request request, IOException e) {
            }
        });
    }

}
