/*
 * Shows the details of one order. The order code comes from the launching intent, and a signed
 * form request for that order is posted with OkHttp. The reply is parsed on the callback thread
 * into header strings and a list of goods rows. These are handed to the main-thread handler as
 * message 2 (header bundle) and message 1 (rows), which update the text views and the list read by
 * the inner adapter. A reply whose status is "n" sends its info text to hand as message 99
 * instead. Any exception goes to networkError.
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
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dalritec.hookwinmerchant.BaseActivity;
import com.dalritec.hookwinmerchant.R;
import com.dalritec.hookwinmerchant.model.Model;
import com.dalritec.hookwinmerchant.util.ImageUtil;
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

public class Indent2 extends BaseActivity {
	private String order_code;
	private TextView title, indentNum, state, time, userName, memberPoints, totalPrice, truePrice, payforType;
	private ListView mListView;
	private Handler mHandler;
	private int pageId = -1;
	/**
	 * Written on the callback thread and then copied into the message 2 bundle; the handler reads
	 * the bundle, not these fields.
	 */
	private String order_time, order_member, order_member_points, order_total, order_payment, order_pay_method, order_status;
	IndentAdapter2 adapter;
	/**
	 * Created in initData and passed by reference to the adapter; it is only changed on the main
	 * thread, by message 1.
	 */
	List<Model> goodsList;
	/**
	 * Reused as a loop temporary on the callback thread; each pass assigns a new Model, so the
	 * rows hold distinct objects.
	 */
	Model goods;
	/**
	 * Runs on the main thread. Message 1 adds the goods rows it carries and refreshes the list. Message 2 fills the header from
	 * the bundle keys put in doRequest.
	 */
	Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 1:
				// msg.obj is the rows list built in onResponse, so the unchecked cast matches what
				// is sent.
				goodsList.addAll((List<Model>) msg.obj);
				adapter.notifyDataSetChanged();
				break;
			case 2:
				Bundle data = msg.getData();
				// Each server string is appended after a label resource; if its key was absent,
				// optString gave "", so only the label shows.
				time.setText(getResources().getString(R.string.jiaoysj2) + data.getString("order_time"));
				userName.setText(getResources().getString(R.string.huiy2) + data.getString("order_member"));
				memberPoints.setText(getResources().getString(R.string.jif) + ":" + data.getString("order_member_points"));
				totalPrice.setText(getResources().getString(R.string.shangpze) + ":" + data.getString("order_total"));
				truePrice.setText(data.getString("order_payment"));
				payforType.setText(data.getString("order_pay_method"));
				state.setText(data.getString("order_status"));
				break;
			}
		};
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_indent2);

		// initData must run first because doRequest reads order_code and fills goodsList. The
		// handler only processes replies after onCreate returns, so the views and adapter created
		// in initView exist by then.
		initData();
		initLoad();
		initView();
	}

	private void initData() {
		goodsList = new ArrayList<>();
		// getStringExtra returns null when the "order" extra is absent, and doRequest then uses
		// that null as order_code.
		order_code = getIntent().getStringExtra("order");
	}

	private void initLoad() {
		doRequest();
	}

	private void initView() {
		// The dialog is shown after initLoad has already enqueued the request.
		pd = new ProgressDialog(this);
        pd.setMessage(getResources().getString(R.string.zhengzjz));
        pd.show();
       
		title = (TextView) findViewById(R.id.top_title);
		title.setText(getResources().getString(R.string.dingdxq));
		indentNum = (TextView) findViewById(R.id.intent2_id);
		state = (TextView) findViewById(R.id.intent2_state);
		time = (TextView) findViewById(R.id.intent2_time);
		userName = (TextView) findViewById(R.id.intent2_username);
		memberPoints = (TextView) findViewById(R.id.intent2_usercount);
		totalPrice = (TextView) findViewById(R.id.intent2_totalprice);
		truePrice = (TextView) findViewById(R.id.intent2_truePrice);
		payforType = (TextView) findViewById(R.id.intent2_payforType);
		
		// The order number shown comes from the intent, not from the reply.
		indentNum.setText(order_code);

		mListView = (ListView) findViewById(R.id.intent2_listview);
		// The adapter receives the same list object, so rows added by message 1 appear after
		// notifyDataSetChanged.
		adapter = new IndentAdapter2(Indent2.this, goodsList);
		mListView.setAdapter(adapter);

	}
	private void doRequest() {
		// The ids are read from preferences on each call; the "user_shop_ids" entry supplies
		// shop_id.
		trader_id = PreferencesUtils.getString(this, "trader_id");//商户id
		user_id = PreferencesUtils.getString(this, "user_id");//用户id
		shop_id = PreferencesUtils.getString(this, "user_shop_ids");//分店id（号码）
		// The signature joins the posted fields in alphabetical key order (appid, order_code,
		// shop_id, trader_id, user_id), whatever order the form adds them in below; the form sends
		// the same five fields.
		String sign = Sign.sign(SignPut.put("appid", "android")+SignPut.put("order_code", order_code)+SignPut.put("shop_id", shop_id)+SignPut.put("trader_id", trader_id)+SignPut.put("user_id", user_id));
		
		FormEncodingBuilder builder = new FormEncodingBuilder();
		builder.add("appid", "android");
		builder.add("sign", sign);
		builder.add("user_id", user_id);
		builder.add("shop_id", shop_id);
		builder.add("trader_id", trader_id);
		builder.add("order_code", order_code);
		// The language preference is appended to the query string as stored, without encoding.
		Request request = new Request.Builder().url("https://shop.storeapp.example/app_interface/get_order_details?language="+PreferencesUtils.getString(this, "language")).post(builder.build()).build();
		mOkHttpClient.newCall(request).enqueue(new Callback() {
            // A network failure closes the dialog and shows the network error.
            @Override
            public void onFailure(Request request, IOException e) {
            	networkError();
            }

            @Override
            public void onResponse(final Response response) {
                String htmlStr = null;
				try {
					// The body can be read only once, so the whole reply is kept in htmlStr for
					// logging and parsing.
					htmlStr = response.body().string();
					
					Log.d("users1", "" + htmlStr);
					JSONObject json = new JSONObject(htmlStr);
					// Only the exact string "n" is a failure; a missing status gives "" and is
					// handled as success.
					if (!json.optString("status").equals("n")) {
						order_time = json.optString("order_time");
						order_member = json.optString("order_member");
						order_member_points = json.optString("order_member_points");
						order_total = json.optString("order_total");
						order_payment = json.optString("order_payment");
						order_pay_method = json.optString("order_pay_method");
						order_status = json.optString("order_status");
						// Header message 2 is sent before the goods are parsed, so the header
						// still shows if parsing then throws and networkError runs.
						Message msg = handler.obtainMessage();
						Bundle bundle = new Bundle();
						bundle.putString("order_time", order_time);
						bundle.putString("order_member", order_member);
						bundle.putString("order_member_points", order_member_points);
						bundle.putString("order_total", order_total);
						bundle.putString("order_payment", order_payment);
						bundle.putString("order_pay_method", order_pay_method);
						bundle.putString("order_status", order_status);
						msg.setData(bundle);
						msg.what = 2;
						msg.sendToTarget();
						
						// If "goods" is missing, optString gives "" and the JSONArray constructor
						// throws. The catch below shows the network error, and message 1 is not sent.
						JSONArray rootJson = new JSONArray(json.optString("goods"));
						List<Model> rows = new ArrayList<Model>();
						for(int i=0;i<rootJson.length();i++){
							goods = new Model();
							// optJSONObject returns null for an element that is not an object, and
							// the call on it throws into the catch below.
							goods.setPrice(rootJson.optJSONObject(i).optString("goods_price"));
							goods.setCount(rootJson.optJSONObject(i).optString("goods_num"));
							goods.setName(rootJson.optJSONObject(i).optString("goods_name"));
						
							goods.setImg(rootJson.optJSONObject(i).optString("goods_img").replaceAll("\\\\", ""));
							// Items are collected here. Message 1 adds them to the list the
							// adapter reads and tells the adapter, on the main thread.
							rows.add(goods);
						}
						handler.obtainMessage(1, rows).sendToTarget();
						// Sent only after messages 2 and 1 have been queued on handler.
						hand.sendEmptyMessage(88);
						
						
					} else {
						// getData creates the bundle if the message has none, so the info string
						// can be put straight into it.
						Message msg = hand.obtainMessage(99);
						msg.getData().putString("info", json.optString("info"));
						msg.sendToTarget();
					}
				} catch (Exception e) {
					// This also catches a body that is not JSON and any null element in the goods
					// array.
					networkError();
				}
               
            }
        });
	}

	/**
	 * Lists the goods of the order. It shares goodsList with the activity instead of copying it.
	 */
	public class IndentAdapter2 extends BaseAdapter {
		/**
		 * Reassigned on each getView call; it only holds the row currently being bound.
		 */
		Model model;

		public IndentAdapter2(Context context, List<Model> list) {
			super();
			this.list = list;
			this.context = context;
			inflater = LayoutInflater.from(context);
		}

		Context context;
		private List<Model> list;
		private LayoutInflater inflater;

		@Override
		public int getCount() {
			// A null list reports zero rows instead of throwing.
			return list == null ? 0 : list.size();
		}

		@Override
		public Object getItem(int position) {
			// No bounds check; ListView only asks for positions below getCount.
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The position serves as the id, so ids are not stable if rows are reordered.
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			// A recycled view without a holder tag is treated like a new one and inflated again.
			if (convertView == null || convertView.getTag() == null) {
				// With a null parent, the layout_* attributes on the item root are not applied.
				convertView = inflater.inflate(R.layout.item_indent2, null);

				holder = new ViewHolder();

				holder.name = (TextView) convertView.findViewById(R.id.item_indent2_name);
				holder.num = (TextView) convertView.findViewById(R.id.item_indent2_num);
				holder.price = (TextView) convertView.findViewById(R.id.item_indent2_price);
				holder.img = (ImageView) convertView.findViewById(R.id.item_indent2_img);

				convertView.setTag(holder);
			}
			else {
				holder = (ViewHolder) convertView.getTag();
			}
			// Every holder field is set on each call so that a recycled row never keeps text or an
			// image from its previous position.
			model = list.get(position);
			holder.name.setText(model.getName());
			holder.num.setText(getResources().getString(R.string.shul2) + model.getCount());
			holder.price.setText(getResources().getString(R.string.shouj) + ":" + model.getPrice());
			ImageUtil.displayImageUseDefOptions(model.getImg(), holder.img);
			return convertView;
		}

		class ViewHolder {
			TextView name;
			TextView price;
			TextView num;// 数量
			ImageView img;
		}
	}

}
