/*
 * Final step of password recovery: a confirmation screen whose button closes it and, through the
 * static instance fields, the FindPwd1 and FindPwd2 screens beneath it.
 */
package com.dalritec.hookwinmerchant.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.dalritec.hookwinmerchant.BaseActivity;
import com.dalritec.hookwinmerchant.R;

/**
 * 忘记密码3
 */
public class FindPwd3 extends BaseActivity{

    Button next;
    TextView title;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_find_pwd3);
        initView();
    }
    
    private void initView(){
    	next=(Button)findViewById(R.id.findpwd3_next_button);
    	title=(TextView)findViewById(R.id.top_title);
    	next.setOnClickListener(this);
    	title.setText(getResources().getString(R.string.zhaohmm));
    }
    @Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
			case R.id.findpwd3_next_button:
				// The null checks cover a step whose onCreate has not run in this process, which
				// leaves its instance null.
				finish();
				if (FindPwd1.instance != null) FindPwd1.instance.finish();
				if (FindPwd2.instance != null) FindPwd2.instance.finish();
				break;
		}
    	
    }
}
