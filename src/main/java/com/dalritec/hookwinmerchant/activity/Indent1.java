/*
 * Shows the merchant's orders of one status, given with its title in the starting intent, in a
 * list with pull-to-refresh and load-more; tapping an order opens its details. refresh and
 * loadMore each wait one second, set pageId and call doRequest, which posts pageId times ten as
 * the offset. The reply is parsed on the OkHttp worker thread and handed to the main-thread
 * handler. There, what 1 appends the rows to orderList, which the adapter shares, and what 2 shows
 * the info text. Each row shows either a strip of two to four goods pictures or a single picture
 * with name and price.
 */
package com.dalritec.hookwinmerchant.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dalritec.hookwinmerchant.BaseActivity;
import com.dalritec.hookwinmerchant.R;
import com.dalritec.hookwinmerchant.model.Model;
import com.dalritec.hookwinmerchant.refresh_lib.SimpleFooter;
import com.dalritec.hookwinmerchant.refresh_lib.SimpleHeader;
import com.dalritec.hookwinmerchant.refresh_lib.ZrcListView;
import com.dalritec.hookwinmerchant.util.ImageUtil;
import com.dalritec.hookwinmerchant.util.PreferencesUtils;
import com.dalritec.hookwinmerchant.util.Sign;
import com.dalritec.hookwinmerchant.util.SignPut;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Indent1 extends BaseActivity {

	Intent intent;

	private ZrcListView mListView;
	// 获取当前加载到了哪一页
	private int pageId = -1;// 设置加载的页数

	/**
	 * Total orders from the last successful reply; loadMore divides it by ten, while pageId at -1
	 * means nothing has been loaded yet.
	 */
	private int count;
	private Handler mHandler;// 刷新用到的handler
	private TextView title;

	/**
	 * The adapter holds this same list object, so appending here and notifying the adapter is
	 * enough to update the rows.
	 */
	List<Model> orderList;
	Model order;
	IndentAdapter adapter;// 适配器

	/**
	 * Overwritten by every getView call with that row's picture URLs.
	 */
	List<String> imgList;
	String order_type = "";// 订单状态
	String order_name = "";

	/**
	 * Filled by the network callback before what 2 is sent, and cleared once the toast is shown.
	 */
	String info = "";// 错误提示信息

	/**
	 * 订单
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_indent1);
		// initData runs first because initView sets the title from order_name and builds the
		// adapter over orderList.
		initData();
		initLoad();
		initView();
	}

	private void initData() {
		orderList = new ArrayList<Model>();
		imgList = new ArrayList<String>();

		intent = getIntent();
		order_type = intent.getStringExtra("order_type");
		order_name = intent.getStringExtra("order_name");
	}

	private void initLoad() {

	}

	private void initView() {
		// The progress dialog opens before the first load; case 2 of handler cancels it.
		pd = new ProgressDialog(Indent1.this);
		pd.setMessage(getResources().getString(R.string.zhengzjz));
		pd.show();
		title = (TextView) findViewById(R.id.top_title);// 标题
		title.setText(order_name);
		mListView = (ZrcListView) findViewById(R.id.indent1_xListView);

		mHandler = new Handler();// 刷新用到的hanlder

		// 设置样式

		SimpleHeader header = new SimpleHeader(this);
		header.setTextColor(0xff0066aa);
		header.setCircleColor(0xff33bbee);
		mListView.setHeadable(header);

		SimpleFooter footer = new SimpleFooter(this);
		footer.setCircleColor(0xff33bbee);
		mListView.setFootable(footer);

		// 下拉刷新
		mListView.setOnRefreshStartListener(new ZrcListView.OnStartListener() {
			@Override
			public void onStart() {
				refresh();
			}
		});
		// 上拉加载更多
		mListView.setOnLoadMoreStartListener(new ZrcListView.OnStartListener() {

			@Override
			public void onStart() {
				loadMore();
			}
		});
		adapter = new IndentAdapter(this, orderList);
		mListView.setAdapter(adapter);
		mListView.refresh(); // 主动加载数据
		
		mListView.setOnItemClickListener(new ZrcListView.OnItemClickListener() {
			
			@Override
			public void onItemClick(ZrcListView parent, View view, int position,
					long id) {
				
				// The tapped order's code, stored as the Model id, is passed under "order".
				Intent i=new Intent(Indent1.this, Indent2.class);
				i.putExtra("order", orderList.get(position).getId());
				startActivity(i);
				
			}
		});
	}

	private void refresh() {
		Log.d("lxm", ".............下................................");
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {

				// Both branches fetch page 0; the second also clears the list first, so a refresh
				// replaces the rows instead of appending to them.
				if (pageId == -1) {// 如果是第一页
					pageId = 0;
					doRequest();

					adapter.notifyDataSetChanged();
					// The success text is shown as soon as the request is queued; the rows are
					// added later when handler receives what 1.
					mListView.setRefreshSuccess(getResources().getString(
							R.string.jiazcg)); // 通知加载成功
					mListView.startLoadMore(); // 开始监听加载
				} else if (pageId >= 0) {// 如果是第二行之类的
					pageId = 0;
					orderList.clear();
					doRequest();

					adapter.notifyDataSetChanged();
					mListView.setRefreshSuccess(getResources().getString(
							R.string.jiazcg)); // 通知加载成功
					mListView.startLoadMore(); // 开始监听加载
				}
			}
		}, 1000);
	}

	private void loadMore() {
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				// With count 25, num is 2.5 and ceil gives 3, so pageId 1 and 2 fetch offsets 10
				// and 20, and pageId 3 stops load-more.
				double num = count / 10.0;
				pageId++;
				Log.d("lxm", pageId + ".............上................................."
						+ num);
				if (pageId < Math.ceil(num)) {
					doRequest();
					adapter.notifyDataSetChanged(); // 必须调用
					mListView.setLoadMoreSuccess();
				} else {
					mListView.stopLoadMore();
				}
			}
		}, 1000);
	}

	private void doRequest() {
		trader_id = PreferencesUtils.getString(Indent1.this, "trader_id");
		user_id = PreferencesUtils.getString(Indent1.this, "user_id");
		shop_id = PreferencesUtils.getString(Indent1.this, "user_shop_ids");
		// Signs the same parameters the form posts, keys in alphabetical order, with the offset
		// computed as pageId times ten in both places.
		String sign = Sign.sign(SignPut.put("appid", "android")
				+ SignPut.put("limit", "10") + SignPut.put("offset", "" + pageId * 10)
				+ SignPut.put("order_type", order_type)
				+ SignPut.put("shop_id", shop_id)
				+ SignPut.put("trader_id", trader_id)
				+ SignPut.put("user_id", user_id));
		FormEncodingBuilder formEncodingBuilder = new FormEncodingBuilder();
		formEncodingBuilder.add("limit", "10");
		formEncodingBuilder.add("offset", ""+pageId * 10);
		formEncodingBuilder.add("order_type", order_type);
		formEncodingBuilder.add("appid", "android");
		formEncodingBuilder.add("sign", sign);
		formEncodingBuilder.add("user_id", user_id);
		formEncodingBuilder.add("shop_id", shop_id);
		formEncodingBuilder.add("trader_id", trader_id);
		Request req = new Request.Builder()
				.url("https://shop.merchant-app.example/app_interface/get_order_list?language="
						+ PreferencesUtils.getString(Indent1.this, "language"))
				.post(formEncodingBuilder.build()).build();
		mOkHttpClient.newCall(req).enqueue(new com.squareup.okhttp.Callback() {

			@Override
			public void onResponse(Response response) {
				try {
					String htmlStr = response.body().string();
					Log.d("lxm", htmlStr + "");
					JSONObject json = new JSONObject(htmlStr);
					// Status "n" shows the server's info text through what 2 and leaves the list
					// untouched.
					if (json.optString("status").equals("n")) {
						info = json.optString("info");
						handler.sendEmptyMessage(2);

					} else {
						// A count that is not a number throws and goes to the catch, which shows
						// the network-error text.
						count = Integer.valueOf(json.optString("count"));// 返回订单的条数,后面做上拉加载更多用到
						JSONArray orderArray = new JSONArray(
								json.optString("orderlist"));
						List<Model> rows = new ArrayList<Model>();
						for (int i = 0; i < orderArray.length(); i++) {
							order = new Model();
							// The order code becomes the Model id, shown as the order number and
							// passed on when the row is tapped.
							order.setId(orderArray.optJSONObject(i).optString(
									"order_code"));
							order.setPrice(orderArray.optJSONObject(i)
									.optString("goods_price"));
							order.setState(orderArray.optJSONObject(i)
									.optString("order_status"));
							order.setPayment(orderArray.optJSONObject(i)
									.optString("order_payment"));
							order.setName(orderArray.optJSONObject(i)
									.optString("goods_name"));
							// Backslashes are stripped; the field may hold several comma-separated
							// URLs, which getView splits.
							order.setImg(orderArray.optJSONObject(i)
									.optString("goods_img")
									.replaceAll("\\\\", ""));

							rows.add(order);

						}
						// The parsed rows go to the main thread as one list, since orderList is
						// only changed there.
						handler.obtainMessage(1, rows).sendToTarget();
						hand.sendEmptyMessage(88);
						
					}
				} catch (Exception e) {
					// Any read or parse failure ends like a network failure: network-error text
					// and what 2.
					info = getString(R.string.wangluoyc);
					handler.sendEmptyMessage(2);
				}
			}

			@Override
			public void onFailure(Request request, IOException e) {
				info = getString(R.string.wangluoyc);
				handler.sendEmptyMessage(2);
			}
		});
	}
	/**
	 * String数组转化为容器
	 * @param array
	 * @return
	 */
	private List<String> conversion(String[] array){
		// Copies the array into a new list in the same order; an empty array gives an empty list.
		List<String>list=new ArrayList<String>();
		for (int i = 0; i < array.length; i++) {
			list.add(array[i]);
		}
		return list;
	}

	public class IndentAdapter extends BaseAdapter {

		Context context;// 上下文
		private LayoutInflater inflater;
		private List<Model> list;// 数据源
		Model model;// 临时变量

		public IndentAdapter(Context context, List<Model> list) {
			this.list = list;
			this.context = context;
			inflater = LayoutInflater.from(context);
		}

		class ViewHolder {
			TextView name, price1, price2, state, num, logo;
			ImageView img1, img2, img3, img4;
			LinearLayout layout;

		}

		@Override
		public int getCount() {
			return list == null ? 0 : list.size();
		}

		@Override
		public Object getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {			
				// Each call inflates a new row and ignores convertView, so no earlier row's
				// visibility or images carry over.
				convertView = inflater.inflate(R.layout.item_indent1, null);
				ViewHolder	holder = new ViewHolder();
				holder.name = (TextView) convertView.findViewById(R.id.item_indent1_name);
				holder.num = (TextView) convertView.findViewById(R.id.item_indent1_num);
				holder.price1 = (TextView) convertView.findViewById(R.id.item_indent1_price1);
				holder.price2 = (TextView) convertView.findViewById(R.id.item_indent1_price2);
				holder.logo = (TextView) convertView.findViewById(R.id.item_indent1_logo);
				holder.state = (TextView) convertView
						.findViewById(R.id.item_indent1_state);
				holder.img1 = (ImageView) convertView.findViewById(R.id.item_indent1_img1);
				holder.img2 = (ImageView) convertView.findViewById(R.id.item_indent1_img2);
				holder.img3 = (ImageView) convertView.findViewById(R.id.item_indent1_img3);
				holder.img4 = (ImageView) convertView.findViewById(R.id.item_indent1_img4);
				holder.layout = (LinearLayout) convertView
						.findViewById(R.id.item_indent1_layout);
				convertView.setTag(holder);
			
			model = list.get(position);
			// "a,b" gives two entries; an empty string still yields one entry "", which takes the
			// single-picture branch, and five or more entries match no branch, so only the order
			// number, payment and state are filled.
			String[]imgs=model.getImg().split(",");
			imgList=conversion(imgs);
			// Two to four pictures show the picture strip and hide the name, price1 and logo
			// views; the three branches differ only in how many image views they fill.
			if (imgs.length==2) {//第一种情况
				holder.layout.setVisibility(View.VISIBLE);
				ImageUtil.displayImageUseDefOptions(imgList.get(0),
						holder.img1);
				ImageUtil.displayImageUseDefOptions(imgList.get(1),
						holder.img2);	
				holder.name.setVisibility(View.GONE);
				holder.price1.setVisibility(View.GONE);
				holder.logo.setVisibility(View.GONE);
			}else if (imgs.length==3) {// 第二种情况
				holder.layout.setVisibility(View.VISIBLE);
				ImageUtil.displayImageUseDefOptions(imgList.get(0),
						holder.img1);
				ImageUtil.displayImageUseDefOptions(imgList.get(1),
						holder.img2);
				ImageUtil.displayImageUseDefOptions(imgList.get(2),
						holder.img3);
				holder.name.setVisibility(View.GONE);
				holder.price1.setVisibility(View.GONE);
				holder.logo.setVisibility(View.GONE);
			}else if (imgs.length==4) {//第三种情况
				holder.layout.setVisibility(View.VISIBLE);
				ImageUtil.displayImageUseDefOptions(imgList.get(0),
						holder.img1);
				ImageUtil.displayImageUseDefOptions(imgList.get(1),
						holder.img2);
				ImageUtil.displayImageUseDefOptions(imgList.get(2),
						holder.img3);
				ImageUtil.displayImageUseDefOptions(imgList.get(3),
						holder.img4);
				holder.name.setVisibility(View.GONE);
				holder.price1.setVisibility(View.GONE);
				holder.logo.setVisibility(View.GONE);
			}else if (imgs.length==1) {//第四种情况
				// Single picture: the name and the price prefixed with ¥ are shown beside img1.
				holder.name.setText(model.getName());
				holder.price1.setText("¥"+model.getPrice());
				ImageUtil.displayImageUseDefOptions(imgList.get(0),
						holder.img1);
			}
			// These three fields are set on every row, whatever its picture count.
			holder.num.setText(getResources().getString(R.string.dingdh2)
					+ model.getId());
			holder.price2.setText(getResources().getString(R.string.shifk)
					+ ":" + model.getPayment());
			holder.state.setText(model.getState());
			return convertView;
		}
	}

	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 1:
				// Appends after whatever is already there; refresh clears the list first, so after
				// a refresh page 0 stands alone.
				orderList.addAll((List<Model>) msg.obj);
				adapter.notifyDataSetChanged();
				break;
			case 2:
				// Shows the error text, clears info and cancels the progress dialog.
				Toast.makeText(Indent1.this, info,
						Toast.LENGTH_SHORT).show();
				info = "";
				pd.cancel();
			default:
				break;
			}

		}
	};

}
