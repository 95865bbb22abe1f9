/*
 * Merchant home screen: it shows the trader name, shop details and today/week/month profit, with a
 * left drawer and shortcut tiles that open other activities. Three signed POST requests (merchant,
 * shop, profit) go out through the inherited OkHttp client from initView and again on each
 * swipe-to-refresh. Their callbacks run off the UI thread, so they only parse JSON and post
 * messages to the handler, which updates the views on the main thread. The profit strings are the
 * state shared between the profit callback and the handler, written just before messages 4, 5 and
 * 6 are sent.
 */
package com.dalritec.hookwinmerchant.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dalritec.hookwinmerchant.BaseActivity;
import com.dalritec.hookwinmerchant.R;
import com.dalritec.hookwinmerchant.adapter.DrawerlayoutAdapter;
import com.dalritec.hookwinmerchant.model.ContentModel;
import com.dalritec.hookwinmerchant.model.GoodsModel;
import com.dalritec.hookwinmerchant.util.ImageUtil;
import com.dalritec.hookwinmerchant.util.MemberUtil;
import com.dalritec.hookwinmerchant.util.PreferencesUtils;
import com.dalritec.hookwinmerchant.util.Sign;
import com.dalritec.hookwinmerchant.util.SignPut;
import com.dalritec.hookwinmerchant.versionupdate.UpdateController;
import com.dalritec.hookwinmerchant.view.CircleImageView;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.litepal.crud.DataSupport;
import org.litepal.tablemanager.Connector;

//商家主页
public class HomePager extends BaseActivity {
	// 设置控件
	private LinearLayout newGoods;// 新品快捷入口
	private LinearLayout newUser;// 新会员
	private LinearLayout collectMoney;// 收款
	private LinearLayout orderCenter;// 订单中心
	private LinearLayout goodsManage;// 商品管理
	private LinearLayout userManage;// 会员管理
	private LinearLayout profitDetails;// 收益详情
	private LinearLayout dataReport;// 数据报表
	private RelativeLayout logout;//退出登录
	private RelativeLayout openDrawerLayout;// 打开左边侧滑布局
	private RelativeLayout shopExchange;// 店铺交换
	private TextView the_week_profit;// 本周收益
	private TextView today_profit;// 今日收益
	private TextView this_month_profit;// 本月收益
	private ImageView today_img;// 今日图片
	private TextView today_more;// 今日多的收益
	private ImageView week_img;
	private TextView week_more;
	private ImageView month_img;
	private TextView month_more;
	private TextView homepager_merchant_name;// 商家名
	private TextView homepager_name;// 商家店铺名
	private TextView homepager_phone;// 店铺电话
	private TextView homepager_address;// 店铺地址
	private CircleImageView header;// 商家头像
	private ListView listView;// 左侧边栏
	private TextView homepager_merchant_leftname;// 左侧侧滑面商家名
	private TextView vername;// 左侧侧滑面商家版本号
	private DrawerlayoutAdapter adapter;
	private List<ContentModel> list; // 左侧侧滑面集合
	private DrawerLayout drawerLayout;
	private RelativeLayout leftLayout;
	/**
	 * Read from preferences in initData together with the inherited shop_id and trader_id; all
	 * three go into each request body and its signature.
	 */
	String user_id;
	// 定义变量
	private String userName;
	/**
	 * Time of the last back press that showed the exit toast; starts at 0, so the first press
	 * always shows the toast.
	 */
	private long exitTime;
	private RelativeLayout homepager_nolayout;
	/**
	 * Raw profit strings from the profit response, set on the OkHttp callback thread and read by
	 * handler cases 4, 5 and 6; "0" is compared as text to pick the percentage wording.
	 */
	private String today;
	private String yesterday;
	private String this_week;
	private String last_week;
	private String this_month;
	private String last_month;
	private SwipeRefreshLayout mSwipeLayout;
	/**
	 * Set in onCreate before any request starts, because the handler reads resources through this
	 * static reference rather than through the enclosing activity.
	 */
	static HomePager instance;// 静态实例
	/**
	 * Message code that stops the refresh spinner; it is far above the 1, 3, 4, 5, 6 codes used
	 * for data, so the switch cases do not collide.
	 */
	private static final int REFRESH_COMPLETE = 0X110;
	/**
	 * Created while the activity is constructed on the main thread, so it binds to that thread's
	 * looper and every case below may touch views; network callbacks must go through it instead of
	 * setting text directly.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			// Merchant data from doMerchantRequest: the trader name is written both to the header
			// and to the drawer, and the drawer also gets the version text.
			case 1:
				Bundle b = msg.getData();
				homepager_merchant_name.setText(b.getString("trader_name"));
				homepager_merchant_leftname.setText(b.getString("trader_name"));
				vername.setText(b.getString("ver_name"));
				break;
			// Shop data from doShopRequest; the image URL arrives with backslashes already
			// stripped.
			case 3:
				Bundle b1 = msg.getData();
				ImageUtil.displayImageUseDefOptions(b1.getString("shop_img"),
						header);
				homepager_name.setText(b1.getString("shop_name"));
				// Label string, full-width colon, then the raw value, so an empty shop_tel still
				// shows the label and colon.
				homepager_phone.setText(HomePager.instance.getResources()
						.getString(R.string.dianh)
						+ "："
						+ b1.getString("shop_tel"));
				homepager_address.setText(HomePager.instance.getResources()
						.getString(R.string.diz)
						+ "："
						+ b1.getString("shop_address"));
				break;
			// Compares today with yesterday; the three branches keep the division below from using
			// a zero yesterday when both strings are exactly "0".
			case 4:
				// Non-zero today over a "0" yesterday is shown as a flat 100% rather than
				// computed.
				if (!today.equals("0") && yesterday.equals("0")) {
					today_more.setText(HomePager.instance.getResources()
							.getString(R.string.bizr) + " 100%");
				} else if (today.equals("0") && yesterday.equals("0")) {

					today_more.setText(HomePager.instance.getResources()
							.getString(R.string.bizr) + " 0%");

				} else {
					// Percentage change relative to yesterday, e.g. today 150 and yesterday 100
					// gives (150-100)/100*100 = 50; today 50 and yesterday 100 gives -50 before
					// formatting with df.
					today_more.setText(HomePager.instance.getResources()
							.getString(R.string.bizr)
							+ " "
							+ df.format((Double.valueOf(today)
									- Double.valueOf(yesterday))
									/ Double.valueOf(yesterday) * 100) + "%");
				}
				// The arrow is set only when the values differ; when they are equal the image
				// keeps whatever it showed before.
				if (Double.valueOf(today) > Double.valueOf(yesterday)) {
					today_img.setImageResource(R.mipmap.logo_up);
				} else if (Double.valueOf(today) < Double.valueOf(yesterday)) {
					today_img.setImageResource(R.mipmap.logo_down);
				}
				// The amount goes into the format placeholder of the yuan string resource as the
				// raw text from the server.
				today_profit.setText(String.format(HomePager.instance
						.getResources().getString(R.string.yuan), today));
				break;
			// Same rules as case 4, applied to this week against last week.
			case 5:
				if (!this_week.equals("0") && last_week.equals("0")) {
					week_more.setText(HomePager.instance.getResources()
							.getString(R.string.bisz) + " 100%");
				} else if (this_week.equals("0") && last_week.equals("0")) {

					week_more.setText(HomePager.instance.getResources()
							.getString(R.string.bisz) + " 0%");

				} else {
					week_more.setText(HomePager.instance.getResources()
							.getString(R.string.bisz)
							+ " "
							+ df.format((Double.valueOf(this_week)
									- Double.valueOf(last_week))
									/ Double.valueOf(last_week) * 100) + "%");
				}
				if (Double.valueOf(this_week) > Double.valueOf(last_week)) {
					week_img.setImageResource(R.mipmap.logo_up);
				} else if (Double.valueOf(this_week) < Double
						.valueOf(last_week)) {
					week_img.setImageResource(R.mipmap.logo_down);
				}
				the_week_profit.setText(String.format(HomePager.instance
						.getResources().getString(R.string.yuan), this_week));
				break;

			// Same rules as case 4, applied to this month against last month.
			case 6:

				if (!this_month.equals("0") && last_month.equals("0")) {
					month_more.setText(HomePager.instance.getResources()
							.getString(R.string.bisy) + " 100%");
				} else if (this_month.equals("0") && last_month.equals("0")) {

					month_more.setText(HomePager.instance.getResources()
							.getString(R.string.bisy) + " 0%");

				} else {
					month_more.setText(HomePager.instance.getResources()
							.getString(R.string.bisy)
							+ " "
							+ df.format((Double.valueOf(this_month)
									- Double.valueOf(last_month))
									/ Double.valueOf(last_month) * 100) + "%");
				}
				if (Double.valueOf(this_month) > Double.valueOf(last_month)) {
					month_img.setImageResource(R.mipmap.logo_up);
				} else if (Double.valueOf(this_month) < Double
						.valueOf(last_month)) {
					month_img.setImageResource(R.mipmap.logo_down);
				}
				this_month_profit.setText(String.format(HomePager.instance
						.getResources().getString(R.string.yuan), this_month));
				break;
			// Sent 1500 ms after a swipe, so the spinner stops on that timer whether or not the
			// three requests have answered.
			case REFRESH_COMPLETE:
				// 停止刷新
				mSwipeLayout.setRefreshing(false);
				break;
			default:
				break;
			}
		}
	};

	// 监听返回键
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the key-down event is handled, so one physical press counts once.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN) {
			// Two back presses within 2000 ms close the activity; a slower second press shows the
			// toast again and restarts the window.
			if ((System.currentTimeMillis() - exitTime) > 2000) {
				Toast.makeText(HomePager.this,
						getResources().getString(R.string.zhaiayctc),
						Toast.LENGTH_SHORT).show();
				exitTime = System.currentTimeMillis();
			} else {
				finish();
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Order matters: instance must be set before the handler can run, and initData must fill the
	 * ids before initView fires the requests that use them.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_home_pager);
		checkVersionUpdate();
		// Assigned after checkVersionUpdate but before initView, which is what starts the network
		// calls whose messages read it.
		instance = this;
		// Opens or creates the LitePal database, which onClick later queries for stored GoodsModel
		// rows.
		Connector.getDatabase();
		initData();
		initView();

	}

	@Override
	protected void onResume() {

		super.onResume();

	}

	@Override
	protected void onStart() {
		super.onStart();

	}

	// 初始化数据
	private void initData() {
		// Values come from preferences saved elsewhere; the key for the shop id is
		// "user_shop_ids".
		shop_id = PreferencesUtils.getString(this, "user_shop_ids");
		trader_id = PreferencesUtils.getString(this, "trader_id");
		user_id = PreferencesUtils.getString(this, "user_id");
	}

	// 初始化布局
	private void initView() {
		// A progress dialog is shown before the requests start; nothing in this class dismisses
		// it.
		pd = new ProgressDialog(this);
		pd.setMessage(getResources().getString(R.string.zhengzjz));
		pd.show();
		// Entry order here fixes the drawer positions 0 to 5 that onItemClick maps to activities,
		// so reordering one needs the other changed too; the last two entries share an icon.
		list = new ArrayList<ContentModel>();
		list.add(new ContentModel(R.mipmap.homepager_merchant_info,
				getResources().getString(R.string.shangjzl)));
		list.add(new ContentModel(R.mipmap.homepager_user, getResources()
				.getString(R.string.yuanggl)));
		list.add(new ContentModel(R.mipmap.homepager_setting, getResources()
				.getString(R.string.xitsz)));
		list.add(new ContentModel(R.mipmap.homepager_count, getResources()
				.getString(R.string.jifms)));
		list.add(new ContentModel(R.mipmap.homepager_personal_info,
				getResources().getString(R.string.gerzl)));
		list.add(new ContentModel(R.mipmap.homepager_personal_info,
				getResources().getString(R.string.yuy)));

		homepager_nolayout = (RelativeLayout) findViewById(R.id.homepager_nolayout);
		today_img = (ImageView) findViewById(R.id.homepager_today_img);
		week_img = (ImageView) findViewById(R.id.homepager_week_img);
		month_img = (ImageView) findViewById(R.id.homepager_month_img);
		today_profit = (TextView) findViewById(R.id.homepager_today_profit);
		today_more = (TextView) findViewById(R.id.homepager_today_more);
		the_week_profit = (TextView) findViewById(R.id.homepager_the_week_profit);
		week_more = (TextView) findViewById(R.id.homepager_week_more);
		this_month_profit = (TextView) findViewById(R.id.homepager_this_month_profit);
		month_more = (TextView) findViewById(R.id.homepager_month_more);
		listView = (ListView) findViewById(R.id.homepager_left_listview);
		homepager_merchant_leftname = (TextView) findViewById(R.id.homepager_left_merchantname);
		vername = (TextView) findViewById(R.id.homepager_left_vername);

		openDrawerLayout = (RelativeLayout) findViewById(R.id.homepager_open_drawerlayout);
		shopExchange = (RelativeLayout) findViewById(R.id.homepager_exChange);
		newGoods = (LinearLayout) findViewById(R.id.homepager_img1);
		newUser = (LinearLayout) findViewById(R.id.homepager_img2);
		collectMoney = (LinearLayout) findViewById(R.id.homepager_img3);
		orderCenter = (LinearLayout) findViewById(R.id.homepager_img4);
		goodsManage = (LinearLayout) findViewById(R.id.homepager_img5);
		userManage = (LinearLayout) findViewById(R.id.homepager_img6);
		profitDetails = (LinearLayout) findViewById(R.id.homepager_img7);
		dataReport = (LinearLayout) findViewById(R.id.homepager_img8);
		homepager_name = (TextView) findViewById(R.id.homepager_name);
		homepager_phone = (TextView) findViewById(R.id.homepager_phone);
		homepager_address = (TextView) findViewById(R.id.homepager_address);
		homepager_merchant_name = (TextView) findViewById(R.id.homepager_merchant_name);
		header = (CircleImageView) findViewById(R.id.homepager_header);
		logout = (RelativeLayout) findViewById(R.id.homepager_leftlayout6);
		// The three requests run in parallel and may finish in any order; each handler case
		// updates only its own views.
		doMerchantRequest();
		doShopRequest();
		doProfitRequest();
		drawerLayout = (DrawerLayout) findViewById(R.id.drawerlayout);
		leftLayout = (RelativeLayout) findViewById(R.id.left);

		// The activity itself is the click listener, and onClick dispatches on the view id;
		// homepager_nolayout is registered but has no case there, so clicking it does nothing.
		homepager_nolayout.setOnClickListener(this);
		openDrawerLayout.setOnClickListener(this);
		shopExchange.setOnClickListener(this);
		newGoods.setOnClickListener(this);
		newUser.setOnClickListener(this);
		collectMoney.setOnClickListener(this);
		orderCenter.setOnClickListener(this);
		goodsManage.setOnClickListener(this);
		userManage.setOnClickListener(this);
		profitDetails.setOnClickListener(this);
		dataReport.setOnClickListener(this);
		logout.setOnClickListener(this);
		mSwipeLayout = (SwipeRefreshLayout) findViewById(R.id.homepager_refresh_layout);
		mSwipeLayout.setColorScheme(android.R.color.holo_red_light);
		mSwipeLayout
				.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
					@Override
					public void onRefresh() {
						// 先请求网络数据
						doMerchantRequest();
						doShopRequest();
						doProfitRequest();
						// The spinner is turned on explicitly and turned off only by the delayed
						// REFRESH_COMPLETE message.
						mSwipeLayout.setRefreshing(true);
						handler.sendEmptyMessageDelayed(REFRESH_COMPLETE,
								1500);
					}
				});

		// The adapter gets the same list built above, so its positions match the branches in
		// onItemClick.
		adapter = new DrawerlayoutAdapter(this, list);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Positions 0 to 5 each open one screen; any other position does nothing.
				if (position == 0) {
					Intent intent = new Intent(HomePager.this,
							BusinessInformationActivity.class);
					startActivity(intent);
				} else if (position == 1) {
					Intent intent = new Intent(HomePager.this,
							EmployeeAdministrationActivity.class);
					startActivity(intent);
				} else if (position == 2) {
					Intent intent = new Intent(HomePager.this,
							SystemSettingsActivity.class);
					startActivity(intent);
				} else if (position == 3) {
					Intent intent = new Intent(HomePager.this,
							IntegralPatternActivity.class);
					startActivity(intent);
				} else if (position == 4) {
					Intent intent = new Intent(HomePager.this,
							PersonalDataActivity.class);
					startActivity(intent);
				}
				else if (position==5) {
					Intent intent=new Intent(HomePager.this,LanguageActivity.class);
					startActivity(intent);
				}
			}
		});

	}

	// 点击事件
	@Override
	public void onClick(View v) {
		// Each case matches a view registered in initView; the drawer and logout entries live in
		// the drawer layout while the others are main tiles.
		switch (v.getId()) {
		case R.id.homepager_open_drawerlayout:// 侧滑布局
			drawerLayout.openDrawer(Gravity.LEFT);
			break;
		case R.id.homepager_exChange:// 店铺交换
			Intent intent = new Intent(HomePager.this, ShopExchange.class);
			startActivity(intent);
			break;
		case R.id.homepager_img1:// 新品快捷入口
			Intent i1 = new Intent(HomePager.this, NewGoods.class);
			// 传递值判断是不是从主页点击进入函数
			i1.putExtra("scroll", "no");
			startActivity(i1);
			break;
		case R.id.homepager_img2:
			Intent i2 = new Intent(HomePager.this, NewUser.class);
			startActivity(i2);
			break;
		case R.id.homepager_img3:
			// If any GoodsModel row is stored locally, the user picks between the payment screen,
			// keeping the rows, or CollectMoney after all rows are deleted; with no rows
			// CollectMoney opens directly.
			if (DataSupport.findFirst(GoodsModel.class) != null) {
				AlertDialog.Builder dialog = new AlertDialog.Builder(this)
						.setTitle(
								getResources().getString(R.string.wenxts))
						.setMessage(
								getResources()
										.getString(R.string.shangcsywwc))
						.setPositiveButton(
								getResources().getString(R.string.qued),
								new DialogInterface.OnClickListener() {
									// Positive choice opens AccountsDetails and leaves the stored
									// goods in place.
									public void onClick(
											DialogInterface dialog, int which) {
										// 进入支付界面
										Intent i8 = new Intent(
												HomePager.this,
												AccountsDetails.class);
										startActivity(i8);
									}
								})
						.setNegativeButton(
								getResources().getString(R.string.qux),
								new DialogInterface.OnClickListener() {
									// Negative choice deletes every GoodsModel row before opening
									// CollectMoney, so that screen starts with no stored goods.
									@SuppressWarnings("static-access")
									public void onClick(
											DialogInterface dialog, int id) {
										// 清空数据
										DataSupport
												.deleteAll(GoodsModel.class);
										Intent i3 = new Intent(HomePager.this,
												CollectMoney.class);
										startActivity(i3);
										dialog.cancel();
									}
								});
				dialog.create().show();
			} else if (DataSupport.findFirst(GoodsModel.class) == null) {
				Intent i3 = new Intent(this, CollectMoney.class);
				startActivity(i3);
			}

			break;
		case R.id.homepager_img4:// 订单中心
			Intent i9 = new Intent(this, IndentCategoryActivity.class);
			startActivity(i9);
			break;
		case R.id.homepager_img5:
			Intent i10 = new Intent(this, GoodsManage.class);
			startActivity(i10);
			break;
		case R.id.homepager_img6:
			Intent i11 = new Intent(this, UserManage.class);
			startActivity(i11);
			break;
		case R.id.homepager_img7:
			Intent i12 = new Intent(this, GetMoney.class);
			startActivity(i12);
			break;
		case R.id.homepager_img8:
			Intent i13 = new Intent(this, DataReportActivity.class);
			startActivity(i13);
			break;
		case R.id.homepager_leftlayout6://退出登录
			// Logout asks for confirmation; cancel only closes the dialog.
			AlertDialog.Builder dialog = new AlertDialog.Builder(this)
					.setTitle(getResources().getString(R.string.wenxts))
					.setMessage(
							getResources().getString(R.string.quertcdl2))
					.setPositiveButton(
							getResources().getString(R.string.qued),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									// Member data is cleared before the login screen starts, and
									// finish removes this screen from the back stack.
									MemberUtil.clearMember(HomePager.this);
									Intent i8 = new Intent(HomePager.this,
											LoginActivity.class);
									startActivity(i8);
									finish();
								}
							})
					.setNegativeButton(
							getResources().getString(R.string.qux),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									dialog.cancel();
								}
							});
			dialog.create().show();
			break;
		}
	}

	// 判断版本检测更新
	private void checkVersionUpdate() {
		// The false argument is passed to checkUpdateInfo as given; the controller decides what
		// happens when an update exists.
		UpdateController controller = new UpdateController(this);
		controller.checkUpdateInfo(false);

	}

	// 请求商家信息数据
	private void doMerchantRequest() {
		// The signature covers appid, shop_id, trader_id and user_id concatenated in this order by
		// SignPut; the same four values are sent as plain form fields next to it.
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
		// The saved language preference is appended as a query parameter so the server can
		// localise its text.
		Request request = new Request.Builder()
				.url("https://shop.merchant-api.example/app_interface/trader_info?language="
						+ PreferencesUtils.getString(this, "language"))
				.post(builder.build()).build();
		// enqueue returns at once; both callbacks run on an OkHttp worker thread, not the UI
		// thread.
		mOkHttpClient.newCall(request).enqueue(new Callback() {

			@Override
			public void onFailure(Request request, IOException e) {
				// Transport failures and parse failures both end in networkError.
				networkError();
			}

			@Override
			public void onResponse(Response response) {

				String htmlStr;
				try {
					htmlStr = response.body().string();
					Log.d("home", "" + htmlStr);

					JSONObject json = new JSONObject(htmlStr);
					// Any status other than "n" counts as success, including a missing status,
					// since optString gives "" then.
					if (!json.optString("status").equals("n")) {

						// The nested trader object is parsed from its string form; a missing or
						// malformed value throws and is caught below.
						JSONObject rootJson = new JSONObject(json
								.optString("trader"));
						Message msg = handler.obtainMessage();
						Bundle b = new Bundle();
						b.putString("trader_name",
								rootJson.optString("trader_name"));
						b.putString("ver_name", rootJson.optString("ver_name"));
						msg.setData(b);
						msg.what = 1;
						// Sends message 1 to the handler, which writes the name and version text
						// on the main thread.
						msg.sendToTarget();
					}
				} catch (Exception e) {
					networkError();
				}
			}
		});
	}

	// 请求有关商店信息数据
	private void doShopRequest() {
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
				.url("https://shop.merchant-api.example/app_interface/get_shop_details?language="
						+ PreferencesUtils.getString(this, "language"))
				.post(builder.build()).build();
		mOkHttpClient.newCall(request).enqueue(new Callback() {

			@Override
			public void onFailure(Request request, IOException e) {
				networkError();
			}

			@Override
			public void onResponse(Response response) {
				String htmlStr;
				try {
					htmlStr = response.body().string();
					JSONObject json = new JSONObject(htmlStr);
					if (!json.optString("status").equals("n")) {

						JSONObject rootJson = new JSONObject(json
								.optString("shop"));

						Message msg = handler.obtainMessage();
						Bundle b = new Bundle();
						b.putString("shop_name",
								rootJson.optString("shop_name"));
						b.putString("shop_address",
								rootJson.optString("shop_address"));
						b.putString("shop_tel", rootJson.optString("shop_tel"));
						b.putString("shop_img",
								rootJson.optString("shop_img").replaceAll("\\\\",
										""));
						msg.setData(b);
						msg.what = 3;
						msg.sendToTarget();
						// Sent to the inherited hand after the shop data has been posted, and only
						// when the status is not "n".
						hand.sendEmptyMessage(88);

					}

				} catch (Exception e) {
					networkError();
				}
			}
		});
	}
	/**
	 * Fetches profit figures for day, week and month together with the amounts for the previous
	 * periods.
	 */
	private void doProfitRequest() {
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
				.url("https://shop.merchant-api.example/app_interface/get_trader_profit?language="
						+ PreferencesUtils.getString(this, "language"))
				.post(builder.build()).build();
		mOkHttpClient.newCall(request).enqueue(new Callback() {

			@Override
			public void onFailure(Request request, IOException e) {
				networkError();
			}

			@Override
			public void onResponse(Response response) {
				String htmlStr;
				try {
					htmlStr = response.body().string();
					Log.d("home1", "" + htmlStr);
					JSONObject json = new JSONObject(htmlStr);
					if (!json.optString("status").equals("n")) {
						// Each field is read with optString, so a missing key becomes "" in the
						// shared profit strings.
						JSONObject rootJson = new JSONObject(json
								.optString("profit"));
						// The strings are stored before any message is sent, so the handler reads
						// values from this response.
						today = rootJson.optString("today_profit");
						yesterday = rootJson.optString("yesterday_profit");
						this_week = rootJson.optString("the_week_profit");
						last_week = rootJson.optString("last_week_profit");
						this_month = rootJson.optString("this_month_profit");
						last_month = rootJson.optString("last_month_profit");
						// Messages 4, 5 and 6 are queued in order on the main looper, and each
						// updates one period's amount, percentage and arrow.
						handler.sendEmptyMessage(4);
						handler.sendEmptyMessage(5);
						handler.sendEmptyMessage(6);
					}
				} catch (Exception e) {
					networkError();
				}
			}
		});
	}
}
