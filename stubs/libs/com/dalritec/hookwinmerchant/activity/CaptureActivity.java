/*
 * Stands in for the barcode scanner screen (CaptureActivity) that the app starts; the scanner
 * library is not available, and there is no camera here. A small replacement written for this
 * project: the code is typed into a field and confirmed with a button, and goes back the way each
 * caller expects (extra "Scan"): "NewGoods" gets result 2 with extra "code"; "CollectMoney" opens
 * SearchGoods with type "CaptureActivity" and the code.
 */
package com.dalritec.hookwinmerchant.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.dalritec.hookwinmerchant.R;

public class CaptureActivity extends Activity {

	private EditText code;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.capture_activity);
		code = (EditText) findViewById(R.id.capture_code);
		Button ok = (Button) findViewById(R.id.capture_ok);
		ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				scanned(code.getText().toString().trim());
			}
		});
	}

	private void scanned(String text) {
		if (text.equals("")) {
			Toast.makeText(this, getResources().getString(R.string.h7_qingsrtm), Toast.LENGTH_SHORT).show();
			return;
		}
		String scan = getIntent().getStringExtra("Scan");
		if ("NewGoods".equals(scan)) {
			Intent data = new Intent();
			data.putExtra("code", text);
			setResult(2, data);
		} else if ("CollectMoney".equals(scan)) {
			Intent i = new Intent(this, SearchGoods.class);
			i.putExtra("type", "CaptureActivity");
			i.putExtra("code", text);
			startActivity(i);
		}
		finish();
	}
}
