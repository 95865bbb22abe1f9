/*
 * Loads the merchant's name and version from the trader_info endpoint when the screen opens, and
 * posts a rename picked in MerchantNameChangeActivity. Both requests are signed form posts sent
 * with the shared client. Their callbacks run off the main thread, so they pass results to two
 * handlers: the local handler shows the data (1), or also forwards a new name to the home screen
 * (2). BaseActivity's hand shows the server's info text and closes the progress dialog. name and
 * vername hold the last values shown, and the rename screen and the rename request reuse them.
 */
package com.dalritec.hookwinmerchant.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import com.dalritec.hookwinmerchant.BaseActivity;
import com.dalritec.hookwinmerchant.R;
import com.dalritec.hookwinmerchant.sys.Constant;
import com.dalritec.hookwinmerchant.util.PreferencesUtils;
import com.dalritec.hookwinmerchant.util.Sign;
import com.dalritec.hookwinmerchant.util.SignPut;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;

import org.json.JSONObject;

/**
 * The merchant's information (side menu of the home screen): the merchant name and the version
 * the merchant runs. Tapping the name opens MerchantNameChangeActivity; its result (code 11, extra
 * "nickname") is saved with update_trader and then shown here and on the home screen.
 */
public class BusinessInformationActivity extends BaseActivity {
	TextView tv_name, tv_vername;
	/**
	 * These start empty, so the rename screen gets "" rather than null if it is opened before the
	 * first load answers.
	 */
	String name = "", vername = "";

	/**
	 * Created along with the activity on the main thread, so its cases may touch views.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 2:
				// the new name: the home screen shows it too, then as case 1 here
				if (HomePager.instance != null) {
					Message home = HomePager.instance.handler.obtainMessage(1);
					home.setData(msg.getData());
					home.sendToTarget();
				}
			// Case 2 has no break and falls through to here; adding one would stop this screen
			// from showing the new name.
			case 1:
				Bundle b = msg.getData();
				// Kept in the fields: onClick sends name to the rename screen, and a rename sends
				// vername back unchanged.
				name = b.getString("trader_name");
				vername = b.getString("ver_name");
				tv_name.setText(getResources().getString(R.string.shanghmc) + ":" + name);
				tv_vername.setText(getResources().getString(R.string.h5_banb) + ":" + vername);
				break;
			default:
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Order matters: the layout comes first so initView finds its views, and the ids are read
		// before doRequest signs with them.
		setContentView(R.layout.business_information_activity);
		initData();
		initView();
		doRequest();
	}

	private void initData() {
		shop_id = PreferencesUtils.getString(this, "user_shop_ids");
		trader_id = PreferencesUtils.getString(this, "trader_id");
		user_id = PreferencesUtils.getString(this, "user_id");
	}

	private void initView() {
		title = (TextView) findViewById(R.id.top_title);
		title.setText(getResources().getString(R.string.shangjzl));
		tv_name = (TextView) findViewById(R.id.tv_bia_name);
		tv_vername = (TextView) findViewById(R.id.tv_bia_vername);
		tv_name.setOnClickListener(this);
		// Stays up until a doRequest callback sends 88 or 99 to hand; every path of that request
		// sends one of them.
		pd = new ProgressDialog(this);
		pd.setMessage(getResources().getString(R.string.zhengzjz));
		pd.show();
	}

	@Override
	public void onClick(View v) {
		// Lets BaseActivity finish on the top bar's back ids; the name row is not one of them.
		super.onClick(v);
		if (v.getId() == R.id.tv_bia_name) {
			Intent intent = new Intent(this, MerchantNameChangeActivity.class);
			intent.putExtra("nickname", name);
			startActivityForResult(intent, 11);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only the result code is checked, so a cancelled return or one without data sends
		// nothing.
		if (resultCode == 11 && data != null) {
			doChangeRequest(data.getStringExtra("nickname"));
		}
	}

	// 修改商户名
	private void doChangeRequest(final String newName) {
		// Reuses the dialog from initView; hand closes it when the answer comes.
		pd.show();
		// Signs the same fields that are posted, sign aside, with the keys in alphabetical order.
		String sign = Sign.sign(SignPut.put("appid", "android")
				+ SignPut.put("shop_id", shop_id)
				+ SignPut.put("trader_id", trader_id)
				+ SignPut.put("trader_name", newName)
				+ SignPut.put("user_id", user_id));
		FormEncodingBuilder builder = new FormEncodingBuilder();
		builder.add("appid", "android");
		builder.add("sign", sign);
		builder.add("user_id", user_id);
		builder.add("shop_id", shop_id);
		builder.add("trader_id", trader_id);
		builder.add("trader_name", newName);
		Request request = new Request.Builder()
				.url(Constant.DALRITEC_URL + Constant.MERCHANT_NAME_CHANGE_URL + "language="
						+ PreferencesUtils.getString(this, "language"))
				.post(builder.build()).build();
		mOkHttpClient.newCall(request).enqueue(new Callback() {

			@Override
			public void onFailure(Request request, IOException e) {
				// A network failure only closes the dialog; the name stays as it was.
				hand.sendEmptyMessage(88);
			}

			@Override
			public void onResponse(Response response) {
				try {
					JSONObject json = new JSONObject(response.body().string());
					// The server's info is shown whatever the status.
					Message msg = hand.obtainMessage(99);
					Bundle b = new Bundle();
					b.putString("info", json.optString("info"));
					msg.setData(b);
					hand.sendMessage(msg);
					// Any status but "n" counts as saved, a missing one included, since optString
					// then gives "".
					if (!json.optString("status").equals("n")) {
						Message changed = handler.obtainMessage(2);
						Bundle b1 = new Bundle();
						b1.putString("trader_name", newName);
						// The answer carries no version, so the one on screen is sent along to
						// keep it shown.
						b1.putString("ver_name", vername);
						changed.setData(b1);
						changed.sendToTarget();
					}
				} catch (Exception e) {
					// An unreadable answer closes the dialog and changes nothing.
					hand.sendEmptyMessage(88);
				}
			}
		});
	}

	// 请求商家信息数据
	private void doRequest() {
		// Same signing as doChangeRequest, without trader_name.
		String sign = Sign.sign(SignPut.put("appid", "android")
				+ SignPut.put("shop_id", shop_id)
				+ SignPut.put("trader_id", trader_id)
				+ SignPut.put("user_id", user_id));
		FormEncodingBuilder builder = new FormEncodingBuilder();
		builder.add("appid", "android");
		builder.add("sign", sign);
		builder.add("user_id", user_id);
		builder.add("shop_id", shop_id);
		builder.add("trader_id", trader_id);
		Request request = new Request.Builder()
				.url("https://shop.merchant-api.example/app_interface/trader_info?language="
						+ PreferencesUtils.getString(this, "language"))
				.post(builder.build()).build();
		mOkHttpClient.newCall(request).enqueue(new Callback() {

			@Override
			public void onFailure(Request request, IOException e) {
				hand.sendEmptyMessage(88);
			}

			@Override
			public void onResponse(Response response) {
				try {
					JSONObject json = new JSONObject(response.body().string());
					// On "n" only the server's info is shown and the fields stay empty.
					if (json.optString("status").equals("n")) {
						Message msg = hand.obtainMessage(99);
						Bundle b = new Bundle();
						b.putString("info", json.optString("info"));
						msg.setData(b);
						hand.sendMessage(msg);
					} else {
						// optString gives a nested object as its JSON text, so this parses whether
						// "trader" comes as an object or as a string. Without it the empty text
						// throws, and the catch closes the dialog.
						JSONObject trader = new JSONObject(json.optString("trader"));
						Message msg = handler.obtainMessage(1);
						Bundle b = new Bundle();
						b.putString("trader_name", trader.optString("trader_name"));
						b.putString("ver_name", trader.optString("ver_name"));
						msg.setData(b);
						msg.sendToTarget();
						// Sent after the data message, so the dialog closes once the data is
						// queued.
						hand.sendEmptyMessage(88);
					}
				} catch (Exception e) {
					hand.sendEmptyMessage(88);
				}
			}
		});
	}
}
