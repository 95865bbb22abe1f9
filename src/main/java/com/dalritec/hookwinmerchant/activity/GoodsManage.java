/*
 * Lists the shop's goods by category, with a category column beside a paged goods list. onCreate
 * builds the view, which requests the categories. When they arrive on the main thread as message
 * 2, the first becomes typeId and its goods are requested. doRequestGoods fetches ten goods at
 * offset total_list.size(). Each reply comes back as message 3, tagged with that offset and its
 * category, and handler appends it only if both still match the list. Choosing a category or
 * pulling down clears total_list, the list GoodsManageAdapter shows, before fetching again;
 * tapping a goods row opens it for editing.
 */
package com.dalritec.hookwinmerchant.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalritec.hookwinmerchant.BaseActivity;
import com.dalritec.hookwinmerchant.R;
import com.dalritec.hookwinmerchant.model.Model;
import com.dalritec.hookwinmerchant.model.SimpleModel;
import com.dalritec.hookwinmerchant.refresh_lib.SimpleFooter;
import com.dalritec.hookwinmerchant.refresh_lib.SimpleHeader;
import com.dalritec.hookwinmerchant.refresh_lib.ZrcListView;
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

public class GoodsManage extends BaseActivity {
	private TextView search;
	private ListView typeListView;
	private ZrcListView mListView;
	private TextView title;
	private TextView newGoods;
	GoodsManageAdapter productAdapter;
	TypeAdapter typeAdapter;
	List<SimpleModel> list_type;
	private LinearLayout line1, line2;
	List<Model> total_list;
	Model product;
	SimpleModel type;
	/**
	 * selectedTypePosition starts at 0 to match the first category, which is the only one that
	 * arrives with choose_background set.
	 */
	int clickedTypePosition = 0, selectedTypePosition = 0;
	private int count;// 总记录条数
	private int pageId = -1;// 当前页序
	private String typeId = "";
	/**
	 * Static reference to the most recently created instance, set in onCreate.
	 */
	static GoodsManage instance;

	@Override
	protected void onResume() {
		super.onResume();

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_goods_manage);
		instance = this;
		initView();
	}

	private void initView() {
		// The ids must be loaded before doRequestType below, because every request signs and sends
		// them.
		shop_id = PreferencesUtils.getString(GoodsManage.this,
				"user_shop_ids");
		trader_id = PreferencesUtils.getString(GoodsManage.this,
				"trader_id");
		user_id = PreferencesUtils.getString(GoodsManage.this, "user_id");
		pd = new ProgressDialog(GoodsManage.this);
		pd.setMessage(getResources().getString(R.string.zhengzjz));
		pd.show();
		line1 = (LinearLayout) findViewById(R.id.goodsmanage_line1);
		line2 = (LinearLayout) findViewById(R.id.goodsmanage_line2);
		search = (TextView) findViewById(R.id.goodsmanage_edit);
		title = (TextView) findViewById(R.id.top_title);
		title.setText(getResources().getString(R.string.shangpgl));
		newGoods = (TextView) findViewById(R.id.top_extra);
		newGoods.setVisibility(View.VISIBLE);
		newGoods.setText(getResources().getString(R.string.xingzsp));
		newGoods.setOnClickListener(this);
		search.setOnClickListener(this);
		typeListView = (ListView) findViewById(R.id.goodsmanage_listtype);
		// 添加集合数据
		mListView = (ZrcListView) findViewById(R.id.goodsmanage_xListView);
		total_list = new ArrayList<Model>();
		list_type = new ArrayList<SimpleModel>();
		typeAdapter = new TypeAdapter(GoodsManage.this, list_type);
		productAdapter = new GoodsManageAdapter(GoodsManage.this, total_list);
		// ---Header---
		// 设置下拉刷新的样式
		SimpleHeader header = new SimpleHeader(GoodsManage.this);
		header.setTextColor(0xff0066aa);
		header.setCircleColor(0xff33bbee);
		mListView.setHeadable(header);
		// ---Footer---
		SimpleFooter footer = new SimpleFooter(GoodsManage.this);
		footer.setCircleColor(0xff33bbee);
		mListView.setFootable(footer);

		// 设置列表项出现动画
		mListView.setItemAnimForTopIn(R.anim.topitem_in);
		mListView.setItemAnimForBottomIn(R.anim.bottomitem_in);

		// 下拉刷新事件回调：重新读取当前分类的第一页
		mListView.setOnRefreshStartListener(new ZrcListView.OnStartListener() {
			@Override
			public void onStart() {
				// Clearing first makes doRequestGoods ask for offset 0. It also makes any older
				// reply fail the offset check in message 3.
				total_list.clear();
				productAdapter.notifyDataSetChanged();
				doRequestGoods(typeId);
				mListView.startLoadMore();
			}
		});
		// 加载更多事件回调
		mListView.setOnLoadMoreStartListener(new ZrcListView.OnStartListener() {
			@Override
			public void onStart() {
				loadMore();
			}
		});
		// ---设置Adapter---
		typeListView.setAdapter(typeAdapter);
		mListView.setAdapter(productAdapter);
		// Load-more is switched on before the categories arrive, so loadMore can run while typeId
		// is still empty.
		mListView.startLoadMore();
		doRequestType();
		typeListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				clickedTypePosition = position;
				// Tapping the category that is already selected does nothing.
				if (clickedTypePosition != selectedTypePosition) {
					// Moves the highlight flag from the old row to the new one, then redraws the
					// category column.
					list_type.get(selectedTypePosition).setChoose_background(false);
					list_type.get(clickedTypePosition).setChoose_background(true);
					typeAdapter.notifyDataSetChanged();
					typeId = list_type.get(position).getId();
					// Clearing resets the next offset to 0. A page still in flight for the old
					// category is dropped in message 3 because its type_id no longer equals
					// typeId.
					total_list.clear();
					productAdapter.notifyDataSetChanged();
					doRequestGoods(typeId);
					selectedTypePosition = clickedTypePosition;
					mListView.startLoadMore();
				}
			}
		});
		mListView.setOnItemClickListener(new ZrcListView.OnItemClickListener() {

			@Override
			public void onItemClick(ZrcListView parent, View view,
					int position, long id) {
				Intent i = new Intent(GoodsManage.this, ChangeGoods.class);
				// The tapped row's goods_id is passed to the edit screen; position indexes
				// total_list directly.
				i.putExtra("goods_id", total_list.get(position).getId());
				Log.d("id", "" + total_list.get(position).getId());
				i.putExtra("scroll", "no");
				startActivity(i);
			}
		});
	}

	/**
	 * 加载更多
	 */
	private void loadMore() {
		// After a one-second delay, requests the next page of the current category. The page
		// starts at total_list.size(), so it follows whatever has been appended so far.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				doRequestGoods(typeId);
				mListView.setLoadMoreSuccess();
			}
		}, 1000);
	}

	@Override
	public void onClick(View v) {
		// The superclass handler runs first, then the clicks this screen registered on itself.
		super.onClick(v);
		switch (v.getId()) {
		case R.id.goodsmanage_edit:
			Intent i1 = new Intent(GoodsManage.this, GoodsManage_Search.class);
			i1.putExtra("type", "GoodsManage");
			startActivity(i1);
			break;
		case R.id.top_extra:
			Intent i = new Intent(GoodsManage.this, NewGoods.class);
			i.putExtra("scroll", "no");
			startActivity(i);
			break;
		default:
			break;
		}
	}

	/**
	 * The signature keys are in alphabetical order and carry the same type_id value that the form
	 * sends.
	 */
	private void doRequestType() {
		String sign = Sign.sign(SignPut.put("appid", "android")
				+ SignPut.put("shop_id", shop_id)
				+ SignPut.put("trader_id", trader_id)
				+ SignPut.put("type_id", "0")
				+ SignPut.put("user_id", user_id));
		FormEncodingBuilder builder = new FormEncodingBuilder();
		builder.add("appid", "android");
		builder.add("type_id", "0");
		builder.add("sign", sign);
		builder.add("trader_id", trader_id);
		builder.add("shop_id", shop_id);
		builder.add("user_id", user_id);
		Request request = new Request.Builder()
				.url("https://shop.merchant.example/app_interface/get_goods_type?language="
						+ PreferencesUtils
								.getString(GoodsManage.this, "language"))
				.post(builder.build()).build();
		mOkHttpClient.newCall(request).enqueue(new Callback() {

			@Override
			public void onResponse(Response response) {
				try {
					String htmlStr = response.body().string();
					Log.d("users", "" + htmlStr);
					JSONObject json = new JSONObject(htmlStr);
					String status = json.optString("status");
					List<SimpleModel> rows = new ArrayList<SimpleModel>();
					// On status "n", the server's info text goes to hand as message 99. Messages
					// 88 and 4 follow, and 4 hides line1 and line2.
					if (status.equals("n")) {
						Message msg = new Message();
						msg.what = 99;
						Bundle b = new Bundle();
						b.putString("info", json.optString("info"));
						msg.setData(b);
						hand.sendMessage(msg);
						hand.sendEmptyMessage(88);
						handler.sendEmptyMessage(4);
					} else {
						JSONArray rootJson = new JSONArray(json
								.optString("types"));
						for (int i = 0; i < rootJson.length(); i++) {
							type = new SimpleModel();
							type.setId(rootJson.optJSONObject(i).optString(
									"type_id"));
							type.setName(rootJson.optJSONObject(i).optString(
									"type_name"));
							// Only the first category starts highlighted, which keeps the view in
							// step with selectedTypePosition 0.
							type.setChoose_background(i == 0 ? true : false);
							rows.add(type);
						}
						hand.sendEmptyMessage(88);
						handler.obtainMessage(2, rows).sendToTarget();
					}
				} catch (Exception e) {
					networkError();
				}

			}

			@Override
			public void onFailure(Request request, IOException e) {
				networkError();
			}
		});
	}

	private void doRequestGoods(final String type_id) {
		// The offset is captured before the request so the reply can be matched against the list
		// length it was asked for.
		final int offset = total_list.size();
		String sign = Sign.sign(SignPut.put("appid", "android")
				+ SignPut.put("limit", "10")
				+ SignPut.put("offset", "" + total_list.size())
				+ SignPut.put("shop_id", shop_id)
				+ SignPut.put("trader_id", trader_id)
				+ SignPut.put("type_id", type_id)
				+ SignPut.put("user_id", user_id));
		FormEncodingBuilder builder = new FormEncodingBuilder();
		builder.add("limit", "10");
		builder.add("offset", "" + total_list.size());
		builder.add("appid", "android");
		builder.add("type_id", type_id);
		builder.add("sign", sign);
		builder.add("trader_id", trader_id);
		builder.add("shop_id", shop_id);
		builder.add("user_id", user_id);
		Request request = new Request.Builder()
				.url("https://shop.merchant.example/app_interface/get_goods_list?language="
						+ PreferencesUtils
								.getString(GoodsManage.this, "language"))
				.post(builder.build()).build();
		mOkHttpClient.newCall(request).enqueue(new Callback() {

			@Override
			public void onResponse(Response response) {
				try {
					String htmlStr = response.body().string();
					Log.d("home", "" + htmlStr);
					JSONObject json = new JSONObject(htmlStr);
					String status = json.optString("status");
					// 在主线程上加入列表（msg 3），列表显示时不能在别的线程改它
					List<Model> page = new ArrayList<Model>();
					if (!status.equals("n")) {
						// Integer.valueOf throws on a missing or non-numeric count, which lands in
						// networkError through the catch.
						count = Integer.valueOf(json.optString("count"));
						JSONArray rootJson = new JSONArray(json
								.optString("goods"));
						for (int i = 0; i < rootJson.length(); i++) {
							product = new Model();
							product.setId(rootJson.optJSONObject(i).optString(
									"goods_id"));
							product.setName(rootJson.optJSONObject(i)
									.optString("goods_name"));
							product.setPrice(rootJson.optJSONObject(i)
									.optString("goods_price"));
							product.setImg(rootJson.optJSONObject(i)
									.optString("goods_picture")
									.replaceAll("\\\\", ""));
							page.add(product);
						}
					}
					// 带上分类和位置，主线程只收当前分类接着列表末尾的那一页
					Message msg = handler.obtainMessage(3, offset, 0, page);
					msg.getData().putString("type_id", type_id);
					msg.sendToTarget();
				} catch (Exception e) {
					networkError();
				}
			}

			@Override
			public void onFailure(Request request, IOException e) {
				networkError();
			}
		});
	}

	Handler handler = new Handler() {

		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 2:
				// Categories are appended, then the first one is loaded. For example, with
				// categories A and B arriving, typeId becomes A's id and goods are requested at
				// offset 0.
				list_type.addAll((List<SimpleModel>) msg.obj);
				typeAdapter.notifyDataSetChanged();
				if (!list_type.isEmpty()) {
					typeId = list_type.get(0).getId();
					doRequestGoods(typeId);
				}
				break;
			case 3:
				// Example: the list holds 10 goods and a page at offset 10 returns. If a refresh
				// cleared the list meanwhile, 10 does not equal 0 and the page is dropped. If the
				// category changed, the type_id no longer matches and the page is dropped as well.
				if (msg.arg1 == total_list.size()
						&& typeId.equals(msg.getData().getString("type_id"))) {
					total_list.addAll((List<Model>) msg.obj);
				}
				// The redraw and refresh-success call run whether or not the page was kept.
				productAdapter.notifyDataSetChanged();
				mListView.setRefreshSuccess(getResources().getString(R.string.jiazcg));
				break;
			case 4:
				// Sent only when the category request returns status "n".
				line1.setVisibility(View.GONE);
				line2.setVisibility(View.GONE);
				break;

			default:
				break;
			}
		};

	};

	/**
	 * Displays the name, price and picture of each entry in total_list.
	 */
	public class GoodsManageAdapter extends BaseAdapter {
		Model model;
		List<Model> list;
		Context context;
		LayoutInflater inflater;

		public GoodsManageAdapter(Context context, List<Model> list) {
			super();
			this.list = list;
			this.context = context;
			this.inflater = LayoutInflater.from(context);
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
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null || convertView.getTag() == null) {
				convertView = inflater.inflate(R.layout.item_goodsmanage, null);
				holder = new ViewHolder();
				holder.name = (TextView) convertView
						.findViewById(R.id.item_goodsmanage_goodsname);
				holder.price = (TextView) convertView
						.findViewById(R.id.item_goodsmanage_goodsprice);
				holder.img = (ImageView) convertView
						.findViewById(R.id.item_goodsmanage_img);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			model = list.get(position);
			holder.name.setText(model.getName());
			holder.price.setText(model.getPrice());

			// An empty picture address shows the goods_bg background, and the image loader is
			// given an empty address.
			if (list.get(position).getImg().equals("")) {
				holder.img.setBackgroundResource(R.mipmap.goods_bg);
				ImageUtil.displayImageUseDefOptions("", holder.img);
			} else {
				ImageUtil.displayImageUseDefOptions(model.getImg(), holder.img);
			}

			return convertView;
		}

		class ViewHolder {
			TextView name;
			TextView price;
			ImageView img;
		}
	}

	public class TypeAdapter extends BaseAdapter {
		SimpleModel model;
		private List<SimpleModel> list;
		Context context;
		private LayoutInflater inflater;

		public TypeAdapter(Context context, List<SimpleModel> list) {
			super();
			this.list = list;
			this.context = context;
			inflater = LayoutInflater.from(context);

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
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null || convertView.getTag() == null) {
				// A row is inflated only when no recycled view with a holder tag is available.
				convertView = inflater.inflate(R.layout.item_type, null);
				holder = new ViewHolder();
				holder.name = (TextView) convertView
						.findViewById(R.id.item_selectgoods_typeName);
				holder.check = (TextView) convertView
						.findViewById(R.id.item_selectgoods_typeImg);
				holder.layout = (RelativeLayout) convertView
						.findViewById(R.id.item_selectgoods_layout);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			model = list.get(position);
			// The selected category gets a red background with white text; every other category
			// gets a white background with grey text.
			holder.layout
					.setBackgroundColor(model.getChoose_background() ? Color
							.parseColor("#FF0000") : Color
							.parseColor("#ffffff"));
			holder.name.setText(model.getName());
			holder.name.setTextColor(model.getChoose_background() ? Color
					.parseColor("#ffffff") : Color.parseColor("#858585"));
			return convertView;
		}

		class ViewHolder {
			TextView name;
			TextView check;
			RelativeLayout layout;
		}
	}
}
