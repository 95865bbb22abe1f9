package com.dalritec.hookwinmerchant.refresh_lib;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;

/**
 * 加载更多的底部样式：居中的一个圆点。
 */
public class SimpleFooter implements Footable {
	private int height;
	private float radius;
	private Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public SimpleFooter(Context context) {
		float density = context.getResources().getDisplayMetrics().density;
		height = (int) (40 * density);
		radius = 6 * density;
		circlePaint.setColor(0xff33bbee);
	}

	public void setCircleColor(int color) {
		circlePaint.setColor(color);
	}

	@Override
	public boolean draw(Canvas canvas, int left, int top, int right, int bottom) {
		canvas.drawCircle((left + right) / 2f, (top + bottom) / 2f, radius, circlePaint);
		return true;
	}

	@Override
	public int getHeight() {
		return height;
	}

}
