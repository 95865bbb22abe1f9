/*
 * Runs the payment step of a checkout: it posts the chosen goods JSON and member id to the server,
 * shows the returned original price, discount, amount due and points, and lists the payment
 * methods the reply names. Tapping a method creates an order on that method's own URL, stores
 * pay_id, dief_money, code_url and pay_url_two from the reply, and picks a dialog by the method's
 * display name. Cash and bank dialogs pay through pay_url_two, the WeChat and Alipay dialogs poll
 * a query endpoint on a Timer, and the points and member-card dialogs post an amount with an
 * optional password. Network callbacks run off the main thread and reach the UI through handler or
 * hand messages; message 17 closes the checkout screens, opens the home page and deletes the
 * stored goods.
 */
package com.dalritec.hookwinmerchant.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalritec.hookwinmerchant.BaseActivity;
import com.dalritec.hookwinmerchant.R;
import com.dalritec.hookwinmerchant.model.GoodsModel;
import com.dalritec.hookwinmerchant.model.Model;
import com.dalritec.hookwinmerchant.util.ImageUtil;
import com.dalritec.hookwinmerchant.util.PreferencesUtils;
import com.dalritec.hookwinmerchant.util.Sign;
import com.dalritec.hookwinmerchant.util.SignPut;
import com.dalritec.hookwinmerchant.util.ToastUtils;
import com.dalritec.hookwinmerchant.view.CustomDialog;
import com.dalritec.hookwinmerchant.view.CustomDialog_PayFor_Ailpay;
import com.dalritec.hookwinmerchant.view.CustomDialog_PayFor_Bank;
import com.dalritec.hookwinmerchant.view.CustomDialog_PayFor_Banlance;
import com.dalritec.hookwinmerchant.view.CustomDialog_PayFor_Integral;
import com.dalritec.hookwinmerchant.view.CustomDialog_PayFor_Point;
import com.dalritec.hookwinmerchant.view.CustomDialog_PayFor_Wechat;
import com.dalritec.hookwinmerchant.view.CustomDialog_PayFor_Xianjin;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;
import org.litepal.crud.DataSupport;

//选择付款方式
public class Payfor extends BaseActivity {
	//显示付款方式信息
	private List<Model> list;
	/**
	 * Shares the same list instance as the field above, so adding rows to list and notifying this
	 * adapter is enough to show them.
	 */
	private PayAdapter adapter;
	private ListView listView;
	//顶显示布局
	private TextView title;
	
	//折扣，原价，优惠，付款，赠送积分
	private TextView discount,price1,price2,count;
	//选择付款方式
	private RelativeLayout point_layout,discount_layout;

	//上一个页面跳过来的信息，json选购商品，折扣，赠送积分
	private String json,discount_money,discount_num="0.00",points,change_money,change_point,original_money,pay_price,payMethod,dief_money;
	/**
	 * member_id comes from the intent; an empty string marks a non-member and hides the points
	 * layout. payUrl is the order URL path of the tapped method.
	 */
	private String member_id,payUrl;
	/**
	 * All four come from the order reply in doCreateOrderRequest and are read later by the
	 * method-specific dialogs and requests.
	 */
	private String pay_id,pay_query,code_url,pay_url_two;
	/**
	 * member_card_money is the balance from the first reply, shown in the member-card dialog.
	 */
	private String xianjin,member_card_money;
	/**
	 * cfg_points_xf and level_points turn the amount due into awarded points in message 3;
	 * points_to_money turns typed points into money in the points dialog.
	 */
	private String cfg_points_xf,level_points,points_to_money;
	/**
	 * password holds the order reply's flag: the text "false" hides the password row in the
	 * member-card and points dialogs and sends an empty password. random comes from the first
	 * reply and is signed into the order request.
	 */
	private String password,random;
	
	/**
	 * Starts at "0.00" so Double.valueOf on it cannot fail before any discount is applied.
	 */
	private String totalPrice="0.00";
	Double discount_double;
    private CustomDialog mDialog;//折扣dialog
    private CustomDialog_PayFor_Point pointDialog;//赠送积分dialog
    private CustomDialog_PayFor_Xianjin xianjinDialog;//现金dialog
    private CustomDialog_PayFor_Bank yinlianDialog;//银联卡dialog
    private CustomDialog_PayFor_Wechat wechatDialog;//微信dialog
    /**
     * Alipay QR-code dialog, rebuilt each time it is shown.
     */
    private CustomDialog_PayFor_Ailpay ailpayDialog;
    private CustomDialog_PayFor_Integral integralDialog;//积分dialog
    private CustomDialog_PayFor_Banlance banlanceDialog;//会员卡余额dialog
    

    private Model model;//实体对象
    private int selectedIndex;//付款方式所选下标
    
	@Override
	protected void onDestroy() {
		super.onDestroy();
		timer.cancel();
	}
	/**
	 * initData must run before initView, because initView calls doRequest, whose sign and form
	 * read trader_id and user_id.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_payfor);
		//初始化数据
		initData();
		initLoad();
		//初始化控件
		initView();
	}

	/**
	 * Copies the trader, user and shop ids from preferences into fields that every signed request
	 * below reads; the shop id is stored under the key "user_shop_ids".
	 */
	private void initData() {
		//存储选择付款方式信息
		list = new ArrayList<Model>();
		//商家ID
		trader_id = PreferencesUtils.getString(this, "trader_id");
		//用户ID
		user_id = PreferencesUtils.getString(this, "user_id");
		//门店ID
		shop_id = PreferencesUtils.getString(this, "user_shop_ids");
	}

	private void initLoad() {
		
	}

	//View初始化
	private void initView() {
		// The progress dialog stays up while the first request runs; its reply handling decides
		// when loading ends.
		pd=new ProgressDialog(Payfor.this);
		pd.setMessage(getResources().getString(R.string.zhengzjz));
		pd.show();
		//上一个activity传过来的json，会员ID
		Intent intent=getIntent();
		// member_id is dereferenced below with equals, so the caller must pass the extra; json is
		// the goods payload sent unchanged to the server.
		json = intent.getStringExtra("json");
		member_id = intent.getStringExtra("member_id");
		//初始化请求
		doRequest();
		title=(TextView)findViewById(R.id.top_title);
		title.setText(getResources().getString(R.string.zhif));
		//折扣
		discount=(TextView)findViewById(R.id.payfor_discount);
		//原价
		price1=(TextView)findViewById(R.id.payfor_price1);
		//选择折扣方式付款下面的金额
		price2=(TextView)findViewById(R.id.payfor_price2);
		//积分
		count=(TextView)findViewById(R.id.payfor_count);
		//赠送积分-积分抵现布局
		point_layout=(RelativeLayout)findViewById(R.id.payfor_layout1);
		//让利
		discount_layout=(RelativeLayout)findViewById(R.id.payfor_layout2);
		// The activity itself is the listener; onClick below routes the two layouts to their
		// dialogs.
		point_layout.setOnClickListener(this);
		discount_layout.setOnClickListener(this);
		//非会员没有积分
		if(member_id.equals("")){
			point_layout.setVisibility(View.GONE);
		}
		//显示付款方式信息
        listView=(ListView)findViewById(R.id.payfor_mode);
        // The list is still empty here; rows arrive later through message 4.
        adapter=new PayAdapter(Payfor.this, list);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Kept because the doCreateOrderRequest callback uses this index to choose which dialog
				// to open.
				selectedIndex = position;
				// The id is signed and posted as pay_method; the url becomes the path of the order
				// request.
				payMethod = list.get(position).getId();
				payUrl = list.get(position).getUrl();
				doCreateOrderRequest(payMethod,payUrl);
			}
        });
	}
	//打开让利dialog或者赠送积分dialog
	@Override
	public void onClick(View v) {
		// The base class handles the click first, then the two layouts of this screen are
		// dispatched.
		super.onClick(v);
		switch (v.getId()) {
		//赠送积分
		case R.id.payfor_layout1:
			showPointDialog();
			break;
		//让利
		case R.id.payfor_layout2:
			showConfirmDialog();
			break;
		}
	}

	//获取选择打折方式所需要的结果
	private void doRequest(){
		// The signed string joins the parameters in alphabetical key order (appid, goods,
		// member_id, trader_id, user_id) and covers every form field except sign itself; the other
		// requests below follow the same pattern.
		String sign = Sign.sign(SignPut.put("appid", "android")+SignPut.put("goods", json)+SignPut.put("member_id", member_id)+
				SignPut.put("trader_id", trader_id)+SignPut.put("user_id", user_id));
		
	    FormEncodingBuilder builder=new FormEncodingBuilder();
	    builder.add("member_id", member_id); 
	    builder.add("goods", json);
	    builder.add("appid", "android");
	    builder.add("user_id", user_id);
	    builder.add("sign", sign);
	    builder.add("trader_id", trader_id);
	    // The language preference is appended as a query parameter, as on every request in this
	    // class.
	    Request request=new Request.Builder()
	    	.url("https://shop.example/app_interface/get_pay_data?language="+PreferencesUtils.getString(Payfor.this, "language"))
	    	.post(builder.build())
	    	.build();
	    mOkHttpClient.newCall(request).enqueue(new com.squareup.okhttp.Callback() {

			@Override
			public void onFailure(Request request, IOException e) {
				// Message 99 closes the progress dialog and shows the network error.
				networkError();
			}

			@Override
			public void onResponse(Response response) {
				try {
					// The body can be read only once, so it is kept in htmlStr for logging and
					// parsing.
					String htmlStr=response.body().string();
					Log.d("payfor", htmlStr+"");
					JSONObject json=new JSONObject(htmlStr);
					// A status of "n" sends message 99 carrying the server's info text instead of
					// filling any fields.
					if(json.optString("status").equals("n")){
						Message msg=new Message();
						msg.what = 99;
						Bundle b=new Bundle();
						b.putString("info", json.optString("info"));
						msg.setData(b);
						hand.sendMessage(msg);
					}else{
						//原价
						original_money=json.optString("original_money");
						//折扣的钱
						discount_money=json.optString("discount_money");
						//折扣之后的钱
						pay_price=json.optString("pay_price");
						//赠送多少积分
						points=json.optString("points");
						
						// Kept for later: cfg_points_xf and level_points drive the points formula
						// of message 3, random is signed into the order, points_to_money feeds the
						// points dialog.
						cfg_points_xf=json.optString("cfg_points_xf");
						random=json.optString("random");
						level_points=json.optString("level_points");
						points_to_money=json.optString("points_to_money");
						member_card_money=json.optString("member_card_money");
						//把最初的原价，折扣，折扣之后：付款平台显示
						handler.sendEmptyMessage(5);
						//付款方式列表
						JSONArray rootJson1=new JSONArray(json.optString("pay_method"));
						// The rows are built here on the OkHttp callback thread. Message 4, which
						// is handled on the main thread, adds them to the list and tells the adapter.
						List<Model> rows = new ArrayList<Model>();
						for (int i = 0; i < rootJson1.length(); i++) {
							// The model field is reused as a scratch object; each iteration
							// assigns a new Model before adding it.
							model=new Model();
							//现金...
							model.setName(rootJson1.optJSONObject(i).optString("pay_name"));
							//付款方式id
							model.setId(rootJson1.optJSONObject(i).optString("pay_type_id"));
							//付款URL
							model.setUrl(rootJson1.optJSONObject(i).optString("pay_url").replaceAll("\\\\", ""));
							rows.add(model);
						}
						//付款集合
						handler.obtainMessage(4, rows).sendToTarget();
						//停止加载
						hand.sendEmptyMessage(88);
					}
				} catch (Exception e) {
					// A malformed reply: the same as a failed request.
					networkError();
				}
			}
	     });

   } 
	
	//付款所需要的参数
	private void doCreateOrderRequest(String pay_method,String pay_url){
		// The discount and given points are read from the TextViews, so the server gets whatever
		// the discount and points dialogs last set. random was stored by doRequest's reply, which
		// also produced the rows the user tapped.
		Log.d("cashier", "消费收银生成订单接口......................");
		String sign = Sign.sign(SignPut.put("appid", "android")+SignPut.put("discount", discount.getText().toString())+
				SignPut.put("givenpoints", count.getText().toString())+SignPut.put("goods", json)+SignPut.put("member_id", member_id)+
				SignPut.put("pay_method", pay_method)+SignPut.put("random", random)+SignPut.put("shop_id", shop_id)+SignPut.put("trader_id", trader_id)+
				SignPut.put("user_id", user_id));
	    FormEncodingBuilder builder=new FormEncodingBuilder();
	    builder.add("member_id", member_id); 
	    builder.add("goods", json);
	    builder.add("appid", "android");
	    builder.add("user_id", user_id);
	    builder.add("sign", sign);
	    builder.add("givenpoints", count.getText().toString());
	    builder.add("random", random);
	    builder.add("shop_id", shop_id);
	    builder.add("trader_id", trader_id);
	    builder.add("pay_method", pay_method);
	    builder.add("discount", discount.getText().toString());
	    Log.d("cashier", "pay_url="+pay_url);
	    Request request=new Request.Builder()
	    	.url("https://shop.example"+pay_url+"?language="+PreferencesUtils.getString(Payfor.this, "language"))
	    	.post(builder.build())
	    	.build();
	    mOkHttpClient.newCall(request).enqueue(new com.squareup.okhttp.Callback() {

			@Override
			public void onFailure(Request request, IOException e) {
				
			}

			@Override
			public void onResponse(Response response) {
				try {
					String htmlStr=response.body().string();
					Log.d("payfor2", htmlStr+"..消费收银生成订单接口");
					JSONObject json=new JSONObject(htmlStr);
					if(json.optString("status").equals("n")){
						Message msg=new Message();
						msg.what = 99;
						Bundle b=new Bundle();
						b.putString("info", json.optString("info"));
						msg.setData(b);
						hand.sendMessage(msg);
					}else{
						// pay_data is itself a JSON string inside the reply and is parsed
						// separately.
						JSONObject payData=new JSONObject(json.optString("pay_data"));
						dief_money=payData.optString("dief_money");
						original_money=payData.optString("original_money");
						code_url=payData.optString("code_url");
						pay_query=payData.optString("pay_query");
						// pay_url_two is kept for the cash and bank confirm buttons, which pass it
						// to doCashOrBankPayRequest. All backslashes are removed, as in pay_method.
						pay_url_two=payData.optString("pay_url_two").replaceAll("\\\\", "");
						pay_id=payData.optString("pay_id");
						password=payData.optString("password");
						// The dialog is picked by the tapped row's display name: cash, bank card,
						// WeChat Pay, Alipay and points-for-cash each have a branch, and any other
						// name falls through to the member-card dialog.
						if(list.get(selectedIndex).getName().equals("现金")){
							//现金
							handler.sendEmptyMessage(7);	
						}else if(list.get(selectedIndex).getName().equals("银联卡")){
							//银联卡
							handler.sendEmptyMessage(8);	
							
						}else if(list.get(selectedIndex).getName().equals("微信支付")){
							//微信
							handler.sendEmptyMessage(9);
							// Polls the WeChat result every 2000 ms, starting after 1000 ms. Each
							// tick posts message 11, so the request itself starts on the main
							// thread.
							poll(11);
						}else if(list.get(selectedIndex).getName().equals("支付宝")){
							//支付宝
							handler.sendEmptyMessage(14);
							// Same polling as WeChat, with message 12.
							poll(12);
						}else if(list.get(selectedIndex).getName().equals("积分抵现")){
							//积分
							handler.sendEmptyMessage(15);
						}else{
							//会员卡
							handler.sendEmptyMessage(16);
						}
					}
				} catch (Exception e) {
					
				}
			}
	     });

   } 
	//现金,银联卡向服务器请求的参数(现金，银联卡开关)
	private void doCashOrBankPayRequest(String pay_url_two){
		// Posts dief_money for pay_id to the cash or bank URL taken from the order reply; success
		// sends message 17 to leave checkout.
		Log.d("cashier", "消费收银现金支付接口.......................");
		String sign = Sign.sign(SignPut.put("appid", "android")+SignPut.put("pay_id", pay_id)+
				SignPut.put("pay_money", dief_money)+SignPut.put("shop_id", shop_id)+SignPut.put("trader_id", trader_id)+
				SignPut.put("user_id", user_id));
	    FormEncodingBuilder builder=new FormEncodingBuilder();
	    builder.add("pay_money", dief_money); 
	    builder.add("appid", "android");
	    builder.add("user_id", user_id);
	    builder.add("sign", sign);
	    builder.add("shop_id", shop_id);
	    builder.add("trader_id", trader_id);
	    builder.add("pay_id", pay_id);
	    Log.d("cashier", "pay_url_two="+pay_url_two);
	    Request request=new Request.Builder()
	    	.url("https://shop.example"+pay_url_two+"?language="+PreferencesUtils.getString(Payfor.this, "language"))
	    	.post(builder.build())
	    	.build();
	    mOkHttpClient.newCall(request).enqueue(new com.squareup.okhttp.Callback() {

			@Override
			public void onFailure(Request request, IOException e) {
				
			}

			@Override
			public void onResponse(Response response) {
				try {
					String htmlStr=response.body().string();
					Log.d("payfor3", ""+htmlStr);
					JSONObject json=new JSONObject(htmlStr);
					if(json.optString("status").equals("n")){
						Message msg=new Message();
						msg.what = 99;
						Bundle b=new Bundle();
						b.putString("info", json.optString("info"));
						msg.setData(b);
						hand.sendMessage(msg);
					}else{
						// Message 17 ends checkout and shows the success toast.
						handler.sendEmptyMessage(17);	
					}
				} catch (Exception e) {
					
				}
			}
	     });

   } 
	//支付宝向服务器请求的参数(支付宝开关)
	private void doAilpayRequest(){
		// Asks whether the Alipay order pay_id is paid; it is started by message 12 on each Timer
		// tick.
		Log.d("cashier", "支付宝支付接口.......................");
		String sign = Sign.sign(SignPut.put("appid", "android")+SignPut.put("pay_id", pay_id)+
				SignPut.put("shop_id", shop_id)+SignPut.put("trader_id", trader_id)+
				SignPut.put("user_id", user_id));
	    FormEncodingBuilder builder=new FormEncodingBuilder();
	    builder.add("appid", "android");
	    builder.add("user_id", user_id);
	    builder.add("sign", sign);
	    builder.add("shop_id", shop_id);
	    builder.add("trader_id", trader_id);
	    builder.add("pay_id", pay_id);
	    Request request=new Request.Builder()
	    	.url("https://shop.example/app_interface/alipay_pay/pay_query?language="+PreferencesUtils.getString(Payfor.this, "language"))
	    	.post(builder.build())
	    	.build();
	    mOkHttpClient.newCall(request).enqueue(new com.squareup.okhttp.Callback() {

			@Override
			public void onFailure(Request request, IOException e) {
				
			}

			@Override
			public void onResponse(Response response) {
				try {
					String htmlStr=response.body().string();
					Log.d("payfor3", ""+htmlStr);
					JSONObject json=new JSONObject(htmlStr);
					// A status of "n" does nothing, so the next tick of the poll asks again.
					if(json.optString("status").equals("n")){
						
					}else{
						// The dialog is dismissed first, then message 17 finishes the activity,
						// and onDestroy cancels the Timer that kept polling.
						handler.sendEmptyMessage(13);
						handler.sendEmptyMessage(17);	
					}
				} catch (Exception e) {
					
				}
			}
	     });

   } 
	//微信向服务器请求的参数(微信开关)
	private void doWechatRequest(){
		// Same query as doAilpayRequest for WeChat, driven by message 11.
		Log.d("cashier", "微信支付接口......................");
		String sign = Sign.sign(SignPut.put("appid", "android")+SignPut.put("pay_id", pay_id)+
				SignPut.put("shop_id", shop_id)+SignPut.put("trader_id", trader_id)+
				SignPut.put("user_id", user_id));
	    FormEncodingBuilder builder=new FormEncodingBuilder();
	    builder.add("appid", "android");
	    builder.add("user_id", user_id);
	    builder.add("sign", sign);
	    builder.add("shop_id", shop_id);
	    builder.add("trader_id", trader_id);
	    builder.add("pay_id", pay_id);
	    Request request=new Request.Builder()
	    	.url("https://shop.example/app_interface/weixin_pay/pay_query?language="+PreferencesUtils.getString(Payfor.this, "language"))
	    	.post(builder.build())
	    	.build();
	    mOkHttpClient.newCall(request).enqueue(new com.squareup.okhttp.Callback() {

			@Override
			public void onFailure(Request request, IOException e) {
				
			}

			@Override
			public void onResponse(Response response) {
				try {
					String htmlStr=response.body().string();
					Log.d("payfor3", ""+htmlStr);
					JSONObject json=new JSONObject(htmlStr);
					if(json.optString("status").equals("n")){
						
					}else{
						// Message 10 closes the WeChat dialog before message 17 leaves checkout.
						handler.sendEmptyMessage(10);
						handler.sendEmptyMessage(17);	
					}
				} catch (Exception e) {
					
				}
			}
	     });

   } 
	//会员卡余额向服务器请求的参数
	private void doBanlanceRequest(String member_password,String pay_money){
		// Pays pay_money from the member card; member_password is empty when the order reply's
		// password flag is "false".
		Log.d("cashier", "会员卡余额接口（第三步）.....................");
		String sign = Sign.sign(SignPut.put("appid", "android")+SignPut.put("member_id", member_id)+
				SignPut.put("member_password", member_password)+SignPut.put("pay_id", pay_id)+SignPut.put("pay_money", pay_money)
				+SignPut.put("shop_id", shop_id)+SignPut.put("trader_id", trader_id)+
				SignPut.put("user_id", user_id));
	    FormEncodingBuilder builder=new FormEncodingBuilder();
	    builder.add("appid", "android");
	    builder.add("user_id", user_id); 
	    builder.add("sign", sign);
	    builder.add("shop_id", shop_id);
	    builder.add("trader_id", trader_id);
	    builder.add("pay_id", pay_id);
	    builder.add("member_id", member_id);
	    builder.add("member_password", member_password);
	    builder.add("pay_money", pay_money);
	    Request request=new Request.Builder()
	    	.url("https://shop.example/app_interface/member_card_pay?language="+PreferencesUtils.getString(Payfor.this, "language"))
	    	.post(builder.build())
	    	.build();
	    mOkHttpClient.newCall(request).enqueue(new com.squareup.okhttp.Callback() {

			@Override
			public void onFailure(Request request, IOException e) {
				
			}

			@Override
			public void onResponse(Response response) {
				try {
					String htmlStr=response.body().string();
					Log.d("payfor3", ""+htmlStr);
					JSONObject json=new JSONObject(htmlStr);
					if(json.optString("status").equals("n")){
						Message msg=new Message();
						msg.what = 99;
						Bundle b=new Bundle();
						b.putString("info", json.optString("info"));
						msg.setData(b);
						hand.sendMessage(msg);
					}else{
						handler.sendEmptyMessage(17);	
					}
				} catch (Exception e) {
					
				}
			}
	     });
   }
	//积分请求接口
	private void doIntegralRequest(String pay_money,String member_password,final String points_num){
		// Pays with points: pay_money is the money value shown in the dialog and points_num the
		// points typed; callers pass them in the order (pay_money, member_password, points_num).
		Log.d("cashier", "doIntegralRequest.....................");
		String sign = Sign.sign(SignPut.put("appid", "android")+SignPut.put("member_id", member_id)+
				SignPut.put("member_password", member_password)+SignPut.put("pay_id", pay_id)+SignPut.put("pay_money", pay_money)+SignPut.put("points_num", points_num)
				+SignPut.put("shop_id", shop_id)+SignPut.put("trader_id", trader_id)+
				SignPut.put("user_id", user_id));
		Log.d("sign", sign+"");
	    FormEncodingBuilder builder=new FormEncodingBuilder();
	    builder.add("appid", "android");
	    builder.add("user_id", user_id); 
	    builder.add("sign", sign);
	    builder.add("shop_id", shop_id);
	    builder.add("trader_id", trader_id);
	    builder.add("pay_id", pay_id);
	    builder.add("member_id", member_id);
	    
	    builder.add("member_password", member_password);
	    builder.add("points_num", points_num);
	    builder.add("pay_money", pay_money);
	    Request request=new Request.Builder()
	    	.url("https://shop.example/app_interface/member_points_pay?language="+PreferencesUtils.getString(Payfor.this, "language"))
	    	.post(builder.build())
	    	.build();
	    mOkHttpClient.newCall(request).enqueue(new com.squareup.okhttp.Callback() {

			@Override
			public void onFailure(Request request, IOException e) {
				
			}

			@Override
			public void onResponse(Response response) {
				try {
					String htmlStr=response.body().string();
					Log.d("payfor3", ""+htmlStr);
					JSONObject json=new JSONObject(htmlStr);
					if(json.optString("status").equals("n")){
						Message msg=new Message();
						msg.what = 99;
						Bundle b=new Bundle();
						b.putString("info", json.optString("info"));
						msg.setData(b);
						hand.sendMessage(msg);
					}else{
						handler.sendEmptyMessage(17);	
					}
				} catch (Exception e) {
					
				}
			}
	     });
}
	//显示会员卡余额Dialog
	private void showBanlanceDialog(){
		// Clearing the field forces a fresh dialog, so it shows the amounts of the latest order
		// instead of an earlier one.
		banlanceDialog=null; buildBanlanceDialog ().show();
	  }
	  //构建会员卡Dialog
	  private  CustomDialog_PayFor_Banlance  buildBanlanceDialog(){ 
	       if(banlanceDialog==null){
			  View layoutView=LayoutInflater.from(Payfor.this).inflate(R.layout.dialog_payfor_banlance, null);
			  banlanceDialog=new CustomDialog_PayFor_Banlance(Payfor.this, layoutView);
			  RelativeLayout layout=(RelativeLayout)layoutView.findViewById(R.id.dialog_payfor_banlance_layout);
			  final TextView tv3=(TextView)layoutView.findViewById(R.id.dialog_payfor_banlance_banlance);
			  final TextView tv2=(TextView)layoutView.findViewById(R.id.dialog_payfor_banlance_tv2);
			  final TextView tv=(TextView)layoutView.findViewById(R.id.dialog_payfor_banlance_tv1);
			  final EditText et1=(EditText)layoutView.findViewById(R.id.dialog_payfor_banlance_et1);
			  final EditText et2=(EditText)layoutView.findViewById(R.id.dialog_payfor_banlance_et2);
			  Button mBtnCancel=(Button)layoutView.findViewById(R.id.dialog_payfor_banlance_btnCancel);
			  Button mBtnConfirm=(Button)layoutView.findViewById(R.id.dialog_payfor_banlance_btnConfirm);
			  Button mBtnSms=(Button)layoutView.findViewById(R.id.dialog_payfor_banlance_sms);
			  // Original price, amount due after discount and card balance, each prefixed with the
			  // yuan sign.
			  tv.setText("¥"+original_money);
			  //折扣后的
			  tv2.setText("¥"+dief_money);
			  tv3.setText("¥"+member_card_money);
			  // With no password required, the password row is hidden and confirm sends an empty
			  // password.
			  if(password.equals("false")){
				  layout.setVisibility(View.GONE);
			  }
			  //发送验证码
			  mBtnSms.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Asks the server to send a payment code to the member.
					doSend();	
				}
			});
			  mBtnCancel.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						tv2.setText("¥"+""+dief_money);
						et1.setText("");
						banlanceDialog.dismiss();
					}
				});
	          mBtnConfirm.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// The progress dialog is shown here and closed by message 18 one second
						// later, whether or not the reply has arrived.
						pd.show();
			        	 tv2.setText("¥"+""+dief_money);
			        	 //判断用户是否输入密码
			        	 //没有密码
			        	 if(password.equals("false")){
			        		 // The amount paid is what the user typed in et1, not dief_money.
			        		 doBanlanceRequest("", et1.getText().toString());
			        	 }else{
			        		 //有密码请求
			        		 doBanlanceRequest(et2.getText().toString(), et1.getText().toString());
			        	 }
			        	 banlanceDialog.dismiss();
			        	 handler.sendEmptyMessageDelayed(18, 1000);
					}
				});
		        }
		        return banlanceDialog; 
	          }
	//显示微信Dialog
    private void showWechatDialog(){
	// Rebuilt on every show so the QR code and amounts match the current order.
	wechatDialog=null; buildWechatDialog ().show();
    }
    //微信dialog
    private  CustomDialog_PayFor_Wechat  buildWechatDialog(){ 
       if(wechatDialog==null){
		  View layoutView=LayoutInflater.from(Payfor.this).inflate(R.layout.dialog_payfor_wechat, null);
		  wechatDialog=new CustomDialog_PayFor_Wechat(Payfor.this, layoutView);
		  ImageView img=(ImageView)layoutView.findViewById(R.id.dialog_pafor_wechat_img);
		  final TextView tv2=(TextView)layoutView.findViewById(R.id.dialog_pafor_wechat_tv2);
		  final TextView tv=(TextView)layoutView.findViewById(R.id.dialog_pafor_wechat_tv1);
		  Button mBtnCancel=(Button)layoutView.findViewById(R.id.dialog_pafor_wechat_btnCancel);
		  tv.setText("¥"+original_money);
		  tv2.setText("¥"+dief_money);
		  // code_url is a server path; the image loaded from it is the QR code the customer scans.
		  ImageUtil.displayImageUseDefOptions("https://shop.example"+code_url, img);
		  mBtnCancel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					tv2.setText("¥"+""+dief_money);
					wechatDialog.dismiss();
					// Cancelling stops the 2000 ms polling started by poll(11).
					timer.cancel();
				}
			});
			
        }
        return wechatDialog; 
    }
    //支付宝
    private void showAilpayDialog(){
    	// Rebuilt on every show, as with WeChat.
    	ailpayDialog=null; buildAilpayDialog ().show();
    }
    //支付宝dialog
    private  CustomDialog_PayFor_Ailpay  buildAilpayDialog(){ 
       if(ailpayDialog==null){
		  View layoutView=LayoutInflater.from(Payfor.this).inflate(R.layout.dialog_payfor_ailpay, null);
		  ailpayDialog=new CustomDialog_PayFor_Ailpay(Payfor.this, layoutView);
		  ImageView img=(ImageView)layoutView.findViewById(R.id.dialog_pafor_ailpay_img);
		  final TextView tv2=(TextView)layoutView.findViewById(R.id.dialog_pafor_ailpay_tv2);
		  final TextView tv=(TextView)layoutView.findViewById(R.id.dialog_pafor_ailpay_tv1);
		  Button mBtnCancel=(Button)layoutView.findViewById(R.id.dialog_pafor_ailpay_btnCancel);
		  tv.setText("¥"+original_money);
		  tv2.setText("¥"+dief_money);
		  ImageUtil.displayImageUseDefOptions("https://shop.example"+code_url, img);
		  mBtnCancel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					tv2.setText("¥"+""+dief_money);
					ailpayDialog.dismiss();
					// Stops the Alipay poll started by poll(12).
					timer.cancel();
				}
			});
			
        }
        return ailpayDialog; 
    }
    //显示积分Dialog
    private void showIntegralDialog(){
    	// Rebuilt on every show so amounts and the password flag match the current order.
    	integralDialog=null; buildIntegralDialog().show();
    }
    //构建积分Dialog
    private  CustomDialog_PayFor_Integral  buildIntegralDialog(){ 
       if(integralDialog==null){
		  View layoutView=LayoutInflater.from(Payfor.this).inflate(R.layout.dialog_payfor_integral, null);
		  integralDialog=new CustomDialog_PayFor_Integral(Payfor.this, layoutView);
		  RelativeLayout layout=(RelativeLayout)layoutView.findViewById(R.id.dialog_payfor_integral_layout);
		  final EditText et2=(EditText)layoutView.findViewById(R.id.dialog_payfor_integral_et2);
		  final EditText et1=(EditText)layoutView.findViewById(R.id.dialog_payfor_integral_et1);
		  final TextView tv2=(TextView)layoutView.findViewById(R.id.dialog_payfor_integral_tv2);
		  final TextView tv=(TextView)layoutView.findViewById(R.id.dialog_payfor_integral_tv1);
		  final TextView  tv3=(TextView)layoutView.findViewById(R.id.dialog_payfor_integral_tv3);
		  Button mBtnCancel=(Button)layoutView.findViewById(R.id.dialog_payfor_integral_btnCancel);
		  Button mBtnConfirm=(Button)layoutView.findViewById(R.id.dialog_payfor_integral_btnConfirm);
		  Button mBtnSms=(Button)layoutView.findViewById(R.id.dialog_payfor_integral_sms);
		  tv.setText("¥"+original_money);
		  tv2.setText("¥"+dief_money);
		  // Keeps tv3 equal to the typed points converted to money; confirm sends tv3's text as
		  // pay_money.
		  et1.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				 try {
					String str = s.toString().trim();
					// An empty field puts the hint text of et1 into tv3 instead of a computed
					// value.
					if (str.equals("") || str == null) {
						str = et1.getHint().toString();
						tv3.setText(str);
					} else {
						// Divides points by points_to_money, e.g. 500 points with points_to_money
						// "100" gives 5.0, shown as "5.00"; text that is not a number throws
						// NumberFormatException, which is caught and leaves tv3 as it was.
						double d = Double.valueOf(et1.getText().toString())/Double.valueOf(points_to_money);
						String result = String.format("%.2f", d);
						tv3.setText(result);
				 }
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
			}
		});
		  if(password.equals("false")){
			  layout.setVisibility(View.GONE);
		  }
		  
		  mBtnSms.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				doSend();	
			}
		});
		  mBtnCancel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					integralDialog.dismiss();
					handler.sendEmptyMessage(2);
					tv2.setText("¥"+""+dief_money);
					et1.setText("");
				}
			});
		  mBtnConfirm.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					pd.show();
		        	//判断用户是否输入密码
		        	//没有密码
		        	if(password.equals("false")){
		        		// Arguments are money from tv3, password (empty here), then the typed
		        		// points.
		        		doIntegralRequest(tv3.getText().toString(), "",et1.getText().toString());
		        	}else{
		        		doIntegralRequest(tv3.getText().toString(), et2.getText().toString(),et1.getText().toString());
		        	}
			        integralDialog.dismiss();
			        // Message 2 hides the keyboard; message 18 closes the progress dialog one
			        // second later, as in the member-card dialog.
			        handler.sendEmptyMessage(2);
			        handler.sendEmptyMessageDelayed(18, 1000);
					tv2.setText("¥"+""+dief_money);
					et1.setText("");

				}
			});
		}
		return integralDialog; 
	  }
    /**
     * Created on the main thread, so every case below runs on the main thread and may touch views;
     * background callbacks post to it by message number.
     */
    Handler handler=new Handler(){
    	@Override
    	public void handleMessage(Message msg) {
    		super.handleMessage(msg);
    		switch (msg.what) {
			case 1:
				//折扣
				Bundle bundle = msg.getData();
				discount_num = bundle.getString("discount");
				discount_double = Double.valueOf(discount_num)/10;
				totalPrice = df.format(Double.valueOf(totalPrice) * discount_double);
				price2.setText(totalPrice);
				discount.setText(discount_num);
				break;
			// Hides the soft keyboard only when a view has focus, since getCurrentFocus can be
			// null.
			case 2:
				if(getCurrentFocus()!=null){
					InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);  
		            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),InputMethodManager.HIDE_NOT_ALWAYS);
				}
				break;
			// Applies a price cut: e.g. price1 "100.00" and change_money "10" give price2 90
			// formatted by df; with cfg_points_xf "10" and level_points "1", points are 90 / 10 *
			// 1 = 9.0, truncated to 9.
			case 3:
				//让利
				Bundle b=msg.getData();
				change_money=b.getString("change_money");
				discount.setText(change_money);
				price2.setText(df.format(Double.valueOf(price1.getText().toString())-Double.valueOf(change_money)));
				double jifen=Double.valueOf(price2.getText().toString())/Double.valueOf(cfg_points_xf)*Double.valueOf(level_points);
				int jifen_int = (int)jifen;
				count.setText(""+jifen_int);
				break;
			// Adds the rows built on the network thread here, so list is only changed on the main
			// thread.
			case 4:
				list.addAll((List<Model>) msg.obj);
				adapter.notifyDataSetChanged();
				break;
			// Shows the first reply's original price, amount due, discount and awarded points.
			case 5:
				//最初的原价，折扣，折扣之后
				price1.setText(original_money);
				price2.setText(pay_price);
				discount.setText(discount_money);
				count.setText(points);
				break;
			// Shows the awarded points typed in the points dialog as they were entered.
			case 6:
				//赠送积分
				Bundle c=msg.getData();
				change_point=c.getString("change_point");
				count.setText(change_point);
				break;
			// Messages 7 to 16 open, close or poll the dialog of the chosen method; the order
			// callback and the Timer post them so this happens on the main thread.
			case 7:
				showXianjinDialog();   
				break;
			case 8:
				showBankDialog();
				break;
			case 9:
				showWechatDialog();
				break;
			case 10:
				wechatDialog.dismiss();
				break;
			case 11:
				doWechatRequest();
				break;
				//支付宝
			case 12:
				doAilpayRequest();
				break;
			case 13:
				ailpayDialog.dismiss();
				break;
			case 14:
				showAilpayDialog();
				break;
			case 15:
				showIntegralDialog();
				break;
			case 16:
				//会员卡
				showBanlanceDialog();
				break;
			// Finishes the earlier checkout screens that are still open, starts a fresh home page,
			// closes this activity and shows the success toast.
			case 17:
				//判断首页和选择商品和商家搜索是否存在，存在则销毁
				if(HomePager.instance!=null){
					HomePager.instance.finish();
				}
				Intent intent=new Intent(getApplicationContext(),HomePager.class);
				startActivity(intent);
				if(SelectGoods.instance!=null){
					SelectGoods.instance.finish();
				}
				if(SearchGoods.instance!=null){
					SearchGoods.instance.finish();
				}
				//收银，流水
				if(CollectMoney.instance!=null) CollectMoney.instance.finish();
				AccountsDetails.instance.finish();
				Payfor.this.finish();
				ToastUtils.show(getApplicationContext(), getResources().getString(R.string.zhifcg));
				//重新开始消费收银
				DataSupport.deleteAll(GoodsModel.class);
				break;
			// Closes the progress dialog shown by the points and member-card confirm buttons.
			case 18:
				pd.cancel();
				break;
			}
    	}
    };
    //微信
	Timer timer=new Timer();
	/**
	 * Stops any poll and starts a new Timer whose task, on the Timer's own thread, only posts
	 * message what (11 WeChat, 12 Alipay), so the network call is started from the main thread.
	 */
	private void poll(final int what){
		// A cancelled Timer accepts no new tasks, so a fresh one replaces it; cancelling first
		// ends any poll still running from an earlier method.
		timer.cancel();
		timer=new Timer();
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				handler.sendEmptyMessage(what);
			}
		}, 1000, 2000);
	}
	  //发送验证码
	  private void doSend(){
			// Signs only the ids and the member; a status of "n" is shown through message 99, and
			// success needs no UI change.
			String sign = Sign.sign(SignPut.put("appid", "android")+SignPut.put("member_id", member_id)+
					SignPut.put("shop_id", shop_id)+SignPut.put("trader_id", trader_id)+
					SignPut.put("user_id", user_id));
		    FormEncodingBuilder builder=new FormEncodingBuilder();
		    builder.add("appid", "android");
		    builder.add("user_id", user_id);
		    builder.add("sign", sign);
		    builder.add("shop_id", shop_id);
		    builder.add("trader_id", trader_id);
		    builder.add("member_id", member_id);
		    Request request=new Request.Builder()
		    	.url("https://shop.example/app_interface/send_pay_captcha?language="+PreferencesUtils.getString(Payfor.this, "language"))
		    	.post(builder.build())
		    	.build();
		    mOkHttpClient.newCall(request).enqueue(new com.squareup.okhttp.Callback() {

				@Override
				public void onFailure(Request request, IOException e) {
					
				}

				@Override
				public void onResponse(Response response) {
					try {
						String htmlStr=response.body().string();
						Log.d("sms", ""+htmlStr);
						JSONObject json=new JSONObject(htmlStr);
						if(json.optString("status").equals("n")){
							Message msg=new Message();
							msg.what = 99;
							Bundle b=new Bundle();
							b.putString("info", json.optString("info"));
							msg.setData(b);
							hand.sendMessage(msg);
						}
					} catch (Exception e) {
						
					}
				}
		     });

	   }
	  //银联卡Dialog 
	  private void showBankDialog(){
	    	// Rebuilt on every show so the amounts match the current order.
	    	yinlianDialog=null; buildBankDialog().show();
	  }
	  //构建银联卡对话框
	  private  CustomDialog_PayFor_Bank  buildBankDialog(){ 
	       if(yinlianDialog==null){
			  View layoutView=LayoutInflater.from(Payfor.this).inflate(R.layout.dialog_payfor_bank, null);
			  yinlianDialog=new CustomDialog_PayFor_Bank(Payfor.this, layoutView);
			  final TextView tv2=(TextView)layoutView.findViewById(R.id.dialog_payfor_bank_tv2);
			  final TextView tv=(TextView)layoutView.findViewById(R.id.dialog_payfor_bank_tv1);
			  Button mBtnCancel=(Button)layoutView.findViewById(R.id.payfor_bank_btnCancel);
			  Button mBtnConfirm=(Button)layoutView.findViewById(R.id.payfor_bank_btnConfirm);
			  tv.setText("¥"+original_money);
			  tv2.setText("¥"+dief_money);
			  mBtnCancel.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						tv2.setText("¥"+""+dief_money);
						yinlianDialog.dismiss();
					}
				});
		          mBtnConfirm.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							// Pays through pay_url_two; success leaves checkout through message
							// 17.
							doCashOrBankPayRequest(pay_url_two);
				        	yinlianDialog.dismiss();
							tv2.setText("¥"+""+dief_money);

						}
					});
		        }
		        return yinlianDialog; 
	          }
	//现金Dialog
    private void showXianjinDialog(){
    	// Rebuilt on every show so the amounts match the current order.
    	xianjinDialog=null; buildXianjinDialog().show();
    }
    //构建现金Dialog
    private  CustomDialog_PayFor_Xianjin  buildXianjinDialog(){ 
       if(xianjinDialog==null){
		  View layoutView=LayoutInflater.from(Payfor.this).inflate(R.layout.dialog_payfor_xianjin, null);
		  xianjinDialog=new CustomDialog_PayFor_Xianjin(Payfor.this, layoutView);
		  final TextView tv2=(TextView)layoutView.findViewById(R.id.dialog_payfor_xianjin_tv2);
		  final TextView tv=(TextView)layoutView.findViewById(R.id.dialog_payfor_xianjin_tv1);
		  Button mBtnCancel=(Button)layoutView.findViewById(R.id.payfor_xianjin_btnCancel);
		  Button mBtnConfirm=(Button)layoutView.findViewById(R.id.payfor_xianjin_btnConfirm);
		  tv.setText("¥"+original_money);
		  tv2.setText("¥"+dief_money);
		  mBtnCancel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					tv2.setText("¥"+""+dief_money);
					xianjinDialog.dismiss();
				}
			});
	          mBtnConfirm.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// Same payment call as the bank dialog, using this order's pay_url_two.
						doCashOrBankPayRequest(pay_url_two);
			        	xianjinDialog.dismiss();
						tv2.setText("¥"+""+dief_money);

					}
				});
		        }
		        return xianjinDialog; 
	          }
    //赠送积分
    private void showPointDialog(){
    	// Unlike the payment dialogs, this one is built once and reused, so it keeps its views
    	// between shows.
    	buildPointDialog().show();
    }
    
    //构建赠送积分对话框
    private  CustomDialog_PayFor_Point  buildPointDialog(){ 
       if(pointDialog==null){
		  View layoutView=LayoutInflater.from(Payfor.this).inflate(R.layout.dialog_payfor_point, null);
		  pointDialog=new CustomDialog_PayFor_Point(Payfor.this, layoutView);
		  Button mBtnCancel=(Button)layoutView.findViewById(R.id.payfor_point_btnCancel);
		  Button mBtnConfirm=(Button)layoutView.findViewById(R.id.payfor_point_btnConfirm);
		  final EditText dialogEt=(EditText)layoutView.findViewById(R.id.payfor_point_dialog_discount);
		  mBtnCancel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					pointDialog.dismiss();
					handler.sendEmptyMessage(2);
				}
			});
	          mBtnConfirm.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
				        	change_point=dialogEt.getText().toString();
				        	// Only empty input is rejected; any other text is shown through
				        	// message 6 without checking that it is a number.
				        	if(change_point.equals("")){
				        		ToastUtils.show(Payfor.this, getResources().getString(R.string.qingsrjfsl));
				        		return;
				        	}else{
					        	Message msg=handler.obtainMessage();
					        	Bundle b=new Bundle();
					        	b.putString("change_point", change_point);
					        	msg.setData(b);
					        	msg.what=6;
					        	msg.sendToTarget();
					        	dialogEt.setText("");
					        	pointDialog.dismiss();
					        	handler.sendEmptyMessage(2);
				        	}
					}
				});
		        }
		        return pointDialog; 
	          }
    /**
     * Built once and reused, like the points dialog.
     */
    private void showConfirmDialog(){
    	buildConfirmDialog().show();
    }
    //构建让利对话对话框
    private  CustomDialog  buildConfirmDialog(){ 
       if(mDialog==null){
		  View layoutView=LayoutInflater.from(Payfor.this).inflate(R.layout.dialog_payfor_discount, null);
		  mDialog=new CustomDialog(Payfor.this, layoutView);
		  Button mBtnCancel=(Button)layoutView.findViewById(R.id.payfor_btnCancel);
		  Button mBtnConfirm=(Button)layoutView.findViewById(R.id.payfor_btnConfirm);
		  final EditText dialogEt=(EditText)layoutView.findViewById(R.id.payfor_dialog_discount);
		  mBtnCancel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mDialog.dismiss();
					handler.sendEmptyMessage(2);
				}
			});
	          mBtnConfirm.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						change_money=dialogEt.getText().toString();
						// Empty input and a lone "." are rejected with a toast because
						// Double.valueOf would fail on them.
						if(change_money.equals("")||change_money.equals(".")){
			        		ToastUtils.show(Payfor.this, getResources().getString(R.string.qingsrje));
			        		return;
			        	}else if(Double.valueOf(change_money)>=Double.valueOf(price2.getText().toString())){
			        		return;
			        	}else{
					        Message msg=handler.obtainMessage();
					        Bundle b=new Bundle();
					        b.putString("change_money", change_money);
					        msg.setData(b);
					        msg.what=3;
					        msg.sendToTarget();
					        dialogEt.setText("");
					        mDialog.dismiss();
					        handler.sendEmptyMessage(2);
			        	}
					}
				});
		        }
		        return mDialog; 
	          }
	/**
	 * Lists the payment method names; it holds the activity's list, so rows added by message 4
	 * appear after notifyDataSetChanged.
	 */
	public class PayAdapter extends BaseAdapter{
		Model model;
	    Context context;
	    private List<Model> list;
	    private LayoutInflater inflater;
	 	//带参数的构造方法
	    public PayAdapter(Context context,List<Model> list) {
	 		this.list = list;
	 	    this.context=context;
	 	    inflater=LayoutInflater.from(context);
		}
		@Override
		public int getCount() {
			// A null list counts as no rows.
			return list==null?0:list.size();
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
			final ViewHolder holder;
	   		 // Reuses a recycled row only if it carries a ViewHolder tag; otherwise a new row is
	   		 // inflated and tagged.
	   		 if (convertView == null || convertView.getTag() == null) {
				convertView = inflater.inflate(R.layout.item_payfor, null);
				holder = new ViewHolder();
				holder.name = (TextView) convertView.findViewById(R.id.item_payfor_name);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}	
				// The adapter's model field is overwritten on each call and only used to read the
				// name.
				model = list.get(position);
				holder.name.setText(model.getName());
			return convertView;
		}

	    class ViewHolder {
			TextView name;
	    }
	}
}
