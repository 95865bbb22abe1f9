/*
 * Shows and edits one member's profile: on creation it reads the trader, user and shop ids from
 * preferences and the member id from the launching intent, then posts a signed form to load that
 * member. Network callbacks run off the main thread, so the loaded record travels as a Message
 * with what 1 to the handler field, which fills the views and sets genderNum and userState. The
 * gender labels, the date dialog and the level picker screen each update shared fields (genderNum,
 * birth, mYear/mMonth/mDay, userLevel) that the save button reads later. Saving checks the form in
 * a fixed order, then posts a second signed form; a non-"n" status closes this screen and reopens
 * UserManage.
 */
package com.dalritec.hookwinmerchant.activity;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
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
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.Calendar;

import org.json.JSONObject;

/**
 *
 * 修改会员资料页面
 *
 */

public class UserInfo extends BaseActivity {

    private TextView title;

    /**
     * Tapping birth_layout opens the date dialog and tapping level_layout starts SelectUserLevel
     * for a result; both listeners are set in initView.
     */
    private RelativeLayout level_layout, birth_layout;

    /**
     * gender, female and male work as a three-way toggle: the chosen label gets white text on the
     * #e64e40 background and the other two the reverse, while genderNum records the choice.
     * birth_tv shows the picked or loaded birthday and is the value sent on save.
     */
    private TextView level, gender, female, male, birth_tv;

    /**
     * The save request reads these inputs at send time, so whatever they hold then, loaded or
     * typed, is what the server receives.
     */
    private EditText et_phone, et_name, et_otherPhone, et_cardID, card_num, et_pwd;

    /**
     * Its items come from user_state, so positions 0, 1 and 2 stand for member_status 1, 2 and 3.
     */
    private Spinner state;

    private ArrayAdapter<String> stateAdapter;

    /**
     * Filled in initData with the three localized state labels. onClick maps the selected label
     * back to a status code by comparing it with the same resources, so both places must use the
     * same strings.
     */
    private String[] user_state;

    /**
     * 会员编号
     */
    private String member_id;

    /**
     * 会员性别、级别、状态
     */
    String userGender, userLevel, userState;

    /**
     * 其它人电话号码
     */
    String otherPhone;

    /**
     * 姓名
     */
    String name;

    /**
     * 电话号码
     */
    String phone;

    /**
     * 身份证号码
     */
    String cardID;

    /**
     * 出生日期
     */
    String birth;

    /**
     * 密码
     */
    String pwd;

    /**
     * 性别选择:1.男性，2.女性,3.其他
     */
    int genderNum = 3;

    /**
     * Id passed to showDialog and matched in onCreateDialog to build the date picker.
     */
    static final int DATE_DIALOG_ID = 0;

    /**
     * Date the picker opens on: it starts as today in initData and is overwritten by each picked
     * date. mMonth is zero-based as in Calendar, so January is 0.
     */
    private int mYear;
    private int mMonth;
    private int mDay;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_info);

        // initData must run first, because initView builds the spinner adapter from user_state and
        // its doRequest call signs with the trader_id, user_id and shop_id that initData loads.
        initData();
        initView();
    }


    private void initData() {

        user_state = new String[3];
        user_state[0] = getResources().getString(R.string.zhengc);
        user_state[1] = getResources().getString(R.string.dongj);
        user_state[2] = getResources().getString(R.string.jingy);

        // Defaults kept when the loaded member_status is not 1, 2 or 3 and no gender is picked;
        // "-" is also what is sent when genderNum is 3.
        userState = "1";
        userGender = "-";

        trader_id = PreferencesUtils.getString(UserInfo.this, "trader_id");
        user_id = PreferencesUtils.getString(UserInfo.this, "user_id");
        shop_id = PreferencesUtils.getString(UserInfo.this, "user_shop_ids");

        final Calendar currentDate = Calendar.getInstance();
        mYear = currentDate.get(Calendar.YEAR);       //获取年月日
        mMonth = currentDate.get(Calendar.MONTH);
        mDay = currentDate.get(Calendar.DAY_OF_MONTH);
    }

    private void initView() {

        Intent intent = getIntent();
        // member_id identifies the member in both the load request and the save request.
        member_id = intent.getStringExtra("id");

        extra = (TextView) findViewById(R.id.top_extra);
        extra.setVisibility(View.VISIBLE);
        extra.setText(getResources().getString(R.string.baoc));
        title = (TextView) findViewById(R.id.top_title);
        title.setText(getResources().getString(R.string.xiughy));

        level_layout = (RelativeLayout) findViewById(R.id.userinfo_level_layout);
        birth_layout = (RelativeLayout) findViewById(R.id.userinfo_birth_layout);
        level = (TextView) findViewById(R.id.userinfo_level);
        state = (Spinner) findViewById(R.id.userinfo_state);
        card_num = (EditText) findViewById(R.id.userinfo_cardnum);
        et_name = (EditText) findViewById(R.id.userinfo_name);
        et_phone = (EditText) findViewById(R.id.userinfo_phone1);
        et_name = (EditText) findViewById(R.id.userinfo_name);
        et_cardID = (EditText) findViewById(R.id.userinfo_idcard);
        birth_tv = (TextView) findViewById(R.id.userinfo_birth);
        et_otherPhone = (EditText) findViewById(R.id.userinfo_phone2);
        et_pwd = (EditText) findViewById(R.id.userinfo_pwd);
        gender = (TextView) findViewById(R.id.userinfo_gender);
        female = (TextView) findViewById(R.id.userinfo_female);
        male = (TextView) findViewById(R.id.userinfo_male);

        gender.setOnClickListener(this);
        female.setOnClickListener(this);
        male.setOnClickListener(this);
        birth_layout.setOnClickListener(this);
        extra.setOnClickListener(this);
        level_layout.setOnClickListener(this);

        // The adapter must be set before the load reply arrives, because the handler selects
        // spinner positions 0 to 2 by index.
        stateAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, user_state);

        state.setAdapter(stateAdapter);

        // Starts the asynchronous load; the form stays empty until the handler receives what 1.
        doRequest();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 matches the startActivityForResult call for the level picker, and result
        // code 1 is the code this check expects back. The extras supply the level name to show and
        // the level id stored in userLevel for the save request.
        if (requestCode == 1 && resultCode == 1) {
            Bundle b = data.getExtras();
            level.setText(b.getString("name"));
            userLevel = b.getString("level");
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // showDialog builds the dialog through this method only the first time and reuses it
        // afterwards, so the first opening uses whatever date mYear, mMonth and mDay held at that
        // moment.
        switch (id) {
            case DATE_DIALOG_ID:
                return new DatePickerDialog(this, mDateSetListener, mYear, mMonth, mDay);
        }
        return null;
    }

    private DatePickerDialog.OnDateSetListener mDateSetListener =
            new DatePickerDialog.OnDateSetListener() {
                public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                    mYear = year;
                    mMonth = monthOfYear;
                    mDay = dayOfMonth;
                    // Builds the birthday as year-month-day without zero padding and corrects the
                    // zero-based month: picking 7 May 1990 gives monthOfYear 4 and the text
                    // "1990-5-7".
                    birth = (new StringBuilder().append(mYear).append("-").append(mMonth + 1).append("-").append(mDay).toString());
                    birth_tv.setText(birth);
                }
            };

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.top_extra:
                name = et_name.getText().toString();
                phone = et_phone.getText().toString();

                // Maps the spinner label to a status code; if no label matches, userState keeps
                // its last value.
                if (state.getSelectedItem().toString().equals(getResources().getString(R.string.zhengc))) {
                    userState = "1";
                } else if (state.getSelectedItem().toString().equals(getResources().getString(R.string.dongj))) {
                    userState = "2";
                } else if (state.getSelectedItem().toString().equals(getResources().getString(R.string.jingy))) {
                    userState = "3";
                }

                // The sex is sent as the localized nan or nv string, or "-" when genderNum is 3,
                // which are the same strings the handler compares against when loading.
                if (genderNum == 1) {
                    userGender = getResources().getString(R.string.nan);
                } else if (genderNum == 2) {
                    userGender = getResources().getString(R.string.nv);
                } else {
                    userGender = "-";
                }
                // Checks run in this order and only the first failure is shown. The ID card,
                // birthday, password and second phone are sent without checks, and the phone must
                // match telRegex from the base class.
                if (TextUtils.isEmpty(name)) {
                    ToastUtils.show(UserInfo.this, getResources().getString(R.string.qingsrhyxm));
                } else if (TextUtils.isEmpty(phone)) {
                    ToastUtils.show(UserInfo.this, getResources().getString(R.string.qingsrhysjh));
                } else if (!phone.matches(telRegex)) {
                    ToastUtils.show(UserInfo.this, getResources().getString(R.string.qingsrzqdsjh));
                } else if (TextUtils.isEmpty(card_num.getText().toString())) {
                    ToastUtils.show(UserInfo.this, getResources().getString(R.string.qingsrhykh));
                } else if (TextUtils.isEmpty(level.getText().toString())) {
                    ToastUtils.show(UserInfo.this, getResources().getString(R.string.qingsrhyjb));
                } else {
                    doChangeRequest();
                }
                break;
            case R.id.userinfo_female:
                // genderNum decides the sex sent on save; the colour changes only mark which label
                // is chosen.
                genderNum = 2;
                female.setTextColor(Color.parseColor("#ffffff"));
                gender.setTextColor(Color.parseColor("#515151"));
                male.setTextColor(Color.parseColor("#515151"));
                gender.setBackgroundColor(Color.parseColor("#ffffff"));
                female.setBackgroundColor(Color.parseColor("#e64e40"));
                male.setBackgroundColor(Color.parseColor("#ffffff"));
                break;
            case R.id.userinfo_male:
                genderNum = 1;
                female.setTextColor(Color.parseColor("#515151"));
                gender.setTextColor(Color.parseColor("#515151"));
                male.setTextColor(Color.parseColor("#ffffff"));
                gender.setBackgroundColor(Color.parseColor("#ffffff"));
                female.setBackgroundColor(Color.parseColor("#ffffff"));
                male.setBackgroundColor(Color.parseColor("#e64e40"));
                break;
            case R.id.userinfo_gender:
                genderNum = 3;
                gender.setTextColor(Color.parseColor("#ffffff"));
                female.setTextColor(Color.parseColor("#515151"));
                male.setTextColor(Color.parseColor("#515151"));
                gender.setBackgroundColor(Color.parseColor("#e64e40"));
                female.setBackgroundColor(Color.parseColor("#ffffff"));
                male.setBackgroundColor(Color.parseColor("#ffffff"));
                break;
            case R.id.userinfo_birth_layout:
                // Opens the date picker through onCreateDialog; the picked date arrives in
                // mDateSetListener.
                showDialog(DATE_DIALOG_ID);
                break;
            case R.id.userinfo_level_layout:
                Intent i = new Intent(UserInfo.this, SelectUserLevel.class);
                // Request code 1 is the value onActivityResult checks for.
                startActivityForResult(i, 1);
                break;
        }
    }

    private void doRequest() {
        // The signature covers the same five fields posted below, joined in alphabetical key
        // order. Changing that order or any value changes the string handed to Sign.sign, so the
        // signed values and the posted values must match.
        String sign = Sign.sign(SignPut.put("appid", "android") +
                SignPut.put("member_id", member_id) +
                SignPut.put("shop_id", shop_id)+
                SignPut.put("trader_id",trader_id)+
                SignPut.put("user_id", user_id));

        FormEncodingBuilder builder = new FormEncodingBuilder();
        builder.add("appid", "android");
        builder.add("sign", sign);
        builder.add("user_id", user_id);
        builder.add("shop_id", shop_id);
        builder.add("trader_id", trader_id);
        builder.add("member_id", member_id);

        // The language saved in preferences is passed as a query parameter.
        Request request = new Request.Builder()
                .url("https://shop.merchant.example/app_interface/get_member_info?language="+PreferencesUtils.getString(UserInfo.this,"language"))
                .post(builder.build())
                .build();
        // enqueue runs these callbacks on an OkHttp worker thread, so no view is touched here;
        // results go to the main thread through handlers.
        mOkHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                networkError();
            }

            @Override
            public void onResponse(Response response) {
                try {
                    // Any failure while reading or parsing the body falls to the catch and goes to
                    // networkError, the same as a connection failure.
                    String htmlStr = response.body().string();
                    Log.d("home", htmlStr + "");
                    JSONObject json = new JSONObject(htmlStr);
                    // A status of "n" means the server refused the request; its info text goes to
                    // the base class's hand handler with what 99.
                    if (json.optString("status").equals("n")) {
                        Message msg = new Message();
                        msg.what = 99;
                        Bundle b = new Bundle();
                        b.putString("info", json.optString("info"));
                        msg.setData(b);
                        hand.sendMessage(msg);
                    } else {
                        // The member record is read as a string and parsed again, so this works
                        // whether the server sends it as a nested object or as JSON text.
                        JSONObject rootJson = new JSONObject(json.optString("member"));
                        // userLevel is set here so that a save made without opening the level
                        // picker still sends the member's current level.
                        userLevel = rootJson.optString("level_id");
                        // obtainMessage binds the message to handler, so sendToTarget delivers it
                        // there with what 1.
                        Message msg = handler.obtainMessage();
                        Bundle b = new Bundle();
                        b.putString("member_mobile", rootJson.optString("member_mobile"));
                        b.putString("member_id", rootJson.optString("member_id"));
                        b.putString("member_name", rootJson.optString("member_name"));
                        b.putString("level_name", rootJson.optString("level_name"));
                        b.putString("goods_size", rootJson.optString("level_id"));
                        b.putString("member_card_no", rootJson.optString("member_card_no"));
                        b.putString("member_idcard", rootJson.optString("member_idcard"));
                        b.putString("member_birthday", rootJson.optString("member_birthday"));
                        b.putString("member_status", rootJson.optString("member_status"));
                        b.putString("member_sex", rootJson.optString("member_sex"));
                        msg.setData(b);
                        msg.what = 1;
                        msg.sendToTarget();
                    }
                } catch (Exception e) {
                    networkError();
                }
            }
        });
    }

    private void doChangeRequest() {
        Log.d("ddd1", "ddd");
        // Fifteen fields are signed in alphabetical key order. The form below adds the same fields
        // in a different order, which leaves the signed string unchanged.
        String sign = Sign.sign(SignPut.put("appid", "android") +
                        SignPut.put("level_id", userLevel) +
                        SignPut.put("member_birthday", birth_tv.getText().toString()) +
                        SignPut.put("member_card_no", card_num.getText().toString()) +
                        SignPut.put("member_id", member_id) +
                        SignPut.put("member_idcard", et_cardID.getText().toString()) +
                        SignPut.put("member_mobile", et_phone.getText().toString()) +
                        SignPut.put("member_name", et_name.getText().toString()) +
                        SignPut.put("member_password", et_pwd.getText().toString()) +
                        SignPut.put("member_refer_mobile", et_otherPhone.getText().toString()) +
                        SignPut.put("member_sex", userGender) +
                        SignPut.put("member_status", userState) +
                        SignPut.put("shop_id", shop_id)+
                        SignPut.put("trader_id",trader_id)+
                        SignPut.put("user_id", user_id)
        );

        FormEncodingBuilder builder = new FormEncodingBuilder();
        builder.add("member_idcard", et_cardID.getText().toString());
        builder.add("member_birthday", birth_tv.getText().toString());
        builder.add("appid", "android");
        builder.add("user_id", user_id);
        builder.add("sign", sign);
        builder.add("member_id", member_id);
        builder.add("member_password", et_pwd.getText().toString());
        builder.add("member_sex", userGender);
        builder.add("shop_id", shop_id);
        builder.add("trader_id", trader_id);
        builder.add("member_refer_mobile", et_otherPhone.getText().toString());
        builder.add("member_card_no", card_num.getText().toString());
        builder.add("level_id", userLevel);
        builder.add("member_name", et_name.getText().toString());
        builder.add("member_status", userState);
        builder.add("member_mobile", et_phone.getText().toString());

        Request request = new Request.Builder()
                .url("https://shop.merchant.example/app_interface/update_member?language="+PreferencesUtils.getString(UserInfo.this,"language"))
                .post(builder.build())
                .build();
        mOkHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                networkError();
            }

            @Override
            public void onResponse(Response response) {
                Log.d("ddd2", "ddd");
                try {
                    String htmlStr = response.body().string();
                    Log.d("username3", htmlStr + "");
                    JSONObject json = new JSONObject(htmlStr);
                    // Both branches pass the server's info text on to hand; only a status other
                    // than "n" also closes this screen.
                    if (json.optString("status").equals("n")) {
                        Message msg = new Message();
                        msg.what = 99;
                        Bundle b = new Bundle();
                        b.putString("info", json.optString("info"));
                        msg.setData(b);
                        hand.sendMessage(msg);
                    } else {
                        Message msg = new Message();
                        msg.what = 99;
                        Bundle b = new Bundle();
                        b.putString("info", json.optString("info"));
                        msg.setData(b);
                        hand.sendMessage(msg);
                        // On success this screen and the existing UserManage instance are
                        // finished, and a new UserManage is started in their place.
                        finish();
                        UserManage.instance.finish();
                        Intent i = new Intent(UserInfo.this, UserManage.class);
                        startActivity(i);
                    }
                } catch (Exception e) {
                    networkError();
                }
            }
        });

    }

    /**
     * Created on the main thread when the activity is constructed, so handleMessage runs there and
     * may update views; only what 1 from doRequest is handled.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    Bundle b = msg.getData();
                    et_phone.setText(b.getString("member_mobile"));
                    et_name.setText(b.getString("member_name"));
                    level.setText(b.getString("level_name"));
                    card_num.setText(b.getString("member_card_no"));
                    et_cardID.setText(b.getString("member_idcard"));
                    birth_tv.setText(b.getString("member_birthday"));
                    // optString returns an empty string for a missing key, so these strings are
                    // never null. A status other than 1, 2 or 3 leaves the spinner selection and
                    // userState as they were.
                    if (b.getString("member_status").equals("1")) {
                        state.setSelection(0, true);
                        userState = "1";
                    } else if (b.getString("member_status").equals("2")) {
                        state.setSelection(1, true);
                        userState = "2";
                    } else if (b.getString("member_status").equals("3")) {
                        state.setSelection(2, true);
                        userState = "3";
                    }

                    // The sex is matched against the same localized strings used when saving, so a
                    // member saved with nv loads back with female selected. Any other value, such
                    // as "-", selects the neutral gender label.
                    if (b.getString("member_sex").equals(getResources().getString(R.string.nan))) {
                        genderNum = 1;
                        female.setTextColor(Color.parseColor("#515151"));
                        gender.setTextColor(Color.parseColor("#515151"));
                        male.setTextColor(Color.parseColor("#ffffff"));
                        gender.setBackgroundColor(Color.parseColor("#ffffff"));
                        female.setBackgroundColor(Color.parseColor("#ffffff"));
                        male.setBackgroundColor(Color.parseColor("#e64e40"));
                    } else if (b.getString("member_sex").equals(getResources().getString(R.string.nv))) {
                        genderNum = 2;
                        female.setTextColor(Color.parseColor("#ffffff"));
                        gender.setTextColor(Color.parseColor("#515151"));
                        male.setTextColor(Color.parseColor("#515151"));
                        gender.setBackgroundColor(Color.parseColor("#ffffff"));
                        female.setBackgroundColor(Color.parseColor("#e64e40"));
                        male.setBackgroundColor(Color.parseColor("#ffffff"));
                    } else {
                        genderNum = 3;
                        gender.setTextColor(Color.parseColor("#ffffff"));
                        female.setTextColor(Color.parseColor("#515151"));
                        male.setTextColor(Color.parseColor("#515151"));
                        gender.setBackgroundColor(Color.parseColor("#e64e40"));
                        female.setBackgroundColor(Color.parseColor("#ffffff"));
                        male.setBackgroundColor(Color.parseColor("#ffffff"));
                    }
                    break;
            }
        }
    };
}
