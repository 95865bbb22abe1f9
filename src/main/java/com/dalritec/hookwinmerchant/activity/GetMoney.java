/*
 * Shows the merchant's withdrawable, unsettled and frozen balances, lets the user pick a bank
 * account, and submits a withdrawal amount. onCreate reads the ids from preferences, wires the
 * views and starts the balance request. Each OkHttp call is enqueued, so its callback runs off the
 * main thread. The callback hands its results to the main-thread handler by message code (3 picked
 * bank, 4 bank list, 5 balances, 6 no account), or posts code 99 with the server's info to hand.
 * bankList is the same object the adapter reads, so filling it and calling notifyDataSetChanged
 * refreshes the picker dialog.
 */
package com.dalritec.hookwinmerchant.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalritec.hookwinmerchant.BaseActivity;
import com.dalritec.hookwinmerchant.R;
import com.dalritec.hookwinmerchant.model.Model;
import com.dalritec.hookwinmerchant.util.PreferencesUtils;
import com.dalritec.hookwinmerchant.util.Sign;
import com.dalritec.hookwinmerchant.util.SignPut;
import com.dalritec.hookwinmerchant.util.ToastUtils;
import com.dalritec.hookwinmerchant.view.CustomDialog_GetMoney;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 提现
 */
public class GetMoney extends BaseActivity {
	/**
	 * Bank accounts for the picker, shared by reference with adapter. It must be changed in place
	 * and never reassigned, or the dialog keeps showing the old list.
	 */
	List<Model> bankList;
	private EditText moneyEdit;
	private TextView withdrawableMoney,unsettledMoney,frozenMoney,bank,title,extra;
	private Button withdrawButton;
	private RelativeLayout layout;
	private CustomDialog_GetMoney mDialog;
	GetMoneyAdapter adapter;
	Model account;
	/**
	 * Id of the account picked in the dialog, sent with the withdrawal. It stays null until an
	 * item is clicked.
	 */
	private String bank_id;
    /**
     * Holds the most recently created screen (set in onCreate), so GetMoneyCreateBank can finish
     * it after an account is added.
     */
    static GetMoney instance = null;
    /**
     * Balance strings exactly as the server returned them, stored by the doRequest callback.
     */
    private String withdraw_money,all_frozen,all_not_settled;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// initData must run before initLoad because doRequest sends the ids it reads. The adapter
		// it creates must exist before the dialog can be built.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_get_money);
		instance = this;
		initData();
		initView();
		initLoad();		
	}

	private void initData() {
		// shop_id is read from the "user_shop_ids" key, not a "shop_id" key.
		trader_id=PreferencesUtils.getString(GetMoney.this, "trader_id");
		user_id=PreferencesUtils.getString(GetMoney.this, "user_id");
		shop_id=PreferencesUtils.getString(GetMoney.this, "user_shop_ids");
		bankList = new ArrayList<Model>();
		adapter = new GetMoneyAdapter(GetMoney.this, bankList);
	}
	private void initLoad(){
		doRequest();
	}
	private void initView() {
            // The progress dialog is shown before the balance request is started, while the screen
            // waits for data.
            pd = new ProgressDialog(this);
            pd.setMessage(getResources().getString(R.string.zhengzjz));
            pd.show();
	    	title=(TextView) findViewById(R.id.top_title);
	    	title.setText(getResources().getString(R.string.tix));
	    	extra=(TextView) findViewById(R.id.top_extra);
	    	extra.setVisibility(View.VISIBLE);
	    	extra.setText(getResources().getString(R.string.tixmx));
		withdrawButton=(Button) findViewById(R.id.getmoney_bn);
		moneyEdit=(EditText) findViewById(R.id.getmoney_et);
		withdrawableMoney=(TextView) findViewById(R.id.getmoney_totalMoney);
		unsettledMoney=(TextView) findViewById(R.id.getmoney_unbalanced);
		frozenMoney=(TextView) findViewById(R.id.getmoney_deadmoney);
		bank=(TextView) findViewById(R.id.getmoney_bank);
		layout=(RelativeLayout) findViewById(R.id.getmoney_layout);
		// The activity itself is the listener for all three views; onClick tells them apart by
		// view id.
		extra.setOnClickListener(this);
		withdrawButton.setOnClickListener(this);
		layout.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.getmoney_layout:
			// An empty list means nothing has been loaded, or the list was cleared after a pick,
			// so it is fetched and case 4 opens the dialog. Otherwise the cached list is shown at
			// once.
			if(bankList.size()==0){
				doBankListRequest();
			}else{
				showGetmoneyDialog();
			}				
			break;
		case R.id.getmoney_bn:
			// Dots are stripped before the empty check, so input such as "" or "." counts as no
			// amount and shows the enter-amount prompt.
			if(TextUtils.isEmpty(moneyEdit.getText().toString().replace(".", ""))){
				ToastUtils.show(GetMoney.this, getResources().getString(R.string.qingsrtxje));
			}else if(Double.valueOf(moneyEdit.getText().toString())<5){
				ToastUtils.show(GetMoney.this, getResources().getString(R.string.qingtxjebndy5));
			}else if(TextUtils.isEmpty(bank.getText().toString())){
				ToastUtils.show(GetMoney.this, getResources().getString(R.string.qingxztxfs));
			}else{
				doWithdrawRequest();
			}			
			break;
		case R.id.top_extra:		
		     // The extra header button opens the withdrawal detail list.
		     Intent i=new Intent(GetMoney.this, GetMoney_Details.class);
		     startActivity(i);			
			break;
		default:
			break;
		}
	}

	private void showGetmoneyDialog() {
		buildGetmoneyDialog().show();
	}
	
	/**
	 * The dialog and its item listener are built once on first use, then reused on later taps.
	 */
	private CustomDialog_GetMoney buildGetmoneyDialog(){
		if (mDialog == null) {
			View layoutView = LayoutInflater.from(GetMoney.this).inflate(
					R.layout.dialog_getmoney, null);
			mDialog = new CustomDialog_GetMoney(GetMoney.this, layoutView);
			ListView listView = (ListView) layoutView
					.findViewById(R.id.dialog_getmoney_listview);
			listView.setAdapter(adapter);
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// Records which account the withdrawal will use. The chosen name goes to the
					// label through handler case 3.
					bank_id=bankList.get(position).getId();
					Message msg = handler.obtainMessage();
					Bundle b = new Bundle();
					b.putString("bank", bankList.get(position).getName());
					msg.setData(b);
					msg.what = 3;
					msg.sendToTarget();
					mDialog.dismiss();
					// Clearing after a pick makes the next tap on the layout fetch the list again,
					// because onClick only shows the dialog while bankList is non-empty.
					bankList.clear();
				}
			});
		}
		return mDialog;
	}
	
	  /**
	   * Loads the balances. On success it posts them to handler case 5 and then sends 88 to hand.
	   */
	  private void doRequest() {
	        // The signature is built from key/value pairs concatenated in alphabetical key order,
	        // and the form below posts the same values. Any new field needs to be added to both
	        // places.
	        String sign=Sign.sign(SignPut.put("appid", "android")+SignPut.put("shop_id", shop_id)+SignPut.put("trader_id", trader_id)+
	    			SignPut.put("user_id", user_id));
	        FormEncodingBuilder builder = new FormEncodingBuilder();
	        builder.add("appid", "android");
	        builder.add("sign", sign);
	        builder.add("user_id", user_id);
	        builder.add("shop_id", shop_id);
	        builder.add("trader_id", trader_id);
	        
	        // The endpoint takes the user's language preference as a query parameter. Every
	        // request in this class builds its URL this way.
	        Request request = new Request.Builder().url("https://shop.merchantapp.example/app_interface/get_withdraw_cash_data"+"?language="+PreferencesUtils.getString(GetMoney.this, "language")).post(builder.build()).build();
	        mOkHttpClient.newCall(request).enqueue(new com.squareup.okhttp.Callback() {
	            @Override
	            public void onFailure(Request request, IOException e) {
	            	networkError();
	            }
	            @Override
	            public void onResponse(Response response) {
	            	try {
						String htmlStr = response.body().string();
						JSONObject json = new JSONObject(htmlStr);
				    	// A status of "n" marks a server-side failure. The server's info text goes
				    	// to hand as message 99 instead of updating the balances.
				    	if(json.optString("status").equals("n")){
				    		Message msg = hand.obtainMessage(99);
				    		msg.getData().putString("info", json.optString("info"));
				    		msg.sendToTarget();
				    	}else{
				    		// Reading "data" with optString and parsing it again works whether the
				    		// server sends a nested object, which optString returns as JSON text,
				    		// or a JSON-encoded string.
				    		JSONObject dataJson = new JSONObject(json.optString("data"));
				    		withdraw_money=dataJson.optString("withdraw_money");
				    		all_frozen=dataJson.optString("all_frozen");
				    		all_not_settled=dataJson.optString("all_not_settled");			    		
				    		// The view updates are left to handler case 5 because this callback
				    		// runs off the main thread.
				    		Message msg = handler.obtainMessage();
							Bundle b = new Bundle();
							b.putString("withdraw_money", withdraw_money);
							b.putString("all_frozen", all_frozen);
							b.putString("all_not_settled", all_not_settled);
							msg.setData(b);
							msg.what = 5;
							msg.sendToTarget();
							hand.sendEmptyMessage(88);
				    	}	    	
					} catch (Exception e) {
						networkError();
					}
	            }
	        });
	       
	    }
	  
	  /**
	   * Fetches the user's saved withdrawal accounts, using the same signed body as doRequest.
	   */
	  private void doBankListRequest() {
	        String sign=Sign.sign(SignPut.put("appid", "android")+SignPut.put("shop_id", shop_id)+SignPut.put("trader_id", trader_id)+
	    			SignPut.put("user_id", user_id));
	        FormEncodingBuilder builder = new FormEncodingBuilder();
	        builder.add("appid", "android");
	        builder.add("sign", sign);
	        builder.add("user_id", user_id);
	        builder.add("shop_id", shop_id);
	        builder.add("trader_id", trader_id);
	        
	        Request request = new Request.Builder().url("https://shop.merchantapp.example/app_interface/get_bank_list"+"?language="+PreferencesUtils.getString(GetMoney.this, "language")).post(builder.build()).build();
	        mOkHttpClient.newCall(request).enqueue(new com.squareup.okhttp.Callback() {
	            @Override
	            public void onFailure(Request request, IOException e) {
	            	networkError();
	            }
	            @Override
	            public void onResponse(Response response) {
	            	try {
						String htmlStr = response.body().string();
						JSONObject json = new JSONObject(htmlStr);
				    	if(json.optString("status").equals("n")){
                                                // A status of "n" from this endpoint leads to
                                                // handler case 6, which opens the add-account
                                                // screen.
                                                handler.sendEmptyMessage(6);
				    	}else{
				    		// Each element gives its "brank_id" as the Model id and its
				    		// "bank_type" as the name shown in the picker.
				    		JSONArray rootJson = new JSONArray(json.optString("bank"));
				    		List<Model> rows = new ArrayList<Model>();
							for(int i=0;i<rootJson.length();i++){
								account=new Model();
								account.setId(rootJson.optJSONObject(i).optString("brank_id"));
								account.setName(rootJson.optJSONObject(i).optString("bank_type"));
								rows.add(account);
							}
							// The rows are built in a local list and passed as msg.obj, so
							// bankList is only changed by the handler on the main thread.
							handler.obtainMessage(4, rows).sendToTarget();
				    	}	    	
					} catch (Exception e) {
						networkError();
					}
	            }
	        });
	       
	    }
	  
	  /**
	   * Submits the withdrawal for the amount typed in and the account in bank_id.
	   */
	  private void doWithdrawRequest() {
	        // The signature adds bank_id and the amount in the same alphabetical order. The amount
	        // key must be spelled the same here and in the form field below.
	        String sign=Sign.sign(SignPut.put("appid", "android")+SignPut.put("bank_id", bank_id)+SignPut.put("shop_id", shop_id)+SignPut.put("trader_id", trader_id)+
	    			SignPut.put("user_id", user_id)+SignPut.put("wihdraw_money", moneyEdit.getText().toString()));
	        FormEncodingBuilder builder = new FormEncodingBuilder();
	        builder.add("appid", "android");
	        builder.add("sign", sign);
	        builder.add("user_id", user_id);
	        builder.add("shop_id", shop_id);
	        builder.add("trader_id", trader_id);
	        builder.add("wihdraw_money", moneyEdit.getText().toString());
	        builder.add("bank_id", bank_id);
	        
	        Request request = new Request.Builder().url("https://shop.merchantapp.example/app_interface/withdraw_cash"+"?language="+PreferencesUtils.getString(GetMoney.this, "language")).post(builder.build()).build();
	        mOkHttpClient.newCall(request).enqueue(new com.squareup.okhttp.Callback() {
	            @Override
	            public void onFailure(Request request, IOException e) {
	            	networkError();
	            }
	            @Override
	            public void onResponse(Response response) {
	            	try {
						String htmlStr = response.body().string();
						JSONObject json = new JSONObject(htmlStr);
						Log.d("withdraw", ""+htmlStr);
				    	// Both branches pass the server's info to hand as message 99. Only the
				    	// success branch then closes the screen.
				    	if(json.optString("status").equals("n")){
                                                Message msg = new Message();
                                                msg.what = 99;
                                                Bundle bundle = new Bundle();
                                                bundle.putString("info", json.optString("info"));
                                                msg.setData(bundle);
                                                hand.sendMessage(msg); 
				    	}else{
                                                Message msg = new Message();
                                                msg.what = 99;
                                                Bundle bundle = new Bundle();
                                                bundle.putString("info", json.optString("info"));
                                                msg.setData(bundle);
                                                hand.sendMessage(msg); 
                                                GetMoney.this.finish();
				    	}	    	
					} catch (Exception e) {
						networkError();
					}
	            }
	        });
	       
	    }
	  /**
	   * This handler is created while the activity is constructed on the main thread, so it is
	   * bound to the main looper. Every view change coming from a network callback goes through
	   * it.
	   */
	  Handler handler=new Handler(){  
          @Override  
          public void handleMessage(Message msg) {  
        	  super.handleMessage(msg);
              switch (msg.what) {    
              case 2:
          		// Case 2 hides the soft keyboard, but only when some view has focus, because
          		// getCurrentFocus would otherwise be null.
          		if (getCurrentFocus() != null) {  
                    // 隐藏软键盘
                    InputMethodManager imm = ((InputMethodManager) GetMoney.this  
                            .getSystemService(GetMoney.this.INPUT_METHOD_SERVICE));  
                    imm.hideSoftInputFromWindow(getCurrentFocus()  
                            .getWindowToken(),  
                            InputMethodManager.HIDE_NOT_ALWAYS);  
                }
          		break;
              case 3:
          		// Case 3 puts the picked account name into the bank label, which the withdraw
          		// check requires to be non-empty.
          		Bundle b = msg.getData();
        		bank.setText(b.getString("bank"));
        		break;
              case 4:
          		// Case 4 fills the shared list before the dialog is shown, then notifies the
          		// adapter. For example, a first tap with an empty list leads to a request, then
          		// this case adds the rows and opens the dialog with them.
          		bankList.addAll((List<Model>) msg.obj);
          		showGetmoneyDialog();
          		adapter.notifyDataSetChanged();
          		break;
              case 5:
            	Bundle b5 = msg.getData();
            	// Each balance gets a "¥" prefix, so a withdraw_money of "120.00" shows as
            	// "¥120.00". A missing field comes through optString as "" and shows as just "¥".
            	withdrawableMoney.setText("¥"+b5.getString("withdraw_money"));
            	unsettledMoney.setText("¥"+b5.getString("all_not_settled"));
            	frozenMoney.setText("¥"+b5.getString("all_frozen"));
            	break;
              case 6:
                  // Case 6 is reached when the bank list request reports status "n", and opens the
                  // add-account screen.
                  Intent i=new Intent(GetMoney.this, GetMoneyCreateBank.class);
                  startActivity(i); 
              }
              }
     };
     /**
      * Picker adapter that renders each Model's name in one row of item_getmoney.
      */
     public class GetMoneyAdapter extends BaseAdapter {
 		Context context;
 		private Model model;
 		private LayoutInflater inflater;
 		public List<Model> list;

 		public GetMoneyAdapter(Context context, List<Model> list) {
 			this.list = list;
 			this.context = context;
 			inflater = LayoutInflater.from(context);
 		}

 		@Override
 		public int getCount() {
 			// A null list counts as empty, so the ListView shows no rows instead of failing.
 			return list == null ? 0 : list.size();
 		}

 		@Override
 		public Object getItem(int position) {
 			return list.get(position);
 		}

 		@Override
 		public long getItemId(int position) {
 			// The position doubles as the item id; the Model id is not used here.
 			return position;
 		}

 		@Override
 		public View getView(int position, View convertView, ViewGroup parent) {
 			ViewHolder holder = null;
 			// A recycled row is reused only if it carries a ViewHolder tag; otherwise a new row is
 			// inflated and tagged.
 			if (convertView == null || convertView.getTag() == null) {
 				convertView = inflater.inflate(R.layout.item_getmoney, null);
 				holder = new ViewHolder();
 				holder.name = (TextView) convertView
 						.findViewById(R.id.item_getmoney_name);
 				convertView.setTag(holder);
 			} else {
				holder = (ViewHolder) convertView.getTag();
 			}
 			// model is overwritten on every getView call and only holds the row currently being
 			// bound.
 			model = list.get(position);
 			holder.name.setText(model.getName());
 			
 			return convertView;
 		}

 		class ViewHolder {

 			TextView name;
 		}
 	}

}
