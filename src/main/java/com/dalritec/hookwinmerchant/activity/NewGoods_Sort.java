/*
 * Shows the shop's goods categories as an expandable tree and lets the user pick one to return to
 * the calling screen. doRequest posts a signed request, parses the "types" array into OrgBean rows
 * on the OkHttp callback thread, then sends message 2 to handler, which builds the tree adapter
 * and attaches the click listener on the thread that owns handler. The listener records the chosen
 * node in type_id, parent_id, nextParent_id and sort. The confirm button and the top "new" action
 * both read those fields. The list is fetched again on onRestart, so a category added on CreatSort
 * shows up on return.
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
import android.widget.ListView;
import android.widget.TextView;

import com.dalritec.hookwinmerchant.BaseActivity;
import com.dalritec.hookwinmerchant.R;
import com.dalritec.hookwinmerchant.util.PreferencesUtils;
import com.dalritec.hookwinmerchant.util.Sign;
import com.dalritec.hookwinmerchant.util.SignPut;
import com.dalritec.hookwinmerchant.util.ToastUtils;
import com.dalritec.hookwinmerchant.util.treeview_util.Node;
import com.dalritec.hookwinmerchant.util.treeview_util.OrgBean;
import com.dalritec.hookwinmerchant.util.treeview_util.SimpleTreeListViewAdapter;
import com.dalritec.hookwinmerchant.util.treeview_util.TreeListViewAdapter;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class NewGoods_Sort extends BaseActivity {
	ListView listView;
	Button bn;
	TextView title, extra;
	String sort = "";
	private int nextParent_id;
	private int type_id, parent_id;
	/**
	 * Set in onCreate to the live activity; nothing in this class clears it.
	 */
	static NewGoods_Sort instance = null;
	private SimpleTreeListViewAdapter<OrgBean> adapter;
	public List<OrgBean> list;

	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			// Reattaches whatever adapter is current, which is null if message 2 has not yet been
			// handled.
			case 1:
				listView.setAdapter(adapter);

				break;
			case 2:
				// A new adapter is built from the freshly parsed list on every load, so the tree
				// always reflects the last response.
				try {
					adapter = new SimpleTreeListViewAdapter<OrgBean>(listView,
							NewGoods_Sort.this, list, 0);
					listView.setAdapter(adapter);

				} catch (IllegalAccessException e) {
					e.printStackTrace();
				}
				// Must run after the adapter is created, since the listener is registered on that
				// adapter instance; each reload needs it again.
				initEvent();
				break;
			}
		}
	};

	private void initEvent() {

		adapter.setOnTreeNodeClickListener(new TreeListViewAdapter.OnTreeNodeClickListener() {
			@Override
			public void onClick(Node node, int position) {
				// A collapsed node that has children is not selected by this listener; only
				// expanded nodes and leaves update the selection.
				if (node.isExpand() || node.isLeaf()) {
					type_id = node.getId();
					sort = node.getName();
					// Kept equal to the selected id so that a category created from top_extra is
					// placed under the selected one.
					nextParent_id = type_id;
					parent_id = node.getpId();
					bn.setText(node.getName());

				}

			}
		});
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_new_goods__sort);
		instance = this;
		initView();
		
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// 从新增分类回来：重新读取分类
		doRequest();
	}

	private void initView() {
		pd = new ProgressDialog(this);
		pd.setMessage(getResources().getString(R.string.zhengzjz));
		pd.show();
		shop_id = PreferencesUtils.getString(this, "user_shop_ids");
		trader_id = PreferencesUtils.getString(this, "trader_id");
		user_id = PreferencesUtils.getString(this, "user_id");
		title = (TextView) findViewById(R.id.top_title);
		title.setText(getResources().getString(R.string.xuanzfl));
		extra = (TextView) findViewById(R.id.top_extra);
		extra.setVisibility(View.VISIBLE);
		extra.setText(getResources().getString(R.string.xingz));
		bn = (Button) findViewById(R.id.newgoods_sort_button);
		bn.setOnClickListener(this);
		extra.setOnClickListener(this);
		listView = (ListView) findViewById(R.id.newgoods_sort_list);
		doRequest();
	

	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		Intent i;
		switch (v.getId()) {
		case R.id.top_extra:
			// No selection yet: the new category is created at top level with parent_id "0".
			if (sort.equals("")) {
				i = new Intent(NewGoods_Sort.this, CreatSort.class);
				i.putExtra("sort", getResources().getString(R.string.dingjfl));
				i.putExtra("parent_id", "0");
				startActivity(i);
			} else {
				i = new Intent(NewGoods_Sort.this, CreatSort.class);
				i.putExtra("sort", sort);
				i.putExtra("parent_id", "" + nextParent_id);
				startActivity(i);

			}
			break;
		case R.id.newgoods_sort_button:
			// The empty name is the "nothing selected" marker, so confirming without a choice only
			// shows a toast.
			if (sort.equals("")) {
				ToastUtils.show(this,
						getResources().getString(R.string.qingxzygfl));

			} else {
				Intent intent = new Intent();
				intent.putExtra("sort", sort);
				intent.putExtra("type_id", "" + type_id);
				intent.putExtra("parent_id", "" + parent_id);
				// Result code 1 carries the name and both ids as strings.
				setResult(1, intent);
				finish();
			}
		default:
			break;
		}
	}

	private void doRequest() {
		// The signature covers the same four values that go into the form body, listed in
		// alphabetical key order.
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
				.url("https://shop.merchant.example/app_interface/get_goods_type?language="
						+ PreferencesUtils.getString(this, "language"))
				.post(builder.build()).build();
		mOkHttpClient.newCall(request).enqueue(new com.squareup.okhttp.Callback() {
			@Override
			public void onFailure(Request request, IOException e) {

			}

			@Override
			public void onResponse(Response response) {
				try {
					String htmlStr = response.body().string();
					Log.d("home", "" + htmlStr);
					JSONObject json = new JSONObject(htmlStr);
					// Status "n" hands the server's info text to the shared hand with what = 99;
					// the list is left unchanged.
					if (json.optString("status").equals("n")) {
						Message msg = new Message();
						msg.what = 99;
						Bundle b = new Bundle();
						b.putString("info", json.optString("info"));
						msg.setData(b);
						hand.sendMessage(msg);
					} else {
						// Each entry becomes OrgBean(type_id, parent_id, type_name); a missing
						// field reads as 0 or "" through optInt and optString.
						list = new ArrayList<OrgBean>();
						JSONArray rootJson = new JSONArray(
								json.optString("types"));
						for (int i = 0; i < rootJson.length(); i++) {
							list.add(new OrgBean(rootJson.optJSONObject(i)
									.optInt("type_id"), rootJson
									.optJSONObject(i).optInt("parent_id"),
									rootJson.optJSONObject(i).optString(
											"type_name")));
						}
						// The adapter is built through handler rather than here, because
						// onResponse runs on an OkHttp worker thread.
						handler.sendEmptyMessage(2);
						hand.sendEmptyMessage(88);

					}

				} catch (Exception e) {

				}

			}

		});

	}

}
