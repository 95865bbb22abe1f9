/*
 * Adds a new goods entry in the background, uploading up to three pictures first. onHandleIntent
 * copies the ids from preferences and the goods fields from the intent extras into fields. With no
 * pictures it posts the goods form at once; otherwise it starts a chain on handler. Each handler
 * step uploads one picture, each accepted upload appends its URL to picture_urls and sends the
 * next step, and after the last picture, step 3 posts the goods form. Failures and the final goods
 * response cancel the dialog on NewGoods.instance and show a toast on the main thread.
 */
package com.dalritec.hookwinmerchant.service;

import android.app.IntentService;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.dalritec.hookwinmerchant.R;
import com.dalritec.hookwinmerchant.activity.NewGoods;
import com.dalritec.hookwinmerchant.sys.Constant;
import com.dalritec.hookwinmerchant.util.PreferencesUtils;
import com.dalritec.hookwinmerchant.util.Sign;
import com.dalritec.hookwinmerchant.util.SignPut;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;

import java.io.File;
import java.io.IOException;

import org.json.JSONObject;

public class UploadService extends IntentService {
	/**
	 * Used only for the final goods post; pictures go through OkHttpUtils instead.
	 */
	OkHttpClient mOkHttpClient = new OkHttpClient();
	/**
	 * Goods fields copied from the extras; of these, only picture_urls starts with a value, and it
	 * collects the uploaded picture URLs joined by commas.
	 */
	String parent_id, type_id, goods_name, goods_code, goods_price,
			goods_listprice, goods_min_price, goods_member_price, goods_size,
			goods_nick, unit_id, status,picture_urls = "";
	String shop_id, trader_id, user_id;
	/**
	 * Number of pictures, 0 to 3, taken from the size extra; onPictureUploaded compares it with
	 * uploadStep to decide when the chain ends.
	 */
	int size;
	String file1 = "" ;
	/**
	 * doRequestPic joins each file name to its filePath directory with new File(filePath,
	 * filename).
	 */
	String  file2="",file3 = "", filePath1 = "", filePath2 = "", filePath3 = "" ;
	/**
	 * Counts the picture uploads started, and doubles as the next message code: after picture 1 it
	 * is 1, which selects picture 2.
	 */
	int uploadStep = 0;
	/**
	 * Last img_url returned; doRequest only logs it, while the form sends picture_urls.
	 */
	String picture="";

	public UploadService() {
		super("UploadService");

	}

	@Override 
	protected void onHandleIntent(Intent intent) {

		shop_id = PreferencesUtils.getString(this, Constant.USER_SHOP_IDS);
		trader_id = PreferencesUtils.getString(this, Constant.TRADER_ID);
		user_id = PreferencesUtils.getString(this, Constant.USER_ID);
		parent_id = intent.getStringExtra("parent_id");
		type_id = intent.getStringExtra("type_id");
		goods_name = intent.getStringExtra("goods_name");
		goods_code = intent.getStringExtra("goods_code");
		goods_price = intent.getStringExtra("goods_price");
		goods_listprice = intent.getStringExtra("goods_listprice");
		goods_min_price = intent.getStringExtra("goods_min_price");
		goods_member_price = intent.getStringExtra("goods_member_price");
		goods_size = intent.getStringExtra("goods_size");
		goods_nick = intent.getStringExtra("goods_nick");
		unit_id = intent.getStringExtra("unit_id");
		status = intent.getStringExtra("status");

		// The size extra must be present, since equals on null throws; a value outside 0 to 3
		// leaves size and the file fields as they were.
		if (intent.getStringExtra("size").equals("0")) {
			// 上传无图片
			doRequest();
			size = 0;
		} else if (intent.getStringExtra("size").equals("1")) {
			// 有1张图片
			size = 1;
			file1 = intent.getStringExtra("file1");
			filePath1 = intent.getStringExtra("filePath1");
		} else if (intent.getStringExtra("size").equals("2")) {
			// 有2张图片
			size = 2;
			file1 = intent.getStringExtra("file1");
			file2 = intent.getStringExtra("file2");
			filePath1 = intent.getStringExtra("filePath1");
			filePath2 = intent.getStringExtra("filePath2");
		} else if (intent.getStringExtra("size").equals("3")) {
			// 有3张图片
			size = 3;
			file1 = intent.getStringExtra("file1");
			file2 = intent.getStringExtra("file2");
			file3 = intent.getStringExtra("file3");
			filePath1 = intent.getStringExtra("filePath1");
			filePath2 = intent.getStringExtra("filePath2");
			filePath3 = intent.getStringExtra("filePath3");

		}
		// 开始上传
		if (size > 0) {
			// onHandleIntent returns right after this; the uploads go on in handler messages and
			// network callbacks.
			handler.sendEmptyMessage(uploadStep);
		}
	}

	/**
	 * Bound to the looper of the thread that constructs the service; messages 0, 1 and 2 each
	 * start one picture upload and 3 posts the goods form.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 0:
				Log.d("lxm","...............0...........");
				// Set before the upload, so onPictureUploaded sees the number of the picture that
				// just finished.
				uploadStep = 1;
				doRequestPic(file1,filePath1);
				break;
			case 1:
				Log.d("lxm","...............1..........");
				uploadStep = 2;
				doRequestPic(file2,filePath2);
				break;
			case 2:
				Log.d("lxm","...............2..........");
				uploadStep = 3;
				doRequestPic(file3,filePath3);
				break;
			case 3:
				Log.d("lxm","...............3..........");
				doRequest();
				
				break;
			}

		};
	};


	/**
	 * Uploads one picture as the multipart field files; UploadCallback then continues or ends the
	 * whole job.
	 */
	private void doRequestPic(String filename, String filePath) {
		Log.d("lxm","filename="+filename +",,,,,,,filePath="+filePath);
		String sign;
		shop_id = PreferencesUtils.getString(this, Constant.USER_SHOP_IDS);
		trader_id = PreferencesUtils.getString(this, Constant.TRADER_ID);
		user_id = PreferencesUtils.getString(this, Constant.USER_ID);

		// 生成sign
		String signText = SignPut.put("appid", "android") + SignPut.put("shop_id", shop_id)
				+ SignPut.put("trader_id", trader_id) + SignPut.put("user_id", user_id);
		// The picture sign covers only appid, shop_id, trader_id and user_id, in that order, not
		// the file.
		sign = Sign.sign(signText);

		File file = new File(filePath, filename);
		OkHttpUtils.post()
				.addFile("files", filename, file)
				.url(Constant.DALRITEC_URL + Constant.UPLOAD_PIC)
				.addParams("appid", "android")
				.addParams("sign", sign)
				.addParams("user_id", user_id)
				.addParams("shop_id", shop_id)
				.addParams("trader_id", trader_id)
				.build()
				.execute(new UploadCallback());
	}

	public class UploadCallback extends StringCallback {

		@Override
		public void onBefore(Request request) {
			super.onBefore(request);
			Log.d("lxm", ".........sb...................." + request);
		}

		@Override
		public void onAfter() {
			super.onAfter();
			Log.d("lxm", ".........sb3....................");
		}

		@Override
		public void onError(Request request, Exception e) {
			// A network error ends the chain: no further step is sent and the goods form is never
			// posted.
			failed();
		}

		@Override
		public void onResponse(String response) {
			try {
				
				Log.d("lxm", ""+response);
				JSONObject json = new JSONObject(response);
				// optString returns an empty string when status is missing, so only an explicit n
				// counts as a failed upload; this branch sends no further step.
				if (json.optString("status").equals("n")) {
					// 上传图片失败
					NewGoods.instance.pd.cancel();
					showToastByRunnable(
							UploadService.this,
							getResources().getString(R.string.tupscsb));
				} else {
					picture = json.optString("img_url");
					Log.d("lxm", "picture_urls1="+json.optString("img_url"));
					onPictureUploaded(json.optString("img_url"));
				}
			} catch (Exception e) {
				failed();
			}

		}

		@Override
		public void inProgress(float progress) {

		}
	}

	/**
	 * Adds a comma only before pictures after the first. With size 2: picture 1 gives a, 1 < 2
	 * sends step 1; picture 2 makes a,b, 2 < 2 fails, so message 3 posts the form.
	 */
	public void onPictureUploaded(String pic) {
		String pic1="";
		if(uploadStep==1){
			pic1=pic;
		}else{
			pic1="," + pic;
		}
		picture_urls = picture_urls + pic1;
		Log.d("lxm", "picture_urls"+picture_urls);
		if (uploadStep < size) {
			handler.sendEmptyMessage(uploadStep);
		} else {
			handler.sendEmptyMessage(3);
		}
	}

	/**
	 * Posts the goods form to NEW_GOODS; the response cancels the dialog, then either toasts the
	 * failure or toasts success and finishes NewGoods.
	 */
	private void doRequest() {
		if (size == 0) {
			picture = "";
		} else {
			Log.d("lxm", "picture ="+picture);
		}

		// 生成sign
		String signText = SignPut.put("appid", "android")
				+ SignPut.put("goods_code", goods_code)
				+ SignPut.put("goods_listprice", goods_listprice)
				+ SignPut.put("goods_member_price", goods_member_price)
				+ SignPut.put("goods_min_price", goods_min_price)
				+ SignPut.put("goods_name", goods_name)
				+ SignPut.put("goods_nick", goods_nick)
				+ SignPut.put("goods_price", goods_price)
				+ SignPut.put("goods_size", goods_size)
				+ SignPut.put("parent_id", parent_id)
				+ SignPut.put("picture_urls", picture_urls)
				+ SignPut.put("shop_id", shop_id) + SignPut.put("status", status)
				+ SignPut.put("trader_id", trader_id) + SignPut.put("type_id", type_id)
				+ SignPut.put("unit_id", unit_id) + SignPut.put("user_id", user_id);
		// The signed text holds exactly the 17 fields the form posts below, keys in alphabetical
		// order; a field added to one list but not the other makes them differ.
		String sign = Sign.sign(signText);

		FormEncodingBuilder builder = new FormEncodingBuilder();
		builder.add("appid", "android");
		builder.add("parent_id", parent_id);
		builder.add("picture_urls", picture_urls);
		builder.add("sign", sign);
		builder.add("user_id", user_id);
		builder.add("shop_id", shop_id);
		builder.add("trader_id", trader_id);
		builder.add("type_id", type_id);
		builder.add("goods_name", goods_name);
		builder.add("goods_code", goods_code);
		builder.add("goods_price", goods_price);
		builder.add("goods_listprice", goods_listprice);
		builder.add("goods_min_price", goods_min_price);
		builder.add("goods_member_price", goods_member_price);
		builder.add("goods_size", goods_size);
		builder.add("goods_nick", goods_nick);
		builder.add("unit_id", unit_id);
		builder.add("status", status);
		Request request = new Request.Builder().url(Constant.DALRITEC_URL + Constant.NEW_GOODS)
				.post(builder.build()).build();

		// enqueue runs these callbacks on an OkHttp worker thread, which is why the toasts go
		// through showToastByRunnable.
		mOkHttpClient.newCall(request).enqueue(new com.squareup.okhttp.Callback() {
			@Override
			public void onFailure(Request request, IOException e) {
				failed();
			}

			@Override
			public void onResponse(Response response) {
				try {
					
					String htmlStr = response.body().string();
					Log.d("home", "" + htmlStr);
					JSONObject json = new JSONObject(htmlStr);
					if (json.optString("status").equals("n")) {
						NewGoods.instance.pd.cancel();
						showToastByRunnable(UploadService.this, getResources()
								.getString(R.string.xingzspsb));

					} else {
						showToastByRunnable(UploadService.this, getResources()
								.getString(R.string.xingzspcg));
						NewGoods.instance.pd.cancel();
						NewGoods.instance.finish();
					}
				} catch (Exception e) {
					failed();
				}
			}
		});
	}

	/** 网络异常或返回的不是数据：关掉新增商品的等待框并提示 */
	private void failed() {
		NewGoods.instance.pd.cancel();
		showToastByRunnable(UploadService.this, getResources().getString(R.string.wangluoyc));
	}

	/**
	 * Posts to the main looper, so callers on OkHttp worker threads, running after onHandleIntent
	 * has returned, can still show a toast.
	 */
	private void showToastByRunnable(final IntentService context,
			final CharSequence text) {
		Handler handler = new Handler(Looper.getMainLooper());
		handler.post(new Runnable() {

			@Override
			public void run() {
				Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
			}
		});
	}
}
