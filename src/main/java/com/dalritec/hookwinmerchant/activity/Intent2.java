/*
 * Requests a page of up to ten products with a signed form, turns the JSON reply into Model rows
 * and lists them. onCreate makes an empty list, starts the asynchronous request, and then builds
 * the ListView whose adapter shares that list. The network callback runs off the main thread and
 * collects its rows in a local list. It then passes them to the main thread, where they are
 * appended and the adapter is told. The offset sent is the number of rows already held, so another
 * call to doRequest would ask for the next page.
 */
package com.dalritec.hookwinmerchant.activity;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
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
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Intent2 extends BaseActivity {
	private TextView title,count;
	private TextView state, indentNum, time, userName, totalPrice,
	truePrice, payforType;
	private Handler mHandler;
	/**
	 * Scratch slot for parsing; each pass of the loop in doRequest replaces it with a new Model.
	 */
	Model product;
	private int pageId = -1;
	private ListView mListView;
	IndentAdapter2 adapter;
	List<Model> productList;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_intent2);
		// initData must run before initLoad, because doRequest reads productList.size() to build
		// the offset.
		initData();
		initLoad();
		initView();
	}

	private void initData() {
		productList = new ArrayList<Model>(); 
	}

	private void initLoad() {
		doRequest();
	}

	private void initView() {
		title = (TextView) findViewById(R.id.top_title);
		title.setText(getResources().getString(R.string.dingdxq));
		mListView = (ListView) findViewById(R.id.intent2_listview);
		// The adapter is given the same list object as productList, so entries that doRequest adds
		// become the adapter's data.
		adapter=new IndentAdapter2(Intent2.this, productList);
		mListView.setAdapter(adapter);
	}
	
	 private void doRequest() {
			// The signature input uses the same five values as the form, joined in the key order
			// appid, limit, offset, sort, typeid. The offset is the current row count, so the
			// first call sends 0 and a call after ten rows arrive sends 10.
			String sign = Sign.sign(SignPut.put("appid", "appjk")+SignPut.put("limit", "10")+SignPut.put("offset", productList.size()+"")+SignPut.put("sort", "")+SignPut.put("typeid", "826"));	
			FormEncodingBuilder builder = new FormEncodingBuilder();
				builder.add("typeid", "826");
				builder.add("limit", "10");
				builder.add("offset", productList.size()+"");
				builder.add("appid", "appjk");
				builder.add("sort", "");
				builder.add("sign", sign);
			// The language query value is the stored "language" preference, appended as it is.
			Request request = new Request.Builder()	.url("https://products.example/app/products_app/products?language="+PreferencesUtils.getString(Intent2.this, "language")).post(builder.build()).build();
				mOkHttpClient.newCall(request).enqueue(new com.squareup.okhttp.Callback() {
				@Override
				public void onFailure(Request request, IOException e) {}
				@Override
				public void onResponse(Response response) {
				try {
					String htmlStr = response.body().string();
					Log.d("users", ""+htmlStr);
					JSONObject json = new JSONObject(htmlStr);
					// Only the exact status "n" skips parsing; a missing status gives "" from
					// optString and is treated as success.
					if(!json.optString("status").equals("n"))
					{	
						 // "products" is read as text and parsed again; if it is absent, the
						 // JSONArray constructor throws on "" and the catch below leaves the list
						 // unchanged.
						 final JSONArray rootJson = new JSONArray(json.optString("products"));
						 final List<Model> rows = new ArrayList<Model>();
						 // Rows are added to productList only after this loop ends, so an element
						 // that throws here drops the whole page rather than part of it.
						 for(int i=0;i<rootJson.length();i++)
			 				{
			 					product = new Model();
			 					product.setId(rootJson.optJSONObject(i).optString("_id"));			 	
			 					product.setName(rootJson.optJSONObject(i).optString("g_name"));
			 					product.setPrice(rootJson.optJSONObject(i).optString("g_price"));
			 					rows.add(product);
			 			}
						 // The rows join the list the adapter reads, and the adapter hears of it, on the main thread.
						 runOnUiThread(new Runnable() {
							 @Override
							 public void run() {
								 productList.addAll(rows);
								 adapter.notifyDataSetChanged();
							 }
						 });
					}
				}
				catch (Exception e) {}
			}});
			}
	 
	 /**
	  * An inner class, so getView can call the activity's getResources; it shows one row per Model
	  * in the list it was given.
	  */
	 public class IndentAdapter2 extends BaseAdapter {
			private List<Model> list;
			private LayoutInflater inflater;
			Model model;
			Context context;
			public IndentAdapter2(Context context, List<Model> list) {
				this.list = list;
				this.context=context;
				inflater = LayoutInflater.from(context);
			}
			@Override
			public int getCount() {
				// A null list counts as zero rows.
				return list == null ? 0 : list.size();
			}
			@Override
			public Object getItem(int position) {
				return list.get(position);
			}
			@Override
			public long getItemId(int position) {
				// The row id is just its position.
				return position;
			}
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				ViewHolder holder = null;
				// A recycled row is reused only if it carries a ViewHolder tag. Otherwise
				// item_indent2 is inflated and its four views are cached in a new holder.
				if ((convertView == null) || (convertView.getTag() == null)) {							
					convertView = inflater.inflate(R.layout.item_indent2, null);
					holder = new ViewHolder();
					holder.name = (TextView) convertView.findViewById(R.id.item_indent2_name);
					holder.num = (TextView) convertView.findViewById(R.id.item_indent2_num);
					holder.price = (TextView) convertView.findViewById(R.id.item_indent2_price);
					holder.img=(ImageView) convertView.findViewById(R.id.item_indent2_img);
					convertView.setTag(holder);
				} else {
					holder = (ViewHolder) convertView.getTag();
				}
				// Overwritten on each call, so this field holds whichever row was bound last.
				model = list.get(position);
				holder.name	.setText(model.getName());
				holder.num.setText(getResources().getString(R.string.shul2)+model.getNum());
				// The price line is a resource prefix, then ":", then the stored price text; the
				// count line above has no separator.
				holder.price.setText(getResources().getString(R.string.shouj)+":"+model.getPrice());
				ImageUtil.displayImageUseDefOptions(model.getImg(), holder.img);
			return convertView;
		}
			class ViewHolder {
				TextView name,num,price;
				ImageView img;
			}
		}
}
