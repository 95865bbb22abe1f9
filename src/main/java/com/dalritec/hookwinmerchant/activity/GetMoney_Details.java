/*
 * Shows the shop's withdrawal records as a paged pull-to-refresh list. Stored ids are read first,
 * then the view is built, and the view ends by starting an automatic refresh that issues the first
 * request. Refresh and load-more each wait one second on mHandler, move pageId, and call
 * doRequest. doRequest posts a signed form asking for ten records at offset pageId*10. The network
 * callback parses the rows off the main thread and passes them to handler, which appends them to
 * withdrawalList, the same list object the adapter reads.
 */
package com.dalritec.hookwinmerchant.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dalritec.hookwinmerchant.BaseActivity;
import com.dalritec.hookwinmerchant.R;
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

public class GetMoney_Details extends BaseActivity{

	private TextView title;
	private ZrcListView mListView;
	private Handler mHandler;
	GetMoney_DetailsAdapter adapter;
	List<Model> withdrawalList;
	/**
	 * Total number of records the server reported in its last successful reply; loadMore turns it
	 * into a page count.
	 */
	private int count;//总记录条数
	/**
	 * -1 means no page has been requested yet; refresh resets it to 0 and each loadMore adds 1
	 * before testing it.
	 */
	private int pageId=-1;//当前页序
	Model withdrawal;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_get_activity__details);
		initData();
		initView();
		initLoad();
	}
	/**
	 * Must run before initView, because initView ends with mListView.refresh(), which leads to
	 * doRequest reading trader_id, user_id and shop_id.
	 */
	private void initData(){
		withdrawalList = new ArrayList<Model>();
		trader_id = PreferencesUtils.getString(GetMoney_Details.this,
				"trader_id");
		user_id = PreferencesUtils.getString(GetMoney_Details.this, "user_id");
		shop_id = PreferencesUtils.getString(GetMoney_Details.this,
				"user_shop_ids");
	}
	/**
	 * Empty; onCreate still calls it after initView.
	 */
	private void initLoad(){

	}
	private void initView(){
		pd = new ProgressDialog(GetMoney_Details.this);
		pd.setMessage(getResources().getString(R.string.zhengzjz));
		pd.show();
		title = (TextView)findViewById(R.id.top_title);
		title.setText(getResources().getString(R.string.tixmx));	
		mListView = (ZrcListView) findViewById(R.id.getmoney_details_xListView);
		mHandler = new Handler();
		
		// 设置下拉刷新的样式
		SimpleHeader header = new SimpleHeader(GetMoney_Details.this);
		header.setTextColor(0xff0066aa);
		header.setCircleColor(0xff33bbee);
		mListView.setHeadable(header);
		
		// 设置加载更多的样式
		SimpleFooter footer = new SimpleFooter(GetMoney_Details.this);
		footer.setCircleColor(0xff33bbee);
		mListView.setFootable(footer);
		
		// 设置列表项出现动画
		mListView.setItemAnimForTopIn(R.anim.topitem_in);
		mListView.setItemAnimForBottomIn(R.anim.bottomitem_in);
		
		// 下拉刷新事件回调
		mListView.setOnRefreshStartListener(new ZrcListView.OnStartListener() {
			@Override
			public void onStart() {
				refresh();
			}
		});
		
		// 加载更多事件回调
		mListView.setOnLoadMoreStartListener(new ZrcListView.OnStartListener() {
			@Override
			public void onStart() {
				loadMore();
			}
		});
		
		// 为列表设置数据适配器
		adapter = new GetMoney_DetailsAdapter(GetMoney_Details.this, withdrawalList);
		mListView.setAdapter(adapter);
		
		// 自动刷新
		mListView.refresh();
	}
	/**
	 * 刷新啊
	 */
	private void refresh() {
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {

				// On the first refresh withdrawalList is still empty. On later refreshes it is
				// cleared first, so page 0 replaces the old rows instead of being appended after
				// them.
				if(pageId == -1){
					pageId = 0;
					doRequest();
					adapter.notifyDataSetChanged();
					mListView.setRefreshSuccess(getResources().getString(R.string.jiazcg));
					// Starting load-more after the refresh lets the footer fetch further pages
					// through loadMore.
					mListView.startLoadMore();
				}else if(pageId >= 0){
					pageId = 0;
					withdrawalList.clear();
					doRequest();
					adapter.notifyDataSetChanged();
					mListView.setRefreshSuccess(getResources().getString(R.string.jiazcg));
					mListView.startLoadMore();
				}
 			}
		}, 1000);
	}
	/**
	 * 加载更多
	 */
	private void loadMore() {
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				// Page count is count/10 rounded up. For example, count 23 gives 2.3, which rounds
				// to 3 pages (pageId 0 to 2), so load-more stops once pageId reaches 3. A count of
				// 0 stops it at the first try.
				double counts = count/10.0;
				double ceil=Math.ceil(counts);
				
				pageId += 1;
				
				if(pageId < ceil){
					doRequest();
					adapter.notifyDataSetChanged();
					mListView.setLoadMoreSuccess();
				}else{
					mListView.stopLoadMore();
				}
			}
		}, 1000);
	}
	/**
	 * The signature covers the same values as the form, listed in alphabetical key order. Changing
	 * a form value without its matching SignPut entry makes the two disagree.
	 */
	private void doRequest() {
		String sign = Sign.sign(SignPut.put("appid", "android")
				+ SignPut.put("limit", "10")
				+ SignPut.put("offset", "" + pageId * 10)
				+ SignPut.put("shop_id", shop_id)
				+ SignPut.put("trader_id", trader_id) + SignPut.put("user_id", user_id));
		FormEncodingBuilder builder = new FormEncodingBuilder();
		builder.add("limit", "10");
		builder.add("offset", "" + pageId * 10);
		builder.add("appid", "android");
		builder.add("sign", sign);
		builder.add("shop_id", shop_id);
		builder.add("user_id", user_id);
		builder.add("trader_id", trader_id);
		Request request = new Request.Builder()
				.url("https://shop.merchant.example/app_interface/get_withdraw_cash_list?language="+PreferencesUtils.getString(GetMoney_Details.this, "language")).post(builder.build()).build();
		mOkHttpClient.newCall(request).enqueue(new Callback() {

			@Override
			public void onResponse(Response response) {
				try {
					String htmlStr = response.body().string();
				
						Log.d("users", "" + htmlStr);
						JSONObject json = new JSONObject(htmlStr);
						String status = json.optString("status");
						// A status of "n" adds no rows, but message 88 is still sent to hand
						// either way.
						if (!status.equals("n")) {
							// Integer.valueOf throws if count is missing or not numeric. The catch
							// below then treats the reply like a network failure.
							count = Integer.valueOf(json.optString("count"));
							JSONArray rootJson = new JSONArray(json
									.optString("withdraw"));
							List<Model> rows = new ArrayList<Model>();
							for (int i = 0; i < rootJson.length(); i++) {
								withdrawal = new Model();
								withdrawal.setTime(rootJson.optJSONObject(i)
										.optString("date"));
								withdrawal.setPrice(rootJson.optJSONObject(i).optString(
										"money"));
								withdrawal.setState(rootJson.optJSONObject(i).optString(
										"status"));

								rows.add(withdrawal);
							}
							// Rows travel as the object of message 1 so they are appended on the
							// main thread, where the list is displayed.
							handler.obtainMessage(1, rows).sendToTarget();
						}
						hand.sendEmptyMessage(88);

				
				} catch (Exception e) {
					networkError();
				}
			}

	
			@Override
			public void onFailure(Request request, IOException exception) {
				networkError();
			}
		});
	}
	
Handler handler = new Handler() {
			
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
				case 1:
					// Appends rather than replaces; refresh clears the list beforehand when a
					// fresh first page is wanted.
					withdrawalList.addAll((List<Model>) msg.obj);
					adapter.notifyDataSetChanged();
					break;

				default:
					break;
				}
			};
	
		};

		/**
		 * Renders each withdrawal as three labelled text lines from the shared withdrawalList.
		 */
		public class GetMoney_DetailsAdapter extends BaseAdapter {
			Model model;
			private List<Model> list;
			Context context;
			private LayoutInflater inflater;

			public GetMoney_DetailsAdapter(Context context, List<Model> list) {
				super();
				this.list = list;
				this.context = context;
				inflater = LayoutInflater.from(context);

			}

			public int getCount() {
				// A null list shows as zero rows instead of throwing.
				return list == null ? 0 : list.size();
			}

			public Object getItem(int position) {
				return list.get(position);
			}

			public long getItemId(int position) {
				return position;
			}

			public View getView(int position, View convertView, ViewGroup parent) {
				ViewHolder holder;
				// Inflates a new row only when there is no recycled view or it has no holder tag;
				// otherwise the stored holder is reused.
				if (convertView == null || convertView.getTag() == null) {
					convertView = inflater.inflate(
							R.layout.item_getmoney_details, null);
					holder = new ViewHolder();
					holder.time = (TextView) convertView
							.findViewById(R.id.item_getmoney_details_time);
					holder.price = (TextView) convertView
							.findViewById(R.id.item_getmoney_details_price);
					holder.state = (TextView) convertView
							.findViewById(R.id.item_getmoney_details_state);
					convertView.setTag(holder);
				} else {
					holder = (ViewHolder) convertView.getTag();
				}
				model = list.get(position);
				// Each line is the label string resource followed by the raw value from the
				// server.
				holder.time.setText(getResources().getString(R.string.tixsj2) + model.getTime());
				holder.price.setText(getResources().getString(R.string.tixje2) + model.getPrice());
				holder.state.setText(getResources().getString(R.string.zhuangt2) + model.getState());
				return convertView;
			}

			class ViewHolder {
				TextView time;
				TextView price;
				TextView state;

			}
		}

}
