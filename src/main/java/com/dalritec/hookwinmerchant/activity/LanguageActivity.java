/*
 * Shows a two-entry language list, marks the entry that matches the stored language, and saves the
 * tapped choice before moving on. onCreate reads the stored language, with "zh" as the default,
 * and builds the views and adapter around an empty list. It then adds both entries and posts
 * message 2 so the handler refreshes the adapter. A tap stores the entry's id under "language". It
 * opens HomePager when languageOk() is true, or LoginActivity otherwise, and then finishes this
 * screen.
 */
package com.dalritec.hookwinmerchant.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dalritec.hookwinmerchant.BaseActivity;
import com.dalritec.hookwinmerchant.R;
import com.dalritec.hookwinmerchant.adapter.EmployeeDataAdapter;
import com.dalritec.hookwinmerchant.model.EmployeeData;
import com.dalritec.hookwinmerchant.util.PreferencesUtils;

import java.util.ArrayList;
import java.util.List;

public class LanguageActivity extends BaseActivity {

	// 列表
	ListView lv_list;
	// 适配器
	EmployeeDataAdapter dataAdapter;
	// 数据集合
	List<EmployeeData> list_language;

	// 跳转
	Intent intent;
	EmployeeData data;
	// 语言选择
	String mLanguage = "";

	/**
	 * Created as a field, so it is bound to the thread running onCreate; only message 2 does
	 * anything, a refresh of the list.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			// 语言
			case 2:
				dataAdapter.notifyDataSetChanged();
				break;
			default:
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.language_activity);
		initData();
		initView();
		addLanguages();
	}

	public void initData() {
		// A null or an empty stored value both fall back to "zh".
		if (PreferencesUtils.getString(this, "language") != null
				&& !PreferencesUtils.getString(this, "language").equals("")) {
			mLanguage = PreferencesUtils.getString(this, "language");
		} else {
			mLanguage = "zh";
		}
		list_language = new ArrayList<EmployeeData>();
	}

	public void initView() {
		TextView tv_title = (TextView) findViewById(R.id.top_title);
		tv_title.setText(getResources().getString(R.string.yuy));
		Button btn_backto = (Button) findViewById(R.id.top_backto);
		btn_backto.setText(getResources().getString(R.string.qux));
		// The back button and its arrow are both shown only when languageOk() returns true.
		btn_backto.setVisibility(languageOk() ? View.VISIBLE : View.GONE);
		ImageView img_back = (ImageView) findViewById(R.id.top_backto_img);
		img_back.setVisibility(!languageOk() ? View.GONE : View.VISIBLE);

		lv_list = (ListView) findViewById(R.id.lv_la_list);
		dataAdapter = new EmployeeDataAdapter(this, list_language);
		lv_list.setAdapter(dataAdapter);
		lv_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The tapped entry's mid is "zh" or "en", the ids set in addLanguages.
				mLanguage = list_language.get(position).getMid();
				PreferencesUtils.putString(LanguageActivity.this, "language",
						mLanguage);
				if (languageOk()) {
					// When other activities sit below this one, the HomePager held in
					// HomePager.instance is finished before a new one is started.
					if (!isTaskRoot()) {
						HomePager.instance.finish();
					}
					Intent intent = new Intent(LanguageActivity.this,
							HomePager.class);
					startActivity(intent);
				} else {
					Intent intent = new Intent(LanguageActivity.this,
							LoginActivity.class);
					startActivity(intent);
				}
				finish();

			}
		});

	}

	public void addLanguages() {

		data = new EmployeeData();
		data.setMid("zh");
		// Only the entry equal to mLanguage is marked. For example, a stored "en" marks English
		// alone, and any other stored value marks neither entry.
		data.setMchange(mLanguage.equals("zh") ? true : false);
		data.setName("中文");
		list_language.add(data);

		data = new EmployeeData();
		data.setMid("en");
		data.setMchange(mLanguage.equals("en") ? true : false);
		data.setName("English");
		list_language.add(data);

		// The message is posted, so the refresh runs after onCreate returns, when both entries are
		// already in the list.
		handler.sendEmptyMessage(2);
	}

}
