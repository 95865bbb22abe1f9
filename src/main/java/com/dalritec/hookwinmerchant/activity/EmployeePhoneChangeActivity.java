/*
 * Lets the user edit up to three phone numbers for an employee and returns them to the caller as
 * one comma-separated string. The numbers arrive the same way, in the "mphone" extra. onCreate
 * runs initData, which splits the extra into list_phone and stores its length in num. It then runs
 * initView, which fills the three fields from the first three entries and wires the confirm button
 * to setok. setok rebuilds the string from the non-empty fields and appends any entries past the
 * third. It checks each non-empty field against telRegex and, only when all pass, returns the
 * string with result code 13.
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
import com.dalritec.hookwinmerchant.util.ToastUtils;

import java.util.ArrayList;
import java.util.List;

/** 更改员工手机号码 */
public class EmployeePhoneChangeActivity extends BaseActivity {

    Intent intent;
    /**
     * Holds the incoming comma-separated numbers until setok replaces it with the string rebuilt
     * from the fields.
     */
    String mphone = "";
    String phone1;
    String phone2;
    String phone3;
    List<String> list_phone;
    EditText et_1;
    EditText et_2;
    EditText et_3;
    /**
     * Count of numbers received, fixed in initData; setok reads it to decide whether entries past
     * the third must be carried over.
     */
    int num = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.employee_phone_change_activity);

        initData();
        initView();
        initLoad();

    }

    /** 初始化数据 */
    private void initData() {
        list_phone = new ArrayList<>();
        intent = getIntent();
        mphone = intent.getStringExtra("mphone");
        // Splitting an empty string yields a one-element list holding "", so this check keeps num
        // at 0 and leaves all three fields blank.
        if (!mphone.equals("")) {
            list_phone = conversion(mphone.split(","));
        }
        num = list_phone.size();
    }

    /** 初始化控件 */
    private void initView() {

        TextView tv_title = (TextView) findViewById(R.id.top_title);
        tv_title.setText(getResources().getString(R.string.shoujhm));
        Button btn_backto = (Button) findViewById(R.id.top_backto);
        btn_backto.setText(getResources().getString(R.string.qux));
        TextView tv_ok = (TextView) findViewById(R.id.top_extra);
        tv_ok.setVisibility(View.VISIBLE);
        tv_ok.setText(getResources().getString(R.string.qued));
        et_1 = (EditText) findViewById(R.id.et_ephoneca_1);
        et_2 = (EditText) findViewById(R.id.et_ephoneca_2);
        et_3 = (EditText) findViewById(R.id.et_ephoneca_3);

        // Each field takes the entry at its index only when the list is long enough; with num 2
        // the third field stays blank.
        phone1 = num > 0 ? "" + list_phone.get(0) : "";
        phone2 = num > 1 ? "" + list_phone.get(1) : "";
        phone3 = num > 2 ? "" + list_phone.get(2) : "";
        et_1.setText(phone1);
        et_2.setText(phone2);
        et_3.setText(phone3);

        tv_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setok();
            }
        });

    }

    /** 访问数据 */
    private void initLoad() {

    }

    /** 转换 */
    private List<String> conversion(String[] ss) {
        List<String> list = new ArrayList<>();
        for (int i = 0; i < ss.length; i++) {
            list.add(ss[i]);
        }
        return list;
    }

    /** 点击确认 */
    private void setok() {
        // n counts the non-empty fields seen so far, so only the first one is added without a
        // leading comma.
        mphone = "";
        int n = 0;
        phone1 = et_1.getText().toString().trim();
        phone2 = et_2.getText().toString().trim();
        phone3 = et_3.getText().toString().trim();

        // With fields "", "b" and "c", the first block is skipped, n reaches 1 at the second field
        // giving "b", then 2 at the third giving "b,c".
        if (!phone1.equals("") || phone1 == null) {
            n++;
            if (n == 1) {
                mphone = mphone + phone1;
            } else {
                mphone = mphone + "," + phone1;
            }
        }
        if (!phone2.equals("") || phone2 == null) {
            n++;
            if (n == 1) {
                mphone = mphone + phone2;
            } else {
                mphone = mphone + "," + phone2;
            }
        }
        if (!phone3.equals("") || phone3 == null) {
            n++;
            if (n == 1) {
                mphone = mphone + phone3;
            } else {
                mphone = mphone + "," + phone3;
            }
        }

        // All three fields blank shows a toast asking for a number and leaves the activity open.
        if (n == 0) {
            Toast.makeText(
                    EmployeePhoneChangeActivity.this,
                    getResources().getString(R.string.bixtxyghm),
                    Toast.LENGTH_SHORT).show();
        } else {
            // 保留第三个以后的号码
            if (num > 3) {
                // Entries from index 3 on were never shown, so they are appended unchanged;
                // receiving "a,b,c,d" with fields "a", "" and "c" yields "a,c,d".
                for (int i = 3; i < list_phone.size(); i++) {
                    mphone = mphone + "," + list_phone.get(i);
                }
            }

            // Blank fields skip the format check; the first field that fails shows a toast and
            // stops, so nothing is returned until it is corrected.
            if (!phone1.matches(telRegex) && !phone1.equals("")) {
                ToastUtils.show(this, getResources().getString(R.string.qingsrzqdsjh));
            } else if (!phone2.matches(telRegex) && !phone2.equals("")) {
                ToastUtils.show(this, getResources().getString(R.string.qingsrzqdsjh));
            } else if (!phone3.matches(telRegex) && !phone3.equals("")) {
                ToastUtils.show(this, getResources().getString(R.string.qingsrzqdsjh));
            } else {
                // The result is written onto the intent that launched this activity, so the caller
                // reads "mphone" back from the returned data.
                intent.putExtra("mphone", mphone);
                setResult(13, intent);
                finish();
            }
        }

    }

    /** 等待数据 */
    private void doNextSleepQuestion() {
        Thread mThread = new Thread() {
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
        };
        mThread.start();
    }

    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {

            }
        }
    };
}
