package com.dalritec.hookwinmerchant.refresh_lib;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.widget.Toast;

/**
 * 下拉刷新的头部样式：一个圆点加一行提示文字。
 * 状态由 ZrcListView 通过 stateChange 传入（第一个参数是 Headable 的 STATE_* 状态）。
 */
public class SimpleHeader implements Headable {
	private int state = STATE_REST;
	private String tips = "";
	private int height;
	private float radius;
	private Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public SimpleHeader(Context context) {
		float density = context.getResources().getDisplayMetrics().density;
		height = (int) (50 * density);
		radius = 6 * density;
		textPaint.setTextSize(14 * context.getResources().getDisplayMetrics().scaledDensity);
		textPaint.setTextAlign(Paint.Align.CENTER);
		textPaint.setColor(0xff333333);
		circlePaint.setColor(0xff33bbee);
		circlePaint.setStrokeWidth(2 * density);
	}

	public void setTextColor(int color) {
		textPaint.setColor(color);
	}

	public void setCircleColor(int color) {
		circlePaint.setColor(color);
	}

	@Override
	public boolean draw(Canvas canvas, int left, int top, int right, int bottom) {
		float cy = (top + bottom) / 2f;
		if (state == STATE_PULL || state == STATE_RELEASE || state == STATE_LOADING) {
			// 拉动中画空心圆，松手可刷新和加载中画实心圆
			circlePaint.setStyle(state == STATE_PULL ? Paint.Style.STROKE : Paint.Style.FILL);
			canvas.drawCircle(left + radius * 4, cy, radius, circlePaint);
		}
		if (tips != null) {
			canvas.drawText(tips, (left + right) / 2f, cy - (textPaint.descent() + textPaint.ascent()) / 2, textPaint);
		}
		return true;
	}

	@Override
	public int getHeight() {
		return height;
	}

	@Override
	public int getState() {
		return state;
	}

	@Override
	public void stateChange(int state, String tips) {
		this.state = state;
		this.tips = tips;
	}

	@Override
	public void toastResultInOtherWay(Context con, int result) {
		if ((result == STATE_SUCCESS || result == STATE_FAIL) && tips != null && tips.length() > 0) {
			Toast.makeText(con, tips, Toast.LENGTH_SHORT).show();
		}
	}

}
