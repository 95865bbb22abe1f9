/*
 * Lets the user edit a merchant name that arrives as the "nickname" extra and returns the trimmed
 * result to the caller. When confirmed, an empty name shows a toast and keeps the screen open.
 * Otherwise the name goes back in the same Intent with result code 11, and the screen finishes.
 */
package com.dalritec.hookwinmerchant.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.dalritec.hookwinmerchant.BaseActivity;
import com.dalritec.hookwinmerchant.R;

public class MerchantNameChangeActivity extends BaseActivity {
	Intent intent;
	EditText et_name;
	
	String name="";
	
	
	Handler handler=new Handler(){
		
		public void handleMessage(Message msg) {
			
			super.handleMessage(msg);
			
			// No case is listed, so every message falls to default and is ignored.
			switch (msg.what) {
			
			
			default:
				break;
			}
		};
	};
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.merchant_name_change_activity);
		
		initData();
		initView();
	}
	
	public void initData(){
		intent=getIntent();
		// This is null when the caller sent no such extra; setText(null) then shows an empty
		// field.
		name=intent.getStringExtra("nickname");
		
	}
	
	public void initView(){
		TextView tv_title=(TextView) findViewById(R.id.top_title);
		tv_title.setText(getResources().getString(R.string.shanghmc));
		Button btn_backto=(Button) findViewById(R.id.top_backto);
		btn_backto.setText(getResources().getString(R.string.qux));
		TextView tv_ok=(TextView) findViewById(R.id.top_extra);
		tv_ok.setVisibility(View.VISIBLE);
		tv_ok.setText(getResources().getString(R.string.quer));
		
		et_name=(EditText) findViewById(R.id.et_mnca_name);
		et_name.setText(name);
		
		tv_ok.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				name=et_name.getText().toString().trim();
				if (name.equals("")) {
					Toast.makeText(MerchantNameChangeActivity.this, getResources().getString(R.string.shanghmbnwk), Toast.LENGTH_SHORT).show();
				}else {
					// The starting Intent is reused, so any other extras it carried go back to the
					// caller along with the new name.
					intent.putExtra("nickname", name);
					// The caller has to check for result code 11, not RESULT_OK, to pick up the
					// name.
					setResult(11, intent);
					finish();	
				}
				
				
			}
		});
		
	}

}
