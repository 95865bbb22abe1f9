/*
 * Creates a new goods category under a parent category passed in by the launching screen. The
 * shop, trader and user ids come from preferences, and the parent id and parent name come from the
 * intent. Pressing save checks that the new name is not blank, then posts a signed form to the
 * add_goods_type endpoint. The server's info text is sent to hand as message 99 whatever the
 * status, and the screen closes only when the status is not "n".
 */
package com.dalritec.hookwinmerchant.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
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

public class CreatSort extends BaseActivity {
	private TextView title,tv;
	private Button save;
	private EditText et;
	private String sort,parentId;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_creat_sort);
		initView();
	}
	private void initView() {
		title=(TextView) findViewById(R.id.top_title);
		title.setText(getResources().getString(R.string.xingzfl));
		// shop_id, trader_id and user_id are inherited fields. They must be filled here before
		// doRequest signs and sends them.
		shop_id=PreferencesUtils.getString(this, "user_shop_ids");
		trader_id = PreferencesUtils.getString(this, "trader_id");
		user_id = PreferencesUtils.getString(this, "user_id");
		Intent i=getIntent();
		parentId=i.getStringExtra("parent_id");
		tv=(TextView) findViewById(R.id.create_sort_tv);
		et=(EditText) findViewById(R.id.create_sort_et);
		save=(Button) findViewById(R.id.create_sort_bn);
		save.setOnClickListener(this);
		// Shows the parent category's name, taken from the sort extra, after a fixed label.
		tv.setText(getResources().getString(R.string.shangyjfl2)+i.getStringExtra("sort"));
	}
	
	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
			case R.id.create_sort_bn:
				// A blank name never reaches the server.
				if(TextUtils.isEmpty(et.getText().toString())){
					ToastUtils.show(this,  getResources().getString(R.string.qingsrxzfl));
					return;
				}
				doRequest();
				break;
		}
	}
	private void doRequest() {

		// The signed string lists the same six parameters as the form below, with the keys in
		// alphabetical order. Any parameter added to or removed from the form must change here as
		// well, or the sign no longer covers the posted values.
		String sign = Sign.sign(SignPut.put("appid", "android") + SignPut.put("parent_id", parentId)+SignPut.put("shop_id", shop_id)+SignPut.put("trader_id", trader_id)+
				SignPut.put("type_name", et.getText().toString())+ SignPut.put("user_id", user_id));
		FormEncodingBuilder builder = new FormEncodingBuilder();
		builder.add("appid", "android");
		builder.add("sign", sign);
		builder.add("user_id", user_id);
		builder.add("shop_id", shop_id);
		builder.add("trader_id", trader_id);
		builder.add("parent_id", parentId);
		builder.add("type_name", et.getText().toString());
		Request request = new Request.Builder()
				.url("https://shop.example/app_interface/add_goods_type?language="+PreferencesUtils.getString(this, "language"))
				.post(builder.build()).build();

		// OkHttp runs this callback off the main thread, so results reach the screen through hand.
		mOkHttpClient.newCall(request).enqueue(new Callback() {
			@Override
			public void onFailure(Request request, IOException e) {
				// 网络异常：msg 99 在主线程提示，分类没有建，留在本页
				networkError();
			}

			@Override
			public void onResponse(Response response) {
				try {
					String htmlStr = response.body().string();
                    Log.d("home111", "" + htmlStr);
					JSONObject json = new JSONObject(htmlStr);
					// Status "n" reports a refusal: the info text is shown and the screen stays
					// open. Any other status shows the same text and closes the screen.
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
					}

				} catch (Exception e) {
					// A body that cannot be read or is not valid JSON is handled the same way as a
					// network failure.
					onFailure(response.request(), null);
				}
			}
		});

	}
}
