/*
 * Shows the guide layout; its start button opens the login and finishes this screen, so Back from
 * the login does not return to the guide.
 */
package com.dalritec.hookwinmerchant.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.dalritec.hookwinmerchant.BaseActivity;
import com.dalritec.hookwinmerchant.R;

/**
 * First-run introduction, shown once by WelcomeAct. Its button leads on to the login.
 */
public class Guide extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.guide);
		Button start = (Button) findViewById(R.id.btn_guide_start);
		start.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// BaseActivity still handles the top bar's back ids.
		super.onClick(v);
		if (v.getId() == R.id.btn_guide_start) {
			startActivity(new Intent(this, LoginActivity.class));
			finish();
		}
	}
}
