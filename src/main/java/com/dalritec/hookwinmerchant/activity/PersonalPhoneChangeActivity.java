/*
 * Edits up to three phone numbers taken from the comma-separated "mphone" extra and returns the
 * rebuilt list to the caller with result code 13. initData splits the incoming list and records
 * its size in num. initView puts the first three entries into the edit fields. On confirm, setok
 * joins the non-empty fields, appends any entries beyond the third, checks each field against
 * telRegex and only then returns the list.
 */
package com.dalritec.hookwinmerchant.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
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

public class PersonalPhoneChangeActivity extends BaseActivity {
    EditText et_1, et_2, et_3;
    List<String> list_phone;
    /**
     * num is the size of the incoming list; it is set once in initData and never changed by edits.
     */
    String mphone = "", phone1, phone2, phone3;
    int num = 0;
    Intent intent;

    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {

            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.personal_phone_change_activity);
        initData();
        initView();
        initLoad();
    }

    private void initData() {
        list_phone = new ArrayList<String>();
        intent = getIntent();
        mphone = intent.getStringExtra("mphone");
        // An empty extra leaves the list empty, so num is 0; otherwise "111,222" splits into 2
        // entries.
        if (!mphone.equals("")) {
            list_phone = conversion(mphone.split(","));
        }
        num = list_phone.size();
        Log.d("lxm", "num=" + num);
    }

    private void initView() {
        TextView tv_title = (TextView) findViewById(R.id.top_title);
        tv_title.setText(getResources().getString(R.string.shoujhm));
        Button btn_backto = (Button) findViewById(R.id.top_backto);
        btn_backto.setText(getResources().getString(R.string.qux));
        TextView tv_ok = (TextView) findViewById(R.id.top_extra);
        tv_ok.setVisibility(View.VISIBLE);
        tv_ok.setText(getResources().getString(R.string.qued));

        et_1 = (EditText) findViewById(R.id.et_pphomeca_1);
        et_2 = (EditText) findViewById(R.id.et_pphomeca_2);
        et_3 = (EditText) findViewById(R.id.et_pphomeca_3);

        // A field is filled only when its position exists in the list; missing positions stay
        // blank.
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

    private void initLoad() {

    }

    /**
     * Copies the split array into a mutable list, keeping the order.
     */
    private List<String> conversion(String[] s) {
        List<String> list = new ArrayList<String>();
        for (int i = 0; i < s.length; i++) {
            list.add(s[i]);
        }
        return list;
    }

    private void setok() {
        // n counts the non-empty fields, so only the first kept number is added without a leading
        // comma. Example: fields "", "222", "333" give "222,333".
        int n = 0;
        mphone = "";
        phone1 = et_1.getText().toString().trim();
        phone2 = et_2.getText().toString().trim();
        phone3 = et_3.getText().toString().trim();
        if (!phone1.equals("") || phone1 == null) {
            if (++n == 1)
                mphone = mphone + phone1;
            else
                mphone = mphone + "," + phone1;
        }
        if (!phone2.equals("") || phone2 == null) {
            if (++n == 1)
                mphone = mphone + phone2;
            else
                mphone = mphone + "," + phone2;
        }
        if (!phone3.equals("") || phone3 == null) {
            if (++n == 1)
                mphone = mphone + phone3;
            else
                mphone = mphone + "," + phone3;
        }
        // When all three fields are blank, the toast is shown and the screen stays open with no
        // result.
        if (n == 0) {
            Toast.makeText(this, getResources().getString(R.string.bixtxyghm), Toast.LENGTH_SHORT).show();
        } else {
            // Entries from index 3 onward were never shown, so they are appended unchanged; input
            // "a,b,c,d" keeps ",d" at the end.
            if (num > 3) {
                for (int i = 3; i < list_phone.size(); i++) {
                    mphone = mphone + "," + list_phone.get(i);
                }
            }
            // Each non-empty field must match telRegex. The first one that fails shows a toast and
            // nothing is returned; mphone is rebuilt from scratch on the next tap.
            if (!phone1.matches(telRegex) && !phone1.equals("")) {
                ToastUtils.show(this,getResources().getString(R.string.qingsrzqdsjh));
            } else if (!phone2.matches(telRegex) && !phone2.equals("")) {
                ToastUtils.show(this,getResources().getString(R.string.qingsrzqdsjh));
            } else if (!phone3.matches(telRegex) && !phone3.equals("")) {
                ToastUtils.show(this,getResources().getString(R.string.qingsrzqdsjh));
            } else {
                // Reuses the launching intent as the result data; PersonalDataActivity accepts the
                // list only with result code 13.
                intent.putExtra("mphone", mphone);
                setResult(13, intent);
                finish();
            }
        }
    }

    /**
     * Starts a thread that sleeps 2000 ms and then posts message 13 to the handler.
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
}
