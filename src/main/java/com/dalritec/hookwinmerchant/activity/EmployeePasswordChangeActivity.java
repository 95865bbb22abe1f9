/*
 * Lets the user type an employee password and returns it to the calling screen. The current value
 * arrives in the "mpassword" extra and is shown for editing. Confirming trims it and rejects an
 * empty value with a toast. Otherwise it puts the value back on the same incoming intent and
 * finishes with result code 14, the code EmployeeDataActivity checks for its password row.
 */
package com.dalritec.hookwinmerchant.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.dalritec.hookwinmerchant.BaseActivity;
import com.dalritec.hookwinmerchant.R;

public class EmployeePasswordChangeActivity extends BaseActivity {
    EditText et_password;
    String mpassword="";
    Intent intent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.employee_password_change_activity);
        initData();
        initView();
    }

    public void initData(){
        intent=getIntent();
        mpassword=intent.getStringExtra("mpassword");
    }
    public void initView(){
        TextView tv_title=(TextView) findViewById(R.id.top_title);//标题
        tv_title.setText(getResources().getString(R.string.yuangmm));
        Button btn_backto = (Button) findViewById(R.id.top_backto);//取消
        btn_backto.setText(getResources().getString(R.string.qux));
        TextView tv_ok=(TextView) findViewById(R.id.top_extra);//确定
        tv_ok.setVisibility(View.VISIBLE);
        tv_ok.setText(getResources().getString(R.string.qued));

        et_password=(EditText) findViewById(R.id.et_epasswordca_password);//密码
        et_password.setText(mpassword);
        tv_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Trimmed first, so a password of only spaces counts as empty and the screen stays
                // open.
                mpassword=et_password.getText().toString().trim();
                if(TextUtils.isEmpty(mpassword)) {
                    et_password.requestFocus();
                    Toast.makeText(EmployeePasswordChangeActivity.this, getResources().getString(R.string.mimbnwk), Toast.LENGTH_SHORT).show();
                }else{
                    // The launching intent is reused as the reply, and code 14 equals the parent's
                    // request code, which the parent requires before reading it.
                    intent.putExtra("mpassword",mpassword);
                    setResult(14,intent);
                    finish();
                }
            }
        });
    }
}
