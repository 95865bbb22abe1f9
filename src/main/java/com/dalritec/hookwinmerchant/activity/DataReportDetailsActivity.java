/*
 * Shows the details of one flow record handed over in the launching Intent. onCreate reads an int
 * report type and a serialized DataFlowingWater, binds the text views, then initLoad picks one of
 * six setter methods by type 0 to 5. Each setter sets the title, makes a subset of rows visible,
 * and fills each row with a label string followed by one field of the record. initData and
 * initView must run before initLoad, because the setters read both the record and the bound views.
 * doNextSleepQuestion and handler form a separate path: a background thread waits and then posts
 * message 13, which the handler takes no action on.
 */
package com.dalritec.hookwinmerchant.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;

import com.dalritec.hookwinmerchant.BaseActivity;
import com.dalritec.hookwinmerchant.R;
import com.dalritec.hookwinmerchant.model.DataFlowingWater;

public class DataReportDetailsActivity extends BaseActivity {

	

	/**
	 * Row views bound in initView; tv_32 sits between tv_3 and tv_4 and carries the paid amount in
	 * the layouts that show both receivable and paid.
	 */
	TextView tv_title,tv_1,tv_2,tv_3,tv_32,tv_4,tv_5,tv_6,tv_7,tv_8,tv_9;
	
	/**
	 * Defaults to -1, which matches no branch in initLoad, so a launch without the "sb" extra sets
	 * no title and no row text.
	 */
	int reportType = -1;	//报表类型
	Intent intent;
	DataFlowingWater water;
	
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.data_report_details_activity);
		
	    initData();
		initView();
		initLoad();
	}
	
	/**
	 * Reads the launch extras; water is null when the "water" extra is absent, so it must be
	 * present whenever "sb" is 0 to 5, since every setter dereferences it.
	 */
	private void initData(){
		intent = this.getIntent();
		reportType = intent.getIntExtra("sb", -1);
		water = (DataFlowingWater) intent.getSerializableExtra("water");
	}
	
	/**
	 * Binding happens before initLoad because the setters write straight into these fields.
	 */
	private void initView(){
		tv_title=(TextView) findViewById(R.id.top_title);
		
		tv_1=(TextView) findViewById(R.id.tv_drdetailsa_1);
		tv_2=(TextView) findViewById(R.id.tv_drdetailsa_2);
		tv_3=(TextView) findViewById(R.id.tv_drdetailsa_3);
		tv_32=(TextView) findViewById(R.id.tv_drdetailsa_32);
		tv_4=(TextView) findViewById(R.id.tv_drdetailsa_4);
		tv_5=(TextView) findViewById(R.id.tv_drdetailsa_5);
		tv_6=(TextView) findViewById(R.id.tv_drdetailsa_6);
		tv_7=(TextView) findViewById(R.id.tv_drdetailsa_7);
		tv_8=(TextView) findViewById(R.id.tv_drdetailsa_8);
		tv_9=(TextView) findViewById(R.id.tv_drdetailsa_9);
		
	}
	
	/**
	 * For example, reportType 3 goes to setTextChargingtime, which fills eight views (tv_1 to tv_7
	 * plus tv_32); any value outside 0 to 5 falls through all branches and leaves the layout as
	 * inflated.
	 */
	private void initLoad(){
		if(reportType == 0){//店铺流水
			setTextShop();
		}else if(reportType == 1){//积分流水
			setTextIntegral();
		}else if(reportType == 2){//充值流水
			setTextRecharge();
		}else if(reportType == 3){//充次流水
			setTextChargingtime();
		}else if(reportType == 4){//收银流水
			setTextCollectmoney();
		}else if(reportType == 5){//商品销售
			setTextSale();
		}
	}
	
	/**
	 * The shop flow shows the most rows: tv_1 to tv_8 plus tv_32, nine views in all.
	 */
	private void setTextShop(){
		tv_title.setText(this.getResources().getString(R.string.dianplsxq));
		tv_1.setVisibility(View.VISIBLE);
		tv_2.setVisibility(View.VISIBLE);
		tv_3.setVisibility(View.VISIBLE);
		tv_32.setVisibility(View.VISIBLE);
		tv_4.setVisibility(View.VISIBLE);
		tv_5.setVisibility(View.VISIBLE);
		tv_6.setVisibility(View.VISIBLE);
		tv_7.setVisibility(View.VISIBLE);
		tv_8.setVisibility(View.VISIBLE);
		
		// The empty-string prefix turns the date into text; with Java string concatenation a null
		// field shows as the word "null", and the same holds for every label-plus-value line
		// below.
		tv_1.setText("" + water.getMdate());
		tv_2.setText(getResources().getString(R.string.dingdh2)
				+ water.getMorderNumber());
		tv_3.setText(getResources().getString(R.string.yings2) + water.getMaccountsReceivable() );
		tv_32.setText(getResources().getString(R.string.shis2) + water.getMpaid());
		tv_4.setText(getResources().getString(R.string.dingdlx2)+water.getMorderType());
		tv_5.setText(getResources().getString(R.string.jiesfs2)+water.getMsettlementMethod());
		tv_6.setText(getResources().getString(R.string.huiysk2)+water.getMmemberOrFit());
		tv_7.setText(getResources().getString(R.string.chaozy2)+water.getMoperator());
		tv_8.setText(getResources().getString(R.string.ticyg2)+water.getMcommissionStaff());
		
	
		
	}
	/**
	 * Same row order as the shop flow up to the settlement method, but shows the member name and
	 * shop name in place of order type and commission staff.
	 */
	private void setTextChargingtime(){
		tv_title.setText(this.getResources().getString(R.string.chongclsxq));
		tv_1.setVisibility(View.VISIBLE);
		tv_2.setVisibility(View.VISIBLE);
		tv_3.setVisibility(View.VISIBLE);
		tv_32.setVisibility(View.VISIBLE);
		tv_4.setVisibility(View.VISIBLE);
		tv_5.setVisibility(View.VISIBLE);
		tv_6.setVisibility(View.VISIBLE);
		tv_7.setVisibility(View.VISIBLE);
		
		tv_1.setText("" + water.getMdate());
		tv_2.setText(getResources().getString(R.string.dingdh2)
				+ water.getMorderNumber());
		tv_3.setText(getResources().getString(R.string.yings2) + water.getMaccountsReceivable());
		tv_32.setText(getResources().getString(R.string.shis2) + water.getMpaid());
		tv_4.setText(getResources().getString(R.string.jiesfs2)+water.getMsettlementMethod());
		tv_5.setText(getResources().getString(R.string.huiy2)+water.getMmemberName());
		tv_6.setText(getResources().getString(R.string.chaozy2)+water.getMoperator());
		tv_7.setText(getResources().getString(R.string.shuosdp2)+water.getMshopname());
	
		
	}
	/**
	 * Shows a single payment amount instead of receivable and paid, so tv_32 is not made visible
	 * here.
	 */
	private void setTextCollectmoney(){
		tv_title.setText(this.getResources().getString(R.string.shouylsxq));
		tv_1.setVisibility(View.VISIBLE);
		tv_2.setVisibility(View.VISIBLE);
		tv_3.setVisibility(View.VISIBLE);
		tv_4.setVisibility(View.VISIBLE);
		tv_5.setVisibility(View.VISIBLE);
		tv_6.setVisibility(View.VISIBLE);
		tv_7.setVisibility(View.VISIBLE);
		
		
		tv_1.setText("" + water.getMdate());
		tv_2.setText(getResources().getString(R.string.dingdh2)
				+ water.getMorderNumber());
		tv_3.setText(getResources().getString(R.string.zhifje2) + water.getmAmountMoney() );
		tv_4.setText(getResources().getString(R.string.zhiffs2)+water.getMsettlementMethod());
		tv_5.setText(getResources().getString(R.string.huiysk2)+water.getMmemberOrFit());
		tv_6.setText(getResources().getString(R.string.chaozy2)+water.getMoperator());
		tv_7.setText(getResources().getString(R.string.shuosdp2)+water.getMshopname());
	

	}
	/**
	 * Six rows: date, order number, points value, points type, member name and shop name.
	 */
	private void setTextIntegral(){
		tv_title.setText(this.getResources().getString(R.string.jiflsxq));
		tv_1.setVisibility(View.VISIBLE);
		tv_2.setVisibility(View.VISIBLE);
		tv_3.setVisibility(View.VISIBLE);
		tv_4.setVisibility(View.VISIBLE);
		tv_5.setVisibility(View.VISIBLE);
		tv_6.setVisibility(View.VISIBLE);

		tv_1.setText("" + water.getMdate());
		tv_2.setText(getResources().getString(R.string.dingdh2)
				+ water.getMorderNumber());
		tv_3.setText(getResources().getString(R.string.jife2) + water.getMintegralValue());
		tv_4.setText(getResources().getString(R.string.jiflx2)+water.getMintegralType());
		tv_5.setText(getResources().getString(R.string.huiyxm2)+water.getMmemberName());
		tv_6.setText(getResources().getString(R.string.shuosdp2)+water.getMshopname());
	
		
		
	}
	/**
	 * Six rows like the points flow, with the amount and a description in place of the points
	 * fields.
	 */
	private void setTextRecharge(){	
		tv_title.setText(this.getResources().getString(R.string.chongzlsxq));
		tv_1.setVisibility(View.VISIBLE);
		tv_2.setVisibility(View.VISIBLE);
		tv_3.setVisibility(View.VISIBLE);
		tv_4.setVisibility(View.VISIBLE);
		tv_5.setVisibility(View.VISIBLE);
		tv_6.setVisibility(View.VISIBLE);
		
		tv_1.setText("" + water.getMdate());
		tv_2.setText(getResources().getString(R.string.dingdh2)
				+ water.getMorderNumber());
		tv_3.setText(getResources().getString(R.string.jinge2) + water.getmAmountMoney());
		tv_4.setText(getResources().getString(R.string.huiyxm2)+water.getMmemberName());
		tv_5.setText(getResources().getString(R.string.miaos2)+water.getMdescription());
		tv_6.setText(getResources().getString(R.string.shuosdp2)+water.getMshopname());
	
	}
	/**
	 * Matches setTextChargingtime row for row except for the title and the label on tv_6, which
	 * still shows the operator field.
	 */
	private void setTextSale(){
		tv_title.setText(this.getResources().getString(R.string.shangpxiaoslsxq));
		tv_1.setVisibility(View.VISIBLE);
		tv_2.setVisibility(View.VISIBLE);
		tv_3.setVisibility(View.VISIBLE);
		tv_32.setVisibility(View.VISIBLE);
		tv_4.setVisibility(View.VISIBLE);
		tv_5.setVisibility(View.VISIBLE);
		tv_6.setVisibility(View.VISIBLE);
		tv_7.setVisibility(View.VISIBLE);
		
		tv_1.setText("" + water.getMdate());
		tv_2.setText(getResources().getString(R.string.dingdh2)
				+ water.getMorderNumber());
		tv_3.setText(getResources().getString(R.string.yings2) + water.getMaccountsReceivable());
		tv_32.setText(getResources().getString(R.string.shis2) + water.getMpaid());
		tv_4.setText(getResources().getString(R.string.jiesfs2)+water.getMsettlementMethod());
		tv_5.setText(getResources().getString(R.string.huiy2)+water.getMmemberName());
		tv_6.setText(getResources().getString(R.string.shouyy2)+water.getMoperator());
		tv_7.setText(getResources().getString(R.string.shuosdp2)+water.getMshopname());
	
		
		
	}
	
	/**
	 * Each call starts a new thread; isLive is always true, so the thread sleeps about 2000 ms and
	 * then sends message 13, while an interruption prints the stack trace and sends nothing.
	 */
	private void doNextSleepQuestion() {
		new Thread() {
			@Override
			public void run() {
				boolean isLive = true;
				if (isLive) {

					try {
						Thread.sleep(2000);
						handler.sendEmptyMessage(13);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		}.start();
	}

	/**
	 * Created with the no-argument constructor as a field initializer, so it binds to the looper
	 * of the thread that constructs the activity; messages 12 and 13 both reach the break with no
	 * action, and other codes are ignored.
	 */
	Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {

			super.handleMessage(msg);
			switch (msg.what) {
			case 12:

			case 13:

				break;
			}
		}
	};
}
