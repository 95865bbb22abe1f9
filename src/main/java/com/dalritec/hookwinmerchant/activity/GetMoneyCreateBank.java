/*
 * Collects a new withdrawal account and posts it to the server: the bank type is picked from a
 * server-supplied list, while holder name, card number and branch are typed in. Tapping the bank
 * layout clears bankTypeList, which the adapter also reads, and fetches the types. Handler case 4
 * then fills the list and opens the picker, and case 3 writes the chosen name into bankName. The
 * header button checks the inputs and sends the signed add request. On success it finishes
 * GetMoney.instance and starts a new GetMoney, so the balances and account list load again there.
 */
package com.dalritec.hookwinmerchant.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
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

public class GetMoneyCreateBank extends BaseActivity {
        private RelativeLayout layout;
        private EditText branch,holderName,account;
        private TextView extra,title,bankName;
        /**
         * Set to the bank type name when a picker item is clicked.
         */
        private String bank_name;
        /**
         * Bank types for the picker, shared by reference with adapter, so they must be changed in
         * place.
         */
        List<Model> bankTypeList;
	GetMoneyAdapter adapter;
	Model type;
	private CustomDialog_GetMoney mDialog;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_get_money_create_bank);
		initView();
	}
	  private void initView() {
                // The list and adapter are created before any click listener can fire. The ids
                // read next are sent by both requests.
                bankTypeList = new ArrayList<Model>();
		adapter = new GetMoneyAdapter(GetMoneyCreateBank.this, bankTypeList);
                shop_id = PreferencesUtils.getString(GetMoneyCreateBank.this,
				"user_shop_ids");
                trader_id = PreferencesUtils.getString(GetMoneyCreateBank.this,
				"trader_id");
                user_id = PreferencesUtils.getString(GetMoneyCreateBank.this,
				"user_id");
	    	title=(TextView) findViewById(R.id.top_title);
	    	title.setText(getResources().getString(R.string.tianjtxzh));
	    	extra=(TextView) findViewById(R.id.top_extra);
	    	extra.setVisibility(View.VISIBLE);
	    	extra.setText(getResources().getString(R.string.quer));
	    	layout=(RelativeLayout) findViewById(R.id.getmoney_createbank_layout1);
	    	bankName=(TextView) findViewById(R.id.getmoney_createbank_bankname);
	    	holderName=(EditText) findViewById(R.id.getmoney_createbank_name);
	    	account=(EditText) findViewById(R.id.getmoney_createbank_account);
	    	branch=(EditText) findViewById(R.id.getmoney_createbank_bank);
	    	layout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Clearing before each fetch means every tap shows a freshly loaded list.
                        // Without it, the rows from the last response would be added a second
                        // time.
                        bankTypeList.clear();
                        doBankTypeRequest();
                    }
                });
	    	extra.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The checks run in this order: bank type, holder name, then card number.
                        // The branch field is not checked, so an empty branch is sent as "".
                        if(TextUtils.isEmpty(bankName.getText().toString())){
                            ToastUtils.show(GetMoneyCreateBank.this, getResources().getString(R.string.qingxzyh));
                        }else if(TextUtils.isEmpty(holderName.getText().toString())){
                            ToastUtils.show(GetMoneyCreateBank.this, getResources().getString(R.string.xingmbnwk));
                        }else if(TextUtils.isEmpty(account.getText().toString())){
                            ToastUtils.show(GetMoneyCreateBank.this, getResources().getString(R.string.qingsrzhao));
                        }else{
                            doAddBankRequest();
                        }
                    }
                });
		
	  }
	  private void showGetmoneyDialog() {
			buildGetmoneyDialog().show();
		}
	    /**
	     * The dialog and its item listener are created once on first use, then reused.
	     */
	    private CustomDialog_GetMoney buildGetmoneyDialog(){
			if (mDialog == null) {
				View layoutView = LayoutInflater.from(GetMoneyCreateBank.this).inflate(
						R.layout.dialog_getmoney, null);
				mDialog = new CustomDialog_GetMoney(GetMoneyCreateBank.this, layoutView);
				ListView listView = (ListView) layoutView
						.findViewById(R.id.dialog_getmoney_listview);
				listView.setAdapter(adapter);
				listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						bank_name=bankTypeList.get(position).getName();
						Message msg = handler.obtainMessage();
						Bundle b = new Bundle();
						b.putString("bank", bankTypeList.get(position).getName());
						msg.setData(b);
						msg.what = 3;
						msg.sendToTarget();
						mDialog.dismiss();
						// The list is emptied after a pick. The next tap clears and fetches it
						// again anyway.
						bankTypeList.clear();
					}
				});
			}
			return mDialog;
		}
	    /**
	     * The form keys map to the fields as follows: bankName text goes as "bank_type",
	     * holderName as "bank_name", account as "bank_card", and branch as "bank_open_name".
	     */
	    private void doAddBankRequest() {
	        // The pairs are signed in alphabetical key order, the same order the other requests
	        // use. Each signed value must equal the value posted in the form.
	        String sign=Sign.sign(SignPut.put("appid", "android")+SignPut.put("bank_card", account.getText().toString())+SignPut.put("bank_name", holderName.getText().toString())+
        			SignPut.put("bank_open_name", branch.getText().toString())+SignPut.put("bank_type", bankName.getText().toString())+SignPut.put("shop_id", shop_id)+SignPut.put("trader_id", trader_id)+SignPut.put("user_id", user_id));
        	FormEncodingBuilder builder = new FormEncodingBuilder();
        	builder.add("appid", "android");
        	builder.add("sign", sign);
        	builder.add("user_id", user_id);
        	builder.add("shop_id", shop_id);
        	builder.add("bank_type", bankName.getText().toString());
        	builder.add("bank_name", holderName.getText().toString());
        	builder.add("bank_card", account.getText().toString());
        	builder.add("bank_open_name", branch.getText().toString());
        	builder.add("trader_id", trader_id);
       
        	Request request = new Request.Builder().url("https://shop.merchantapp.example/app_interface/add_settlement_bank"+"?language="+PreferencesUtils.getString(GetMoneyCreateBank.this, "language")).post(builder.build()).build();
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
		    		// Both outcomes pass the server's info text to hand as message 99. Only
		    		// success moves on.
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
	                    	// The old GetMoney screen is closed and a new one is started, so its
	                    	// onCreate reloads the balances. The null check covers the case where
	                    	// no GetMoney has been created yet.
	                    	if (GetMoney.instance != null) GetMoney.instance.finish();
	    					Intent i=new Intent(GetMoneyCreateBank.this, GetMoney.class);
	    					startActivity(i);
                                            GetMoneyCreateBank.this.finish();
		    		}
		    	 
				} catch (Exception e) {
					networkError();
				}
            }
        });
       
    }
	  private void doBankTypeRequest() {
		  String sign=Sign.sign(SignPut.put("appid", "android")+SignPut.put("shop_id", shop_id)+SignPut.put("trader_id", trader_id)+
	    			SignPut.put("user_id", user_id));
	        FormEncodingBuilder builder = new FormEncodingBuilder();
	        builder.add("appid", "android");
	        builder.add("sign", sign);
	        builder.add("user_id", user_id);
	        builder.add("shop_id", shop_id);
	        builder.add("trader_id", trader_id);
	       
	        Request request = new Request.Builder().url("https://shop.merchantapp.example/app_interface/get_bank_type"+"?language="+PreferencesUtils.getString(GetMoneyCreateBank.this, "language")).post(builder.build()).build();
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
				    	// On status "n" nothing is posted, so the picker simply does not open.
				    	if(json.optString("status").equals("n")){
				    		
				    	}else{
				    		// Each element's "name" becomes the Model name. No id is set, because
				    		// only the name is sent later.
				    		JSONArray rootJson = new JSONArray(json.optString("bank_type"));
				    		List<Model> rows = new ArrayList<Model>();
							for(int i=0;i<rootJson.length();i++){
								type=new Model();
								type.setName(rootJson.optJSONObject(i).optString("name"));
								rows.add(type);
							}
							// The rows go to the main-thread handler as msg.obj. This callback
							// runs off the main thread and must not touch the list or views.
							handler.obtainMessage(4, rows).sendToTarget();
				    	}	    	
					} catch (Exception e) {
						networkError();
					}
	            }
	        });
	       
	    }
	  
	  /**
	   * Created on the main thread during construction, so it runs on the main looper. Only codes
	   * 3 and 4 are handled here.
	   */
	  Handler handler=new Handler(){  
          @Override  
          public void handleMessage(Message msg) {  
        	  super.handleMessage(msg);
              switch (msg.what) {   
              case 3:
          		Bundle b = msg.getData();
        		bankName.setText(b.getString("bank"));
        		break;
              case 4:
          		// Case 4 fills the shared list first, then shows the dialog and notifies the
          		// adapter, so the dialog lists the new types.
          		bankTypeList.addAll((List<Model>) msg.obj);
          		showGetmoneyDialog();
          		adapter.notifyDataSetChanged();
          		break;
              }
          }
	  };
	  
	  /**
	   * Same row adapter as the one in GetMoney: each Model name is rendered into item_getmoney,
	   * and the tag check decides when a row is reused.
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
	 			// A null list counts as empty, so the ListView shows no rows.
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
	 			ViewHolder holder = null;
	 			// A recycled row is reused only if it carries a ViewHolder tag; otherwise a fresh
	 			// row is inflated and tagged.
	 			if (convertView == null || convertView.getTag() == null) {
	 				convertView = inflater.inflate(R.layout.item_getmoney, null);
	 				holder = new ViewHolder();
	 				holder.name = (TextView) convertView
	 						.findViewById(R.id.item_getmoney_name);
	 				convertView.setTag(holder);
	 			} else {
					holder = (ViewHolder) convertView.getTag();
	 			}
	 			model = list.get(position);
	 			holder.name.setText(model.getName());
	 			
	 			return convertView;
	 		}

	 		class ViewHolder {

	 			TextView name;
	 		}
	 	}

}
