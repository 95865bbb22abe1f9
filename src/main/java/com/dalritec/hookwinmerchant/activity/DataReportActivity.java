/*
 * Shows the data report menu and starts one report screen for each tapped row. initView binds nine
 * LinearLayout rows and gives each a click listener that builds a fresh explicit Intent and calls
 * startActivity with no extras and no result request. initData and initLoad are empty and the
 * Handler's switch has no cases, so nothing is loaded or received here.
 */
package com.dalritec.hookwinmerchant.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalritec.hookwinmerchant.BaseActivity;
import com.dalritec.hookwinmerchant.R;

public class DataReportActivity extends BaseActivity{
    /**
     * Shared by all listeners and replaced on every click, so no extras carry over from one launch
     * to the next.
     */
    Intent intent;
    /**
     * Named after their layout ids ll_dra_0 to ll_dra_5 and ll_dra_10 to ll_dra_12; each row maps
     * to exactly one report activity.
     */
    LinearLayout ll_0,ll_1,ll_2,ll_3,ll_4,ll_5,ll_10,ll_11,ll_12;


        @Override
        protected void onCreate(Bundle savedInstanceState) {
                super.onCreate(savedInstanceState);
                setContentView(R.layout.data_report_activity);


                // Kept in the same initData, initView, initLoad order as
                // DataReportAchievementScreenActivity, though only initView does any work here.
                initData();
                initView();
                initLoad();
        }

        private void initData() {
		}

        private void initView() {
            TextView tv_title=(TextView)findViewById(R.id.top_title);
            tv_title.setText(getResources().getString(R.string.shujbb));

    		ll_0=(LinearLayout)findViewById(R.id.ll_dra_0);
    		ll_1=(LinearLayout)findViewById(R.id.ll_dra_1);
    		ll_2=(LinearLayout)findViewById(R.id.ll_dra_2);
    		ll_3=(LinearLayout)findViewById(R.id.ll_dra_3);
    		ll_4=(LinearLayout)findViewById(R.id.ll_dra_4);
    		ll_5=(LinearLayout)findViewById(R.id.ll_dra_5);
    		ll_10=(LinearLayout)findViewById(R.id.ll_dra_10);
    		ll_11=(LinearLayout)findViewById(R.id.ll_dra_11);
    		ll_12=(LinearLayout)findViewById(R.id.ll_dra_12);

    		// Rows 0 to 5 open the shop, integral, recharge, chargingtime, collectmoney and sale
    		// reports, in that order.
    		ll_0.setOnClickListener(new View.OnClickListener() {

    			@Override
    			public void onClick(View v) {
    				intent=new Intent();
    				intent.setClass(DataReportActivity.this, DataReportShopActivity.class);
    				startActivity(intent);
    			}
    		});
    		ll_1.setOnClickListener(new View.OnClickListener() {

    			@Override
    			public void onClick(View v) {
    				intent=new Intent();
    				intent.setClass(DataReportActivity.this, DataReportIntegralActivity.class);
    				startActivity(intent);
    			}
    		});
    		ll_2.setOnClickListener(new View.OnClickListener() {
    			
    			@Override
    			public void onClick(View v) {
    				intent=new Intent();
    				intent.setClass(DataReportActivity.this, DataReportRechargeActivity.class);
    				startActivity(intent);
    			}
    		});
    		ll_3.setOnClickListener(new View.OnClickListener() {

    			@Override
    			public void onClick(View v) {
    				intent=new Intent();
    				intent.setClass(DataReportActivity.this, DataReportChargingtimeActivity.class);
    				startActivity(intent);
    			}
    		});
    		ll_4.setOnClickListener(new View.OnClickListener() {

    			@Override
    			public void onClick(View v) {
    				intent=new Intent();
    				intent.setClass(DataReportActivity.this, DataReportCollectmoneyActivity.class);
    				startActivity(intent);
    			}
    		});
    		ll_5.setOnClickListener(new View.OnClickListener() {

    			@Override
    			public void onClick(View v) {
    				intent=new Intent();
    				intent.setClass(DataReportActivity.this, DataReportSaleActivity.class);
    				startActivity(intent);
    			}
    		});

    		// Rows 10 to 12 open the salesreport, receiving and achievement reports.
    		ll_10.setOnClickListener(new View.OnClickListener() {

    			@Override
    			public void onClick(View v) {
    				intent=new Intent();
    				intent.setClass(DataReportActivity.this, DataReportSalesreportActivity.class);
    				startActivity(intent);
    			}
    		});
    		ll_11.setOnClickListener(new View.OnClickListener() {

    			@Override
    			public void onClick(View v) {
    				intent=new Intent();
    				intent.setClass(DataReportActivity.this, DataReportReceivingActivity.class);
    				startActivity(intent);
    			}
    		});
    		ll_12.setOnClickListener(new View.OnClickListener() {

    			@Override
    			public void onClick(View v) {
    				intent=new Intent();
    				// Started with plain startActivity, so any result code that screen sets is not
    				// seen here.
    				intent.setClass(DataReportActivity.this, DataReportAchievementActivity.class);
    				startActivity(intent);
    			}
    		});
        }

        private void initLoad() {
        }


        /**
         * Has no message cases, so any message sent to it, including what 13 from
         * doNextSleepQuestion, falls through to the base handleMessage and is ignored.
         */
        Handler handler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                        super.handleMessage(msg);
                        switch (msg.what) {
                        }
                }
        };

        /**
         * Sleeps two seconds on a background thread before posting what 13; isLive is always true,
         * so the post happens unless the sleep is interrupted.
         */
        private void doNextSleepQuestion() {
                Thread t = new Thread() {
                        public void run() {
                                boolean isLive = true;
                                if (isLive) {
                                        try {
                                                sleep(2000);
                                                handler.sendEmptyMessage(13);
                                        } catch (InterruptedException e) {
                                                e.printStackTrace();
                                        }
                                }
                        };
                };
                t.start();
        }


}
