/*
 * Checks a server for a newer app version, offers it in a dialog, downloads the APK to external
 * storage and starts the installer only if the APK is signed like the running app. checkUpdateInfo
 * posts a signed form through OkHttp, and its callback compares app_version_id with the installed
 * versionCode. Results reach the UI as codes posted to mHandler, which shows dialogs and toasts
 * and drives the progress bar. The download runs on its own thread, reporting through the DOWN_*
 * codes and sharing apkUrl, saveFileName, progress and interceptFlag with the handler. Paths that
 * end without an install call noUpdate, which notifies the registered CheckOverCallBack.
 */
package com.dalritec.hookwinmerchant.versionupdate;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dalritec.hookwinmerchant.R;
import com.dalritec.hookwinmerchant.util.PreferencesUtils;
import com.dalritec.hookwinmerchant.util.Sign;
import com.dalritec.hookwinmerchant.util.SignPut;
import com.squareup.okhttp.Call;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.HashSet;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateController {
	public OkHttpClient mOkHttpClient = new OkHttpClient();

	/**
	 * Codes posted by the download thread; they do not collide with the 101–105 codes used by the
	 * version check.
	 */
	private static final int DOWN_UPDATE = 1;
	private static final int DOWN_OVER = 2;
	private static final int DOWN_SD = 3;
	/**
	 * Read again from preferences on every checkUpdateInfo call, then both signed and sent as form
	 * fields.
	 */
	String trader_id = "";
	String shop_id = "";
	String user_id = "";
	/**
	 * Receives the raw server response when a newer version is found; getLocalVersion reads it
	 * back.
	 */
	private static final String VERSION_FILE = "version.htm";

	/**
	 * Checked after each chunk of the download loop; it is set by the Cancel button and at end of
	 * stream.
	 */
	private boolean interceptFlag = false;
	private String projectName = "hkwsh";
	private ProgressBar mProgress;
	private String updateMsg = "有最新的软件包哦，亲快下载吧~";
	private String apkUrl = "";
	private String savePath = "";
	private String adSavePath = "";
	private String saveFileName = "";
	private Thread downLoadThread;

	/**
	 * Installed version code from the package manager; it falls back to 0 when the lookup fails,
	 * so any positive server version then counts as newer.
	 */
	int versionCode;
	String versionName;

	Context mContext;

	public UpdateController(Context context) {
		mContext = context;
		// Resolves to the external storage root followed by "/hkwsh/"; both the version file and
		// the downloaded APK live here.
		savePath = Environment.getExternalStorageDirectory().toString() + "/"
				+ projectName + "/";
		adSavePath = savePath + "adimgs/";
		try {
			PackageInfo pi = mContext.getPackageManager().getPackageInfo(
					mContext.getPackageName(), 0);
			versionCode = pi.versionCode;
			versionName = pi.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			versionCode = 0;
			versionName = "0.0";
			e.printStackTrace();
		}
	}

	/**
	 * Called from noUpdate after "later", after a cancelled download, after a failed or unreadable
	 * check, after a signature mismatch, and after the "already latest" dialog.
	 */
	public interface CheckOverCallBack {
		void onNoUpdate();
	}

	CheckOverCallBack checkOverCB;

	public void setCheckOverCallBack(CheckOverCallBack cb) {
		checkOverCB = cb;
	}

	public interface OnAdUpdated {
		void onAdUpdated(JSONObject json);
	}

	OnAdUpdated adupdated;

	public void setOnAdUpdated(OnAdUpdated onu) {
		adupdated = onu;
	}

	private TextView processShowValue;
	/**
	 * Filled in by the network callback before UPDATE is posted, so these values are ready when
	 * showNoticeDialog copies them into the dialog.
	 */
	String newVersionNum = "";
	String newVersionSize = "";
	String newVersionContent = "";
	TextView tv_bb, tv_dx, tv_nr;

	/**
	 * Runs on the handler's thread in response to UPDATE; because the dialog cannot be cancelled,
	 * the user has to press either download or later.
	 */
	private void showNoticeDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle(mContext.getResources().getString(R.string.ruanjbbgx));
		
		builder.setCancelable(false);
		
		View dialog_v = LayoutInflater.from(mContext).inflate(
				R.layout.version_update_dialog, null);
		tv_bb = (TextView) dialog_v.findViewById(R.id.tv_version_bb);
		tv_dx = (TextView) dialog_v.findViewById(R.id.tv_version_dx);
		tv_nr = (TextView) dialog_v.findViewById(R.id.tv_version_nr);
		tv_bb.setText(newVersionNum);
		tv_dx.setText(newVersionSize);
		tv_nr.setText(newVersionContent);

		builder.setView(dialog_v);

		builder.setPositiveButton(
				mContext.getResources().getString(R.string.xiaz),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						showDownloadDialog();
					}
				});
		builder.setNegativeButton(
				mContext.getResources().getString(R.string.yihzs),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						noUpdate();
					}
				});
		AlertDialog noticeDialog = builder.create();
		noticeDialog.show();
	}

	/**
	 * Shown only when showIfLatest was requested and the server version is not newer. Besides the
	 * dialog, it posts a CUR_NEW toast and a NO_UPDATE message, so the callback fires while the
	 * dialog is still open.
	 */
	private void showNewDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setMessage(mContext.getResources().getString(
				R.string.nidbbyjszxdl));
		builder.setTitle(mContext.getResources().getString(R.string.tis));

		builder.setNegativeButton(
				mContext.getResources().getString(R.string.qux),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});

		AlertDialog noneNewDialog = builder.create();
		noneNewDialog.show();
		mHandler.sendEmptyMessage(CUR_NEW);
		mHandler.sendEmptyMessage(NO_UPDATE);
	}

	/**
	 * Bytes counted so far, written by the download thread and read by the handler on each
	 * DOWN_UPDATE.
	 */
	private long progress;

	/**
	 * The dialog is inflated and shown before downloadApk starts the thread. This ensures
	 * mProgress and processShowValue exist before the first DOWN_UPDATE arrives.
	 */
	private void showDownloadDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle(mContext.getResources().getString(R.string.ruanjbbgx));
		builder.setCancelable(false);
		
		View dialog_v = LayoutInflater.from(mContext).inflate(
				R.layout.progress, null);

		mProgress = (ProgressBar) dialog_v.findViewById(R.id.progress);
		processShowValue = (TextView) dialog_v
				.findViewById(R.id.processShowValue);

		builder.setView(dialog_v);

		builder.setNegativeButton(
				mContext.getResources().getString(R.string.qux),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// The loop stops after its current chunk, and the file stays on disk
						// incomplete.
						interceptFlag = true;
						noUpdate();
					}
				});
		AlertDialog downloadDialog = builder.create();
		downloadDialog.show();
		downloadApk();
	}

	private Runnable mdownApkRunnable = new Runnable() {
		@Override
		public void run() {
			HttpURLConnection conn = null;
			try {
				URL url = new URL(apkUrl);
				conn = (HttpURLConnection) url.openConnection();
				conn.setConnectTimeout(5000);
				// Asks for an unencoded body, so the reported content length matches the bytes
				// actually read.
				conn.setRequestProperty("Accept-Encoding", "identity");
				conn.connect();
				// This is -1 when the server sends no length. In that case the free-space check
				// passes, and the progress bar max becomes -1, which the handler treats as
				// unknown.
				int length = conn.getContentLength();

				conn.getResponseCode();
				InputStream is = conn.getInputStream();

				File file = new File(savePath);
				if (!file.exists()) {
					file.mkdir();
				}
				String apkPath = savePath + saveFileName;
				if (Environment.getExternalStorageState().equals(
						Environment.MEDIA_MOUNTED)) {
					// The download goes ahead only if the value returned by Utils.getSdCardSize is
					// at least the content length; otherwise a DOWN_SD toast is shown.
					long freeSpace = Utils.getSdCardSize(mContext);
					if (freeSpace >= length) {
						File apkFile = new File(apkPath);
						FileOutputStream fos = new FileOutputStream(apkFile);
						int count = 0;
						byte buf[] = new byte[1024];
						mProgress.setMax(length);
						// Stops at end of stream (then installs) or when the user cancels.
						do {
							int numread = is.read(buf);
							count += numread;
							progress = count;
							mHandler.sendEmptyMessage(DOWN_UPDATE);
							if (numread <= 0) {
								mHandler.sendEmptyMessage(DOWN_OVER);
								interceptFlag = true;
								break;
							}
							// Only the bytes read in this pass are written, so a short final chunk
							// is not padded.
							fos.write(buf, 0, numread);
						} while (!interceptFlag);
						fos.close();
						is.close();
					} else {
						mHandler.sendEmptyMessage(DOWN_SD);
					}
				} else {
					mHandler.sendEmptyMessage(DOWN_SD);
				}
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
				// An I/O failure, such as a timeout after 5000 ms, shows the same toast as missing
				// storage.
				mHandler.sendEmptyMessage(DOWN_SD);
			} finally {
				if (conn != null) {
					conn.disconnect();
				}
			}
		}
	};
	private static final int NO_UPDATE = 101;
	private static final int UPDATE = 102;
	private static final int NET_ERR = 103;
	private static final int CUR_NEW = 104;
	private static final int UPDATE_CHECK = 105;
	/**
	 * Moves work from the OkHttp callback and the download thread onto the handler's thread, where
	 * the dialogs, toasts and widgets are updated.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case DOWN_UPDATE:
				mProgress.setProgress((int) progress);
				String progressStr = "";
				if (mProgress.getMax() <= 0) {
					progressStr = progressStr + progress;
				} else {
					progressStr = progressStr + progress + "/"
							+ mProgress.getMax();
				}
				// The percentage uses long arithmetic with the multiply done first. For example,
				// 512000 bytes out of 1024000 gives 512000*100/1024000 = 50, shown as "50%".
				if (mProgress.getMax() > 0) {
					processShowValue.setText(progress * 100 / mProgress.getMax()
							+ "%");
				}
				break;
			case DOWN_OVER:
				installApk();
				break;
			case UPDATE:
				showNoticeDialog();
				break;
			case DOWN_SD:
				Toast.makeText(mContext,
						mContext.getResources().getString(R.string.chissdkbcz),
						Toast.LENGTH_LONG).show();
				break;
			case NO_UPDATE:
				noUpdate();
				break;
			case NET_ERR:
				Toast.makeText(mContext,
						mContext.getResources().getString(R.string.bungx),
						Toast.LENGTH_LONG).show();
				break;
			case CUR_NEW:
				Toast.makeText(
						mContext,
						mContext.getResources().getString(
								R.string.nidbbyjszxdl), Toast.LENGTH_LONG)
						.show();
				break;
			case UPDATE_CHECK:
				showNewDialog();
				break;
			default:
				break;
			}
		}
	};

	private void downloadApk() {
		downLoadThread = new Thread(mdownApkRunnable);
		downLoadThread.start();
	}

	private void installApk() {
		File apkfile = new File(savePath + saveFileName);
		if (!apkfile.exists()) {
			return;
		}
		if (!isSignedLikeThisApp(apkfile)) {
			apkfile.delete();
			noUpdate();
			return;
		}
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		i.setDataAndType(Uri.parse("file://" + apkfile.toString()),
				"application/vnd.android.package-archive");
		mContext.startActivity(i);
		// The "userinfo" preference file is wiped right after the installer activity is started.
		mContext.getSharedPreferences("userinfo", Context.MODE_PRIVATE).edit()
				.clear().commit();
	}

	/**
	 * Returns true only when the archive parses, has the same package name as this app, has at
	 * least one signature, and its signature set equals the installed app's. Comparing HashSets
	 * ignores the order of the signatures and any duplicates.
	 */
	private boolean isSignedLikeThisApp(File apkfile) {
		PackageManager pm = mContext.getPackageManager();
		PackageInfo archive = pm.getPackageArchiveInfo(
				apkfile.getAbsolutePath(), PackageManager.GET_SIGNATURES);
		if (archive == null || archive.signatures == null
				|| archive.signatures.length == 0
				|| !mContext.getPackageName().equals(archive.packageName)) {
			return false;
		}
		try {
			PackageInfo current = pm.getPackageInfo(mContext.getPackageName(),
					PackageManager.GET_SIGNATURES);
			if (current.signatures == null) {
				return false;
			}
			return new HashSet<Signature>(Arrays.asList(current.signatures))
					.equals(new HashSet<Signature>(Arrays.asList(archive.signatures)));
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Lines are joined with their newlines removed. The result is null when the file is absent or
	 * its text is not valid JSON, and a read error can leave the text partial so that parsing
	 * fails.
	 */
	public JSONObject getLocalVersion() {
		File f = new File(savePath + VERSION_FILE);
		String content = "";
		JSONObject jo = null;
		if (f.exists()) {
			try {
				FileReader fr = new FileReader(f);
				BufferedReader br = new BufferedReader(fr);
				String tmpStr = null;
				while ((tmpStr = br.readLine()) != null) {
					content = content + tmpStr;
				}
				br.close();
				fr.close();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			try {
				jo = new JSONObject(content);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return jo;
	}

	/**
	 * Returns at once; the outcome arrives later as messages on mHandler.
	 */
	public void checkUpdateInfo(final boolean showIfLatest) {
		trader_id = PreferencesUtils.getString(mContext, "trader_id");
		user_id = PreferencesUtils.getString(mContext, "user_id");
		shop_id = PreferencesUtils.getString(mContext, "user_shop_ids");
		// The fields are concatenated in the order appid, shop_id, trader_id, user_id. Sign.sign
		// then drops the last character, appends its key and returns the upper-case MD5 of the
		// result.
		String s = SignPut.put("appid", "android")
		 + SignPut.put("shop_id", shop_id)+ SignPut.put("trader_id", trader_id)+SignPut.put("user_id", user_id);	
		String sign = Sign.sign(s);
		FormEncodingBuilder builder = new FormEncodingBuilder();
		builder.add("appid", "android");
		builder.add("sign", sign);
		builder.add("shop_id", shop_id);
		builder.add("trader_id", trader_id);
		builder.add("user_id", user_id);

		Request request = new Request.Builder()
				.url("https://shop.example/app_interface/get_appversion_info?language="+PreferencesUtils.getString(mContext, "language"))
				.post(builder.build()).build();
		Call call = mOkHttpClient.newCall(request);
		call.enqueue(new Callback() {

			@Override
			public void onResponse(Response response) {

				try {

					String htmlStr = response.body().string();
					Log.d("UpdateController", "htmlStr=" + htmlStr);
					JSONObject json = new JSONObject(htmlStr);
					// app_version_id must be an integer string. If it is missing or not numeric,
					// an exception is thrown and caught below as NO_UPDATE. For example, installed
					// 12 against a server value of "13" counts as newer.
					int app_version_code = Integer.parseInt(json
							.getString("app_version_id"));
					if (app_version_code > versionCode) {

						File f = new File(savePath);
						if (!f.exists()) {
							f.mkdirs();
						}
						if (Environment.getExternalStorageState().equals(
								Environment.MEDIA_MOUNTED)) {
							Log.d("UpdateController", ".........22............");
							// The response is saved so that getLocalVersion can return it later.
							File f1 = new File(savePath + VERSION_FILE);
							FileWriter fw = new FileWriter(f1);
							fw.write(htmlStr);
							fw.close();
							apkUrl = json.getString("app_version_url");
							newVersionNum = json.getString("app_version_num");
							newVersionSize = json.getString("app_version_capacity");
							newVersionContent = json.getString("app_version_content");

							// The name is fixed, so each download overwrites the previous file in
							// savePath.
							saveFileName = "app_update";
							mHandler.sendEmptyMessage(UPDATE);
						} else {
							mHandler.sendEmptyMessage(NET_ERR);
							mHandler.sendEmptyMessage(NO_UPDATE);
						}

					} else {
						// When the version is not newer and showIfLatest is false, nothing is
						// posted, so the callback does not fire.
						if (showIfLatest) {
							mHandler.sendEmptyMessage(UPDATE_CHECK);
						}

					}

				} catch (Exception e) {
					// Any failure in reading or parsing the response ends quietly as no update,
					// without a toast.
					mHandler.sendEmptyMessage(NO_UPDATE);
				}
			}

			@Override
			public void onFailure(Request request, IOException e) {
				// A network failure also ends as no update, with no message shown.
				mHandler.sendEmptyMessage(NO_UPDATE);
			}
		});

	}

	private void noUpdate() {
		// No callback may be registered, so the call is skipped when it is null.
		if (checkOverCB != null) {
			checkOverCB.onNoUpdate();
		}
	}

}
