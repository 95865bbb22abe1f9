/*
 * Offers three fixed employee states with ids "1", "2" and "3" and returns the one the user picks.
 * initData reads the current state from "mstate" and turns it into selectedPosition. postData
 * builds the three rows locally, flagging the current one, then posts message 2 so the handler
 * refreshes the adapter. Tapping any row other than the current one returns its id with result
 * code 16.
 */
package com.dalritec.hookwinmerchant.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.dalritec.hookwinmerchant.BaseActivity;
import com.dalritec.hookwinmerchant.R;
import com.dalritec.hookwinmerchant.adapter.EmployeeDataAdapter;
import com.dalritec.hookwinmerchant.model.EmployeeData;

import java.util.ArrayList;
import java.util.List;

/** 更改员工状态 */
public class EmployeeStateChangeActivity extends BaseActivity {

    String mstate = "1";
    ListView lv_list;
    EmployeeData data;
    EmployeeDataAdapter dataAdapter;
    List<EmployeeData> list_state;
    Intent intent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.employee_state_change_activity);

        initData();
        initView();
        postData();

    }

    /** 初始化数据 */
    public void initData() {
        intent = getIntent();
        mstate = intent.getStringExtra("mstate");
        // The extra must hold "1", "2" or "3"; subtracting one gives the row index, so "2" maps to
        // position 1, the second row built in postData.
        selectedPosition = Integer.valueOf(mstate) - 1;
        list_state = new ArrayList<>();
    }

    /** 初始化控件 */
    public void initView() {

        TextView tv_title = (TextView) findViewById(R.id.top_title);
        tv_title.setText(getResources().getString(R.string.yuangzt));
        Button btn_backto = (Button) findViewById(R.id.top_backto);
        btn_backto.setText(getResources().getString(R.string.qux));

        lv_list = (ListView) findViewById(R.id.lv_estateca_list);

        dataAdapter = new EmployeeDataAdapter(this, list_state);

        lv_list.setAdapter(dataAdapter);

        lv_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                // Tapping the current state's row does nothing; any other row returns its id and
                // closes.
                if (selectedPosition != position) {
                    mstate = list_state.get(position).getMid();
                    Log.d("app_debug", "1mstate=" + mstate);

                    intent.putExtra("mstate", mstate);
                    setResult(16, intent);
                    finish();
                }
            }
        });

    }

    /**
     * This initial 0 is overwritten in initData, which onCreate calls after field initializers
     * have run.
     */
    int selectedPosition = 0;

    /**
     * Rows must be added in id order, because selectedPosition assumes the row index equals the id
     * minus one.
     */
    public void postData() {
        data = new EmployeeData();
        data.setMid("1");
        data.setMchange(
                mstate.equals("1"));
        data.setName(getResources().getString(R.string.jih));
        list_state.add(data);

        data = new EmployeeData();
        data.setMid("2");
        data.setMchange(
                mstate.equals("2"));
        data.setName(getResources().getString(R.string.dongj));
        list_state.add(data);

        data = new EmployeeData();
        data.setMid("3");
        data.setMchange(
                mstate.equals("3"));
        data.setName(getResources().getString(R.string.jingy));
        list_state.add(data);

        // The adapter refresh runs as a message on the main thread's queue, after the list has
        // been filled.
        handler.sendEmptyMessage(2);
    }

    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 2:
                    dataAdapter.notifyDataSetChanged();
                    break;
            }
        }
    };
}
