/*
 * A form for creating the merchant's shop. The title bar's extra view acts as the save button. It
 * requires a shop name and a contact name, then posts a signed add_shop request with an empty
 * shop_id. On any reply other than status "n", the info text goes to hand as message 99, the
 * returned shop_id is stored under "user_shop_ids", HomePager is started and this screen finishes.
 * Status "n" only sends the info message. onFailure and the catch do nothing, so the form stays as
 * it is.
 */
package com.dalritec.hookwinmerchant.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.dalritec.hookwinmerchant.BaseActivity;
import com.dalritec.hookwinmerchant.R;
import com.dalritec.hookwinmerchant.util.PreferencesUtils;
import com.dalritec.hookwinmerchant.util.Sign;
import com.dalritec.hookwinmerchant.util.SignPut;
import com.dalritec.hookwinmerchant.util.ToastUtils;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;

import org.json.JSONObject;

public class InitShop extends BaseActivity {
	private EditText shopName, name, phone, address;
	private TextView title;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_init_shop);
		initView();
	}

	private void initView() {
		// These ids are read once at setup and used later by doShopRequest; shop_id is read here,
		// but the request sends "" for it.
		shop_id = PreferencesUtils.getString(this, "user_shop_ids");//分店id（号码）
		trader_id = PreferencesUtils.getString(this, "trader_id");//商户id
		user_id = PreferencesUtils.getString(this, "user_id");//用户id
		title = (TextView) findViewById(R.id.top_title);
		title.setText(getResources().getString(R.string.chushdp));
		extra = (TextView) findViewById(R.id.top_extra);
		extra.setVisibility(View.VISIBLE);
		extra.setText(getResources().getString(R.string.baoc));
		shopName = (EditText) findViewById(R.id.initshop_shopname);
		name = (EditText) findViewById(R.id.initshop_name);
		phone = (EditText) findViewById(R.id.initshop_phone);
		address = (EditText) findViewById(R.id.initshop_address);
		
		extra.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Only the shop name and the contact name are required; phone and address may be
				// empty and are sent as "".
				if (TextUtils.isEmpty(shopName.getText().toString())) {
					ToastUtils.show(InitShop.this, getResources().getString(R.string.qingsrdpmc));
					return;
				}
				if (TextUtils.isEmpty(name.getText().toString())) {
					ToastUtils.show(InitShop.this, getResources().getString(R.string.qingsrlxrxm));
					return;
				}
				doShopRequest();
			}
		});

	}

	private void doShopRequest() {
		// The signature covers all eight posted fields in alphabetical key order, including the
		// empty shop_id. Both this string and the form read the field text on the main thread at
		// click time, so they match.
		String sign = Sign.sign(SignPut.put("appid", "android")+SignPut.put("shop_address", address.getText().toString())+SignPut.put("shop_id", "")+SignPut.put("shop_linkman", name.getText().toString())+SignPut.put("shop_name", shopName.getText().toString())+SignPut.put("shop_tel", phone.getText().toString()) +SignPut.put("trader_id", trader_id) +SignPut.put("user_id", user_id));
		
		FormEncodingBuilder builder = new FormEncodingBuilder();
		builder.add("appid", "android");
		builder.add("sign", sign);
		builder.add("user_id",user_id);
		builder.add("shop_id", "");
		builder.add("shop_name",shopName.getText().toString());
		builder.add("shop_linkman",name.getText().toString());
		builder.add("shop_tel", phone.getText().toString());
		builder.add("shop_address", address.getText().toString());
		builder.add("trader_id", trader_id);
	  Request request = new Request.Builder().url("https://shop.storeapp.example/app_interface/add_shop?language="+PreferencesUtils.getString(this, "language")).post(builder.build()).build();
		mOkHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
            }

            @Override
            public void onResponse(final Response response) {
                try {
                    String htmlStr = response.body().string();
                    JSONObject json = new JSONObject(htmlStr);
                    // Only the exact string "n" counts as failure; the info text is still
                    // forwarded for display.
                    if(json.optString("status").equals("n")){
                    	
                    	Message msg =new Message();
                    	msg.what=99;
                    	Bundle bundle = new Bundle();
                         bundle.putString("info", json.optString("info"));
                         msg.setData(bundle);
                    	hand.sendMessage(msg);
                    }else{
                    	Message msg =new Message();
                    	msg.what=99;
                    	Bundle bundle = new Bundle();
                         bundle.putString("info", json.optString("info"));
                         msg.setData(bundle);
                    	hand.sendMessage(msg);
                    	// Later screens read "user_shop_ids" as their shop_id; if the reply has no
                    	// shop_id, optString stores "".
                    	PreferencesUtils.putString(InitShop.this, "user_shop_ids", json.optString("shop_id"));
                    	Intent homeIntent=new Intent(InitShop.this,HomePager.class);
                    	startActivity(homeIntent);
                    	// Finishing removes this form from the back stack once HomePager has been
                    	// started.
                    	finish();
                    }
                } catch (Exception e) {
                }
            }
        });
	}
}
