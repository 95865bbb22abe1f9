/*
 * Shows a paged, searchable list of members: each request asks the server for up to 10 members,
 * starting at the number of rows already shown, and posts the signed form fields with OkHttp.
 * Pull-to-refresh, load-more and the search button all go through doRequest. Its callback runs off
 * the main thread and passes rows and footer state to the handler field, which adds the rows on
 * the main thread. The requests counter is raised by every request and every reset, so a page that
 * arrives after a newer request or a reset is dropped. onResume clears the list and starts a
 * refresh, so coming back from another screen reloads from offset 0.
 */
package com.dalritec.hookwinmerchant.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalritec.hookwinmerchant.BaseActivity;
import com.dalritec.hookwinmerchant.R;
import com.dalritec.hookwinmerchant.adapter.SelectUserAdapter;
import com.dalritec.hookwinmerchant.model.Model;
import com.dalritec.hookwinmerchant.refresh_lib.SimpleFooter;
import com.dalritec.hookwinmerchant.refresh_lib.SimpleHeader;
import com.dalritec.hookwinmerchant.refresh_lib.ZrcListView;
import com.dalritec.hookwinmerchant.util.PreferencesUtils;
import com.dalritec.hookwinmerchant.util.Sign;
import com.dalritec.hookwinmerchant.util.SignPut;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class UserManage extends BaseActivity {
	private TextView title,newUser;
	private EditText et;
	private RelativeLayout search;
	/**
	 * -1 means the next refresh sends a first-page request; refresh then sets it to 0, and later
	 * refreshes only close the header without asking the server again.
	 */
	private int pageId=-1;
	private ZrcListView mListView;
	private Handler mHandler;
    SelectUserAdapter adapter;
	List<Model> personList;
	Model user;

	/**
	 * Total number of members the server reports for the current search; loadMore compares the
	 * list size with it. For example, count 23 with 20 rows shown allows one more request, at
	 * offset 20.
	 */
	private int count;
	/**
	 * Counts the requests and the resets of the list; a page is added only if neither came after
	 * its request.
	 */
	private int requests;
	static UserManage instance;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_manage);
		instance=this;
		initData();
		initView();
		initLoad();

	}
	@Override
	protected void onResume() {
		super.onResume();
	// Resetting pageId makes the refresh below send a new first-page request. Raising requests
	// makes any page still in flight stale, so it is not appended to the cleared list.
	pageId=-1;
	personList.clear();count=0;requests++;adapter.notifyDataSetChanged();
	mListView.refresh();
	}
	private void initLoad() {
	
	}

	private void initData() {
		personList = new ArrayList<Model>();
	}

	private void initView() {
		pd = new ProgressDialog(this);
		pd.setMessage(getResources().getString(R.string.zhengzjz));
		pd.show();

		newUser=(TextView) findViewById(R.id.top_extra);
		newUser.setVisibility(View.VISIBLE);
		newUser.setText(getResources().getString(R.string.xingzhy));
		title=(TextView) findViewById(R.id.top_title);
		title.setText(getResources().getString(R.string.huiygl));
		et=(EditText) findViewById(R.id.usermanage_edit);
		 search=(RelativeLayout) findViewById(R.id.usermanage_search);
		newUser.setOnClickListener(this);
		mListView = (ZrcListView) findViewById(R.id.usermanage_xListView);

		// 设置下拉刷新的样式（可选，但如果没有Header则无法下拉刷新）
		mHandler = new Handler();
		SimpleHeader header = new SimpleHeader(this);
		header.setTextColor(0xff0066aa);
		header.setCircleColor(0xff33bbee);
		mListView.setHeadable(header);

		// 设置加载更多的样式（可选）
		SimpleFooter footer = new SimpleFooter(this);
		footer.setCircleColor(0xff33bbee);
		mListView.setFootable(footer);

		// 设置列表项出现动画（可选）
		mListView.setItemAnimForTopIn(R.anim.topitem_in);
		mListView.setItemAnimForBottomIn(R.anim.bottomitem_in);

		// 下拉刷新事件回调（可选）
		mListView.setOnRefreshStartListener(new ZrcListView.OnStartListener() {
			@Override
			public void onStart() {

				refresh();
			}
		});

		// 加载更多事件回调（可选）
		mListView.setOnLoadMoreStartListener(new ZrcListView.OnStartListener() {
			@Override
			public void onStart() {

				loadMore();
			}
		});

		adapter = new SelectUserAdapter(this, personList);
		mListView.setAdapter(adapter);
		mListView.setOnItemClickListener(new ZrcListView.OnItemClickListener() {

			@Override
			public void onItemClick(ZrcListView parent, View view, int position,
					long id) {
                 Intent intent=new Intent(UserManage.this,UserInfo.class);
                 // The tapped row's member id goes to the details screen; coming back triggers
                 // onResume, which reloads the list.
                 intent.putExtra("id", personList.get(position).getId());
                 startActivity(intent);
			}
		});
		search.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Clearing the list first makes doRequest send offset 0. doRequest's own increment
				// of requests drops any page still pending from an earlier search.
				personList.clear();count=0;
				adapter.notifyDataSetChanged();
				doRequest(et.getText().toString());
				if (UserManage.this.getCurrentFocus() != null) {
					((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(UserManage.this.getCurrentFocus()
									.getWindowToken(),
							InputMethodManager.HIDE_NOT_ALWAYS);
				}
			}
		});
	}
	@Override
	public void onClick(View v) {
		super.onClick(v);
     switch (v.getId()) {
		case R.id.top_extra:
			Intent i=new Intent(this,NewUser.class);
			startActivity(i);
			break;

		default:
			break;
		}
	}
	private void refresh() {

		// The delay runs on mHandler, which was created on the main thread, so the list and header
		// calls inside are made on the UI thread.
		mHandler.postDelayed(new Runnable() {

			@Override
			public void run() {

				// notifyDataSetChanged here runs before the response arrives; the rows appear when
				// handler message 1 comes. startLoadMore turns the footer on, and the response
				// then sends 3 or 4 to stop it or keep it.
				if (pageId == -1) {
					pageId =0;
					 doRequest(et.getText().toString());
					adapter.notifyDataSetChanged();

					mListView.setRefreshSuccess(getResources().getString(R.string.jiazcg)); // 通知加载成功
					mListView.startLoadMore(); // 开启LoadingMore功能
				} else if (pageId >= 0) {
					// 通知下拉刷新加载成功

					mListView.setRefreshSuccess(getResources().getString(R.string.jiazcg));
				}
			}
		}, 1000); // 1秒后发送消息， 在UI线程显示效果

	}

	private void loadMore() {

		mHandler.postDelayed(new Runnable() {

			@Override
			public void run() {
				// A request is sent only while fewer rows are shown than the server's total. For
				// example, 10 rows with count 10 stops load-more instead.
				if (personList.size() < count) {

					 doRequest(et.getText().toString());
					adapter.notifyDataSetChanged(); // 加载完数据设置

					mListView.setLoadMoreSuccess(); // 通知加载更多成功

				} else {

					mListView.stopLoadMore();
				}

			}
		}, 1000); // 1秒后发送消息， 在UI线程显示效果

	}

	private void doRequest(String select_content) {
	String trader_id = PreferencesUtils.getString(UserManage.this,
              "trader_id");
		String user_id = PreferencesUtils.getString(UserManage.this, "user_id");
		String shop_id = PreferencesUtils.getString(UserManage.this,
                "user_shop_ids");
		// The number is captured here and compared with requests when the page reaches the
		// handler, so only the latest request adds rows.
		final int thisRequest = ++requests;
		// The signed string covers the same values as the form, in alphabetical key order. Both
		// read personList.size() as the offset.
		String sign = Sign.sign(SignPut.put("appid", "android") + SignPut.put("limit", "10")
				+ SignPut.put("offset", "" + personList.size()) + SignPut.put("select_content", select_content)
				+ SignPut.put("shop_id", shop_id)
				+ SignPut.put("trader_id", trader_id)
				+ SignPut.put("user_id", user_id));
		FormEncodingBuilder builder = new FormEncodingBuilder();
		builder.add("limit", "10");
		builder.add("offset", "" + personList.size());
		builder.add("appid", "android");
		builder.add("select_content", select_content);
		builder.add("sign", sign);
		builder.add("trader_id", trader_id);
		builder.add("user_id", user_id);
		builder.add("shop_id", shop_id);
		Request request = new Request.Builder()
				.url("https://shop.merchant.example/app_interface/get_member_list?language="+PreferencesUtils.getString(UserManage.this, "language"))
				.post(builder.build()).build();
		mOkHttpClient.newCall(request).enqueue(new Callback() {

			@Override
			public void onFailure(Request request, IOException e) {
				networkError();
			}

			@Override
			public void onResponse(Response response) {
				try {
					String htmlStr = response.body().string();
					Log.d("lxm", "" + htmlStr);
					JSONObject json = new JSONObject(htmlStr);
					// A status of n adds no rows; the server's info text is handed to hand in
					// message 99, followed by message 88.
					if (json.optString("status").equals("n")) {
						Message msg = new Message();
						msg.what = 99;
						Bundle b = new Bundle();
						b.putString("info", json.optString("info"));
						msg.setData(b);
						hand.sendMessage(msg);
						hand.sendEmptyMessage(88);
					} else {
						// A missing or non-numeric count throws here, and the catch below drops
						// the whole response, so no rows are added and the network error shows.
						count = Integer.valueOf(json.optString("count"));
						Log.d("users", "" + count);
						// Each member object becomes one Model. optString returns empty text for
						// any field that is missing.
						JSONArray rootJson = new JSONArray(json.optString("member"));
						List<Model> rows = new ArrayList<Model>();
						for (int i = 0; i < rootJson.length(); i++) {
							user=new Model();
							user.setId(rootJson.optJSONObject(i).optString("member_id"));
							user.setName(rootJson.optJSONObject(i).optString("member_name"));
							user.setPhone(rootJson.optJSONObject(i).optString("member_mobile"));
							user.setCardNum(rootJson.optJSONObject(i).optString("member_card_no"));
							user.setCount(rootJson.optJSONObject(i).optString("member_points"));
							user.setGender(rootJson.optJSONObject(i).optString("member_sex"));
                           
							rows.add(user);
						}
						hand.sendEmptyMessage(88);

						// This is computed before the rows are added on the main thread. For
						// example, 10 shown plus 10 new is less than 25, so message 4 keeps
						// load-more on. 20 plus 5 equals 25, so message 3 stops it.
						boolean more = personList.size() + rows.size() < count;
						// The page goes in msg.obj and the request number in arg1, so the handler
						// can tell whether the page is stale.
						handler.obtainMessage(1, thisRequest, 0, rows).sendToTarget();
						if (more) {
							handler.sendEmptyMessage(4);
						} else {
							handler.sendEmptyMessage(3);
						}
					}
				} catch (Exception e) {
					networkError();
				}

			}

		});
	}

	/**
	 * Created on the main thread, so list and footer updates from the network callback happen
	 * here: 1 adds a page of rows (of the latest request) and redraws, 3 stops load-more, 4
	 * enables it.
	 */
	Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);

			switch (msg.what) {
			case 1:
				// A stale page is dropped, but the adapter is still redrawn.
				if (msg.arg1 == requests) personList.addAll((List<Model>) msg.obj);
				adapter.notifyDataSetChanged();
				break;
			case 3:
				mListView.stopLoadMore();
				break;
			case 4:
				mListView.startLoadMore();
				break;
			}
		};
	};
}
