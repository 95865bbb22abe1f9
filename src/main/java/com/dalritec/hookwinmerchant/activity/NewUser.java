/*
 * Collects a new member's details on a form and posts them as a signed add_member request.
 * initData sets the defaults and today's date, and initView wires every clickable view to onClick.
 * onClick handles the gender toggle, the birth date picker, the level picker (returned through
 * onActivityResult) and saving. Saving checks the required fields in a fixed order and calls
 * doRequest only when all of them pass. doRequest sends the form and shows the server's info
 * message whatever the status, closing the screen only on success.
 */
package com.dalritec.hookwinmerchant.activity;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.dalritec.hookwinmerchant.BaseActivity;
import com.dalritec.hookwinmerchant.R;
import com.dalritec.hookwinmerchant.util.PreferencesUtils;
import com.dalritec.hookwinmerchant.util.Sign;
import com.dalritec.hookwinmerchant.util.SignPut;
import com.dalritec.hookwinmerchant.util.ToastUtils;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.Calendar;

import org.json.JSONObject;

public class NewUser extends BaseActivity {
	private RelativeLayout newuser_level_layout, birth_layout;
	private TextView level;
	/**
	 * Spinner labels in the order normal, frozen, disabled, which onClick maps back to status
	 * codes "1", "2" and "3".
	 */
	private String[] user_state;
	private Spinner state;
	private EditText card_num, et_name, et_phone;
	private TextView title;
	private ArrayAdapter<String> stateAdapter;
	String userLevel, userState, name, phone;
	private EditText et_cardID;
	String birth;
	private TextView birth_tv;
	private EditText et_otherPhone, et_pwd;
	private TextView gender, female, male;
	String cardID, otherPhone, pwd, userGender;
	/**
	 * 1 and 2 are the two gender options, and 3 means not given (sent as "-"); 3 is the starting
	 * state.
	 */
	int genderNum = 3;

	/**
	 * Start as today's date and are then overwritten with each picked date, so the picker reopens
	 * on the last choice.
	 */
	private int mYear;
	private int mMonth;
	private int mDay;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_new_user);
		initData();
		initView();
	}

	private void initData() {
		// Default status "1" matches the first spinner entry.
		userState = "1";
		userGender = "-";
		user_state = new String[3];
		user_state[0] = getResources().getString(R.string.zhengc);
		user_state[1] = getResources().getString(R.string.dongj);
		user_state[2] = getResources().getString(R.string.jingy);
		trader_id = PreferencesUtils.getString(this, "trader_id");
		user_id = PreferencesUtils.getString(this, "user_id");
		shop_id = PreferencesUtils.getString(this, "user_shop_ids");
		// get the current date
		Calendar currentDate = Calendar.getInstance();
		mYear = currentDate.get(Calendar.YEAR);
		mMonth = currentDate.get(Calendar.MONTH);
		mDay = currentDate.get(Calendar.DAY_OF_MONTH);
	}

	private void initView() {
		extra = (TextView) findViewById(R.id.top_extra);
		extra.setVisibility(View.VISIBLE);
		extra.setText(getResources().getString(R.string.baoc));
		title = (TextView) findViewById(R.id.top_title);
		title.setText(getResources().getString(R.string.xingzhy));
		newuser_level_layout = (RelativeLayout) findViewById(R.id.newuser_level_layout);
		birth_layout = (RelativeLayout) findViewById(R.id.newuser_birth_layout);
		level = (TextView) findViewById(R.id.newuser_level);
		state = (Spinner) findViewById(R.id.newuser_state);
		card_num = (EditText) findViewById(R.id.newuser_cardnum);
		et_name = (EditText) findViewById(R.id.newuser_name);
		et_phone = (EditText) findViewById(R.id.newuser_phone1);
		et_name = (EditText) findViewById(R.id.newuser_name);
		et_cardID = (EditText) findViewById(R.id.new_user_idcard);
		birth_tv = (TextView) findViewById(R.id.newuser_birth);
		et_otherPhone = (EditText) findViewById(R.id.newuser_phone2);
		et_pwd = (EditText) findViewById(R.id.newuser_pwd);
		gender = (TextView) findViewById(R.id.newuser_gender);
		female = (TextView) findViewById(R.id.newuser_female);
		male = (TextView) findViewById(R.id.newuser_male);
		gender.setOnClickListener(this);
		female.setOnClickListener(this);
		male.setOnClickListener(this);
		birth_layout.setOnClickListener(this);
		extra.setOnClickListener(this);
		newuser_level_layout.setOnClickListener(this);
		stateAdapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_dropdown_item, user_state);
		state.setAdapter(stateAdapter);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Bundle bundle;
		switch (requestCode) {
		case 1:
			// Only request 1 with result 1 is handled, which is SelectUserLevel returning "name"
			// for the label and "level" for the id that is sent.
			if (resultCode == 1) {
				bundle = data.getExtras();
				level.setText(bundle.getString("name"));
				userLevel = bundle.getString("level");
			}
			break;
		}
	}

	/**
	 * Used with the Activity's managed-dialog API: showDialog asks onCreateDialog for this id.
	 */
	static final int DATE_DIALOG_ID = 0;

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case DATE_DIALOG_ID:
			return new DatePickerDialog(this, mDateSetListener, mYear, mMonth,
					mDay);
		}
		return null;
	}

	private DatePickerDialog.OnDateSetListener mDateSetListener = new DatePickerDialog.OnDateSetListener() {
		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear,
				int dayOfMonth) {
			mYear = year;
			mMonth = monthOfYear;
			mDay = dayOfMonth;
			// monthOfYear is zero-based, hence +1; for example 2000, 0, 5 gives "2000-1-5", with
			// no zero padding.
			birth = (mYear + "-" + (mMonth + 1) + "-" + mDay);
			birth_tv.setText(birth);
		}
	};

	@Override
	public void onClick(View v) {
		Intent i;
		super.onClick(v);
		switch (v.getId()) {
		case R.id.top_extra:
			name = et_name.getText().toString();
			phone = et_phone.getText().toString();
			// The status code is found by comparing the selected text with the three resource
			// strings, so it depends on the labels staying the same.
			if (state.getSelectedItem().toString()
					.equals(getResources().getString(R.string.zhengc)))
				userState = "1";
			else if (state.getSelectedItem().toString()
					.equals(getResources().getString(R.string.dongj)))
				userState = "2";
			else if (state.getSelectedItem().toString()
					.equals(getResources().getString(R.string.jingy)))
				userState = "3";
			// The gender value sent is the localized resource text, or "-" when nothing was
			// chosen.
			if (genderNum == 1)
				userGender = getResources().getString(R.string.nan);
			else if (genderNum == 2)
				userGender = getResources().getString(R.string.nv);
			else {
				userGender = "-";
			}
			// Checks run in order name, phone present, phone matching telRegex, card number, level
			// label; the first failure shows a toast and stops. A present but malformed phone gets
			// the same message as an empty one.
			if (TextUtils.isEmpty(name)) {
				ToastUtils.show(this,
						getResources().getString(R.string.qingsrhyxm));
			} else if (TextUtils.isEmpty(phone)) {
				ToastUtils.show(this,
						getResources().getString(R.string.qingsrhysjh));
			} else if (!phone.matches(telRegex)) {
				ToastUtils.show(this,
						getResources().getString(R.string.qingsrhysjh));
			} else if (TextUtils.isEmpty(card_num.getText().toString())) {
				ToastUtils.show(this,
						getResources().getString(R.string.qingsrhykh));
			} else if (TextUtils.isEmpty(level.getText().toString())) {
				ToastUtils.show(this,
						getResources().getString(R.string.qingsrhyjb));

			} else {
				doRequest();

			}

			break;
		case R.id.newuser_gender:
			// Each of the three gender cases highlights its own view with white text on #e64e40
			// and resets the other two to grey text on white.
			genderNum = 3;
			gender.setTextColor(Color.parseColor("#ffffff"));
			female.setTextColor(Color.parseColor("#515151"));
			male.setTextColor(Color.parseColor("#515151"));
			gender.setBackgroundColor(Color.parseColor("#e64e40"));
			female.setBackgroundColor(Color.parseColor("#ffffff"));
			male.setBackgroundColor(Color.parseColor("#ffffff"));
			break;
		case R.id.newuser_female:
			genderNum = 2;
			female.setTextColor(Color.parseColor("#ffffff"));
			gender.setTextColor(Color.parseColor("#515151"));
			male.setTextColor(Color.parseColor("#515151"));
			gender.setBackgroundColor(Color.parseColor("#ffffff"));
			female.setBackgroundColor(Color.parseColor("#e64e40"));
			male.setBackgroundColor(Color.parseColor("#ffffff"));
			break;
		case R.id.newuser_male:
			genderNum = 1;
			female.setTextColor(Color.parseColor("#515151"));
			gender.setTextColor(Color.parseColor("#515151"));
			male.setTextColor(Color.parseColor("#ffffff"));
			gender.setBackgroundColor(Color.parseColor("#ffffff"));
			female.setBackgroundColor(Color.parseColor("#ffffff"));
			male.setBackgroundColor(Color.parseColor("#e64e40"));
			break;
		case R.id.newuser_birth_layout:
			showDialog(DATE_DIALOG_ID);
			break;
		case R.id.newuser_level_layout:
			i = new Intent(this, SelectUserLevel.class);
			// Request code 1 is the one onActivityResult checks.
			startActivityForResult(i, 1);
			break;

		}
	}

	private void doRequest() {
		// The signature string lists all fourteen parameters in alphabetical key order; the form
		// below adds the same values in a different order. Both read the same widgets, and "" +
		// getText() turns their text into a String.
		String sign = Sign.sign(SignPut.put("appid", "android")
				+ SignPut.put("level_id", userLevel)
				+ SignPut.put("member_birthday", "" + birth_tv.getText())
				+ SignPut.put("member_card_no", "" + card_num.getText())
				+ SignPut.put("member_idcard", "" + et_cardID.getText())
				+ SignPut.put("member_mobile", "" + et_phone.getText())
				+ SignPut.put("member_name", "" + et_name.getText())
				+ SignPut.put("member_password", "" + et_pwd.getText())
				+ SignPut.put("member_refer_mobile", "" + et_otherPhone.getText())
				+ SignPut.put("member_sex", userGender)
				+ SignPut.put("member_status", userState)
				+ SignPut.put("shop_id", shop_id)
				+ SignPut.put("trader_id", trader_id)
				+ SignPut.put("user_id", user_id));
		FormEncodingBuilder builder = new FormEncodingBuilder();
		builder.add("member_idcard", "" + et_cardID.getText());
		builder.add("member_birthday", "" + birth_tv.getText());
		builder.add("appid", "android");
		builder.add("user_id", user_id);
		builder.add("sign", sign);
		builder.add("member_password", "" + et_pwd.getText());
		builder.add("member_sex", userGender);
		builder.add("shop_id", shop_id);
		builder.add("trader_id", trader_id);
		builder.add("member_refer_mobile", "" + et_otherPhone.getText());
		builder.add("member_card_no", "" + card_num.getText());
		builder.add("level_id", userLevel);
		builder.add("member_name", "" + et_name.getText());
		builder.add("member_status", userState);
		builder.add("member_mobile", "" + et_phone.getText());
		Request request = new Request.Builder()
				.url("https://shop.merchant.example/app_interface/add_member?language="
						+ PreferencesUtils.getString(this, "language"))
				.post(builder.build()).build();
		mOkHttpClient.newCall(request).enqueue(new com.squareup.okhttp.Callback() {
			@Override
			public void onFailure(Request request, IOException e) {
				networkError();
			}

			@Override
			public void onResponse(Response response) {

				try {
					String htmlStr = response.body().string();
					Log.d("username3", "" + htmlStr);
					JSONObject json = new JSONObject(htmlStr);
					// Both branches forward the server's info text to hand with what = 99; only
					// the success branch also closes the form.
					if (json.optString("status").equals("n")) {
						Message msg = new Message();
						msg.what = 99;
						Bundle b = new Bundle();
						b.putString("info", json.optString("info"));
						msg.setData(b);
						hand.sendMessage(msg);
					} else {
						// 正常情况下
						Message msg = new Message();
						msg.what = 99;
						Bundle b = new Bundle();
						b.putString("info", json.optString("info"));
						msg.setData(b);
						hand.sendMessage(msg);
						finish();
					}
				} catch (Exception e) {
					// A body that fails to read or is not valid JSON is reported the same way as a
					// failed connection.
					networkError();
				}

			}

		});

	}
}
