package com.dalritec.hookwinmerchant;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.TextView;
import android.widget.Toast;

import com.andbase.tractor.listener.LoadListener;
import com.dalritec.hookwinmerchant.util.PreferencesUtils;
import com.google.gson.Gson;
import com.squareup.okhttp.OkHttpClient;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * Base of every screen but the splash. Holds what the screens share: one HTTP client, the message
 * handler (99 shows the "info" text as a toast, 88 closes the progress dialog), the top bar, the
 * ids of the logged-in user, and the UI language from the "language" preference.
 */
public class BaseActivity extends Activity implements View.OnClickListener {

	private static final OkHttpClient CLIENT = new OkHttpClient();

	public OkHttpClient mOkHttpClient = CLIENT;
	public ProgressDialog pd;
	public TextView extra, title;
	public String trader_id, shop_id, user_id;
	/** A mainland China mobile number: 11 digits, starting 13 to 19. */
	public String telRegex = "1[3-9]\\d{9}";
	/** Two decimals, "." as the point and no grouping, so the result parses back with Double.valueOf. */
	public DecimalFormat df = new DecimalFormat("0.00", new DecimalFormatSymbols(Locale.US));
	public Gson gson = new Gson();

	public Handler hand = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 99:
				String info = msg.getData().getString("info");
				if (info != null) {
					Toast.makeText(BaseActivity.this, info, Toast.LENGTH_SHORT).show();
				}
				dismissPd();
				break;
			case 88:
				dismissPd();
				break;
			default:
				break;
			}
		}
	};

	/** The top bar's back button closes the screen, whatever the subclass does in onClick. */
	private View.OnClickListener backListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			finish();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Runs before the subclass's setContentView, so its layout and strings come in the chosen
		// language. Anything but "en" gives Simplified Chinese.
		Resources resources = getResources();
		Configuration config = new Configuration(resources.getConfiguration());
		config.locale = "en".equals(PreferencesUtils.getString(this, "language")) ? Locale.ENGLISH
				: Locale.SIMPLIFIED_CHINESE;
		resources.updateConfiguration(config, resources.getDisplayMetrics());
	}

	@Override
	public void setContentView(int layoutResID) {
		super.setContentView(layoutResID);
		View back = findViewById(R.id.top_backto);
		if (back != null) {
			back.setOnClickListener(backListener);
		}
		View backImg = findViewById(R.id.top_backto_img);
		if (backImg != null) {
			backImg.setOnClickListener(backListener);
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.top_backto || v.getId() == R.id.top_backto_img) {
			finish();
		}
	}

	/** A request failed or its answer could not be read: 99 shows the network error and closes the progress dialog. */
	public void networkError() {
		Message msg = hand.obtainMessage(99);
		msg.getData().putString("info", getString(R.string.wangluoyc));
		msg.sendToTarget();
	}

	private void dismissPd() {
		if (pd != null && pd.isShowing() && !isDestroyed()) {
			pd.dismiss();
		}
	}

	/** True once a language has been picked (the "language" preference is set and not empty). */
	public boolean languageOk() {
		String language = PreferencesUtils.getString(this, "language");
		return language != null && !language.equals("");
	}

	/**
	 * Tells listener that the task tagged tag starts now, and that it has timed out after ms
	 * milliseconds. Both calls run on the main thread.
	 */
	public void doTimeoutTask(long ms, final LoadListener listener, final Object tag) {
		listener.onStart(tag);
		hand.postDelayed(new Runnable() {
			@Override
			public void run() {
				listener.onTimeout(tag);
			}
		}, ms);
	}

	/**
	 * While the soft keyboard covers the lower part of the window and scrollToView has the focus,
	 * scrolls root so that scrollToView sits just above the keyboard; scrolls back when it closes.
	 */
	public void controlKeyboardLayout(final View root, final View scrollToView) {
		root.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {
					@Override
					public void onGlobalLayout() {
						Rect visible = new Rect();
						root.getWindowVisibleDisplayFrame(visible);
						int covered = root.getRootView().getHeight() - visible.bottom;
						if (covered > root.getRootView().getHeight() / 4) {
							if (scrollToView.hasFocus()) {
								int[] location = new int[2];
								scrollToView.getLocationInWindow(location);
								int below = location[1] + scrollToView.getHeight() - visible.bottom;
								if (below > 0) {
									root.scrollBy(0, below);
								}
							}
						} else if (root.getScrollY() != 0) {
							root.scrollTo(0, 0);
						}
					}
				});
	}
}
