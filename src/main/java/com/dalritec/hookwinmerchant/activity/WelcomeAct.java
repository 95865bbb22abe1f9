/*
 * Splash screen that chooses the first real screen. On the first launch it opens the guide at once
 * and sets the isFirstIn flag in the "jike" preferences to false. Later launches wait 2 seconds
 * and then choose a screen from the stored login, shop and language values. Every branch finishes
 * this activity after starting the next one.
 */
package com.dalritec.hookwinmerchant.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.dalritec.hookwinmerchant.R;
import com.dalritec.hookwinmerchant.util.PreferencesUtils;

public class WelcomeAct extends Activity {
	private static final int GO_GUIDE = 1001;
	private static final int GO_HOME = 1000;
	/**
	 * Read from preferences with a default of true, so a fresh install takes the guide path.
	 */
	private boolean isFirstIn = false;
	private static final int SPLASH_DELAY = 2000;
	private static final int GUIDE_DELAY = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.welcome);
		init();
	}

	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case GO_HOME:
				// Routing: logged in with shop ids and a language goes to HomePager. Logged in
				// with shop ids but no language goes to LanguageActivity. Logged in without shop
				// ids goes to LoginActivity, and so does not being logged in, through goLogin.
				if (PreferencesUtils.getBoolean(WelcomeAct.this,
						"is_login")&&(!PreferencesUtils.getString(WelcomeAct.this, "user_shop_ids").equals(""))) {
					if (PreferencesUtils.getString(WelcomeAct.this, "language")==null||PreferencesUtils.getString(WelcomeAct.this, "language").equals("")) {
						Intent i = new Intent(WelcomeAct.this, LanguageActivity.class);
						startActivity(i);
						finish();
					}else {
						Intent i = new Intent(WelcomeAct.this, HomePager.class);
						startActivity(i);
						finish();
					}
				}else if (PreferencesUtils.getBoolean(WelcomeAct.this,
						"is_login")&&(PreferencesUtils.getString(WelcomeAct.this, "user_shop_ids").equals(""))) {
					Intent i = new Intent(WelcomeAct.this, LoginActivity.class);
					startActivity(i);
					finish();
				} else {
					goLogin();
				}
				break;
			case GO_GUIDE:
				goGuide();
				break;
			}
		}
	};

	private void init() {
		SharedPreferences preferences = getSharedPreferences("jike", MODE_PRIVATE);
		isFirstIn = preferences.getBoolean("isFirstIn", true);

		if (!isFirstIn) {
			mHandler.sendEmptyMessageDelayed(GO_HOME, SPLASH_DELAY);
		} else {
			mHandler.sendEmptyMessageDelayed(GO_GUIDE, GUIDE_DELAY);
			// The flag is written as soon as the guide is scheduled, so every later launch takes
			// the GO_HOME path, even if the guide is left early.
			SharedPreferences.Editor editor = preferences.edit();
			editor.putBoolean("isFirstIn", false);
			editor.commit();
		}
	}

	private void goLogin() {
		Intent i = new Intent(WelcomeAct.this, LoginActivity.class);
		startActivity(i);
		finish();
	}

	private void goGuide() {
		Intent i = new Intent(WelcomeAct.this, Guide.class);
		startActivity(i);
		finish();
	}

}
