/*
 * Searches the merchant's goods for the text in the edit box and lists the matches in a paged
 * load-more list; tapping a match opens the goods edit screen. A search tap clears the list, bumps
 * the search counter and requests the first page. Each later load-more step asks for the next ten,
 * using the current list size as the offset. Replies arrive on an OkHttp worker thread and are
 * passed to the main-thread handler along with the search number and offset they were requested
 * for. A page is appended only if it belongs to the latest search and continues the list's end.
 */
package com.dalritec.hookwinmerchant.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalritec.hookwinmerchant.BaseActivity;
import com.dalritec.hookwinmerchant.R;
import com.dalritec.hookwinmerchant.model.Model;
import com.dalritec.hookwinmerchant.refresh_lib.SimpleFooter;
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

public class GoodsManage_Search extends BaseActivity {
	private TextView title;
	private RelativeLayout  search;
	private ZrcListView mListView;
	private EditText et;

	/**
	 * Set from the latest reply; load-more divides it by ten to find how many pages exist.
	 */
	private int count;//商品总条数
	/**
	 * Starts at -1 so the first load-more step raises it to 0, the first page.
	 */
	private int pageId = -1;// 设置加载的页数
	/**
	 * Compared with arg1 of each page message, so a reply sent for an older search carries a
	 * smaller number and is dropped.
	 */
	private int searches;// 第几次搜索：之前搜索还没回来的页不再加入列表
	private Handler mHandler;


	GoodsManageSearchAdapter adapter;//适配器	
	/**
	 * The adapter reads this same list object, so changes show after notifyDataSetChanged; it is
	 * only changed on the main thread.
	 */
	List<Model> total_list;//数据源
	/**
	 * Scratch holder while parsing; each goods item gets a fresh Model assigned here before being
	 * added to the page.
	 */
	Model product;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_goods_manage__search);
		// initData must run before initView because the adapter is built over total_list.
		initData();
		initView();
		initLoad();
	}

	private void initData() {		
		total_list=new ArrayList<Model>();		
	}
	private void initLoad(){}
	private void initView() {
		title=(TextView) findViewById(R.id.top_title);//标题
		title.setText(getResources().getString(R.string.shoussp));
		mListView=(ZrcListView) findViewById(R.id.goodsmanage_searchgoods_listview);//自定义下拉刷新控件
		search=(RelativeLayout) findViewById(R.id.goodsmanage_searchgoods_search);
		et=(EditText) findViewById(R.id.goodsmanage_searchgoods_edit);
		
		search.setOnClickListener(this);
		mHandler = new Handler();
		// 设置样式 	
				SimpleFooter footer = new SimpleFooter(GoodsManage_Search.this);
				footer.setCircleColor(0xff33bbee);
				mListView.setFootable(footer);

				// 设置列表项出现动画
				mListView.setItemAnimForTopIn(R.anim.topitem_in);
				mListView.setItemAnimForBottomIn(R.anim.bottomitem_in);
				
				// 上拉加载更多
				mListView.setOnLoadMoreStartListener(new ZrcListView.OnStartListener() {

					@Override
					public void onStart() {
						loadMore();
					}
				});
				adapter = new GoodsManageSearchAdapter(this, total_list);
				mListView.setAdapter(adapter);
				mListView.refresh(); // 主动加载数据
				
				// 选择条目进入商品编辑页
				mListView.setOnItemClickListener(new ZrcListView.OnItemClickListener() {
					@Override
					public void onItemClick(ZrcListView parent, View view,
							int position, long id) {

					    // The tapped row's goods id and a "scroll" flag of "no" go to the edit
					    // screen, and this screen finishes, so going back does not return to the
					    // search.
					    Intent i=new Intent(GoodsManage_Search.this, ChangeGoods.class);
					   
					     i.putExtra("goods_id", total_list.get(position).getId());
					    
					     Log.d("id", total_list.get(position).getId()+"");
					     i.putExtra("scroll", "no");
					    startActivity(i);
					    finish();
					}
				});
	}
	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.goodsmanage_searchgoods_search:
			// Order matters: the list is cleared and the counter bumped before the request, so the
			// new request sends offset 0 and any reply still in flight from the previous search no
			// longer matches.
			total_list.clear();
			searches++;
			pageId = -1;// 新的搜索从第一页重新分页
			mListView.startLoadMore();
			doRequestGoods(et.getText().toString());
			
			adapter.notifyDataSetChanged();
			mListView.refresh();
			//这里添加隐藏键盘
			if(getCurrentFocus()!=null){
		    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		    //隐藏软件盘
		    imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			}   
			break;

		default:
			break;
		}
	}
	private void loadMore() {
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				// Runs one second after load-more starts; with count 23, num is 2.3 and ceil gives
				// 3, so pageId 0, 1 and 2 fetch while pageId 3 stops load-more.
				double num = count / 10.0;
				pageId++;
				if (pageId < Math.ceil(num)) {
					// The offset sent is the current list size, not pageId times ten.
					doRequestGoods(et.getText().toString());
					
					adapter.notifyDataSetChanged(); // 必须调用
					mListView.setLoadMoreSuccess();
				} else {
					mListView.stopLoadMore();
				}
			}
		}, 1000);
	}
	private void doRequestGoods(final String select_content){
		// Captured before sending so the handler can compare them with the current search number
		// and list size; if search 1 asks at offset 0 and the user searches again (search 2, list
		// cleared), the late reply carries arg1 1 and is dropped.
		final int search = searches, offset = total_list.size();
		String trader_id=PreferencesUtils.getString(GoodsManage_Search.this, "trader_id");
		// The signature covers the same keys and values posted in the form below, with type_id
		// empty, so any parameter change has to be made in both places.
		String sign=Sign.sign(SignPut.put("appid", "android")+SignPut.put("limit", "10")+SignPut.put("offset", ""+total_list.size())
				+SignPut.put("select_content", select_content)+SignPut.put("trader_id", trader_id)+SignPut.put("type_id", ""));
		FormEncodingBuilder formEncodingBuilder=new FormEncodingBuilder();
		formEncodingBuilder.add("limit", "10");
		formEncodingBuilder.add("offset", ""+total_list.size());
		formEncodingBuilder.add("appid", "android");
		formEncodingBuilder.add("type_id", "");
		formEncodingBuilder.add("sign", sign);
		formEncodingBuilder.add("trader_id", trader_id);
		formEncodingBuilder.add("select_content", select_content);
		Request req=new Request.Builder().url("https://shop.merchant-app.example/app_interface/get_goods_list?language="+PreferencesUtils.getString(GoodsManage_Search.this, "language")).post(formEncodingBuilder.build()).build();
		mOkHttpClient.newCall(req).enqueue(new com.squareup.okhttp.Callback() {
			
			@Override
			public void onResponse(Response response) {
				try {
					String htmlStr=response.body().string();
					Log.d("users2", htmlStr+"");
					JSONObject json=new JSONObject(htmlStr);
					// 在主线程上加入列表（msg 1），列表显示时不能在别的线程改它
					List<Model> page = new ArrayList<Model>();
					// A status of "n" posts nothing, leaving the list as it is.
					if (!json.optString("status").equals("n")) {
						// A count that is not a number throws, which lands in the catch and
						// reports a network error.
						count = Integer.valueOf(json.optString("count"));//返回商品的条数,后面做上拉加载更多用到
						JSONArray goodsArray=new JSONArray(json.optString("goods"));
						for (int i = 0; i < goodsArray.length(); i++) {
							product=new Model();
							product.setChecked(false);
							product.setId(goodsArray.optJSONObject(i).optString("goods_id"));
							product.setName(goodsArray.optJSONObject(i).optString("goods_name"));
							product.setPrice(goodsArray.optJSONObject(i).optString("goods_price"));
							product.setGoodsNum("0");
							// The regex removes every backslash from the picture URL.
							product.setImg(goodsArray.optJSONObject(i).optString("goods_picture").replaceAll("\\\\", ""));
							page.add(product);
							
					}
						// arg1 carries the search number and arg2 the offset this page was
						// requested at.
						handler.obtainMessage(1, search, offset, page).sendToTarget();
				}
				
			}catch(Exception e){
				Log.d("exception", e+"");
				networkError();
			}
		}
			
			@Override
			public void onFailure(Request request, IOException e) {
				networkError();
			}
		});
	}
	
	public class GoodsManageSearchAdapter extends BaseAdapter {
		
		Context context;
		LayoutInflater inflater;
		List<Model> list;
		Model model;

		public GoodsManageSearchAdapter(Context context, List<Model> list) {
			this.list = list;
			this.context = context;
			inflater = LayoutInflater.from(context);
		}
		
		class ViewHolder{
			TextView name;
			TextView price;
			ImageView img;
		}
		
		@Override
		public int getCount() {
			// A null list yields zero rows.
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
		public View getView(final int position, View convertView, ViewGroup parent) { 
			ViewHolder holder = null;
			// Rows are reused through the ViewHolder kept in the view's tag; a view without one is
			// inflated fresh and tagged.
			if (convertView != null) {
				if (convertView.getTag() != null)
					holder = (ViewHolder) convertView.getTag();			
			}
			if (holder == null) {			
				convertView = inflater.inflate(R.layout.item_goodsmanage_search, null);
				holder = new ViewHolder();
				holder.name = (TextView) convertView.findViewById(R.id.item_goodsmanage_search_goodsname);
				holder.price = (TextView) convertView.findViewById(R.id.item_goodsmanage_search_goodsprice);
				holder.img=(ImageView) convertView.findViewById(R.id.item_goodsmanage_search_img);
				convertView.setTag(holder);
			}
			
			model = list.get(position);			
			holder.name.setText(model.getName());
			holder.price.setText(model.getPrice());
			
			if(list.get(position).getImg().equals("")){
				holder.img.setBackgroundResource(R.mipmap.goods_bg);//这里没有获取到图片就设置默认图片
				ImageUtil.displayImageUseDefOptions("", holder.img);// 清掉复用行上别的商品的图片
				
			}else{

				ImageUtil.displayImageUseDefOptions(model.getImg(),  holder.img);
			}
				
			return convertView;
		}
	}
	/**
	 * Created as a field while the activity is built, so it handles messages on the main thread:
	 * what 1 appends a parsed page, what 4 hides the keyboard.
	 */
	Handler handler=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 1:
				if (msg.arg1 == searches && msg.arg2 == total_list.size()) {// 只收这次搜索接着列表末尾的那一页
					total_list.addAll((List<Model>) msg.obj);
				}
				adapter.notifyDataSetChanged();//刷新适配器
				break;
				
			case 4://隐藏键盘
				if(getCurrentFocus()!=null){
			    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			    //隐藏软件盘
			    imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
				}
				break;
			default:
				break;
			}
			
		}
	};
	
}
