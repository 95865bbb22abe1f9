/*
 * Contract for a drawable head element: an implementer draws itself into a given Canvas rectangle,
 * reports its height, exposes a state code, takes state changes with a tip string, and reports an
 * int result through a Context.
 */
package com.dalritec.hookwinmerchant.refresh_lib;

import android.content.Context;
import android.graphics.Canvas;

public interface Headable {

    /**
     * Six distinct int codes, 0 to 5; getState and stateChange pass plain ints, so compare them
     * against these constants.
     */
    public static final int STATE_REST=0;
    public static final int STATE_LOADING=1;
    public static final int STATE_SUCCESS=2;
    public static final int STATE_FAIL=3;
    public static final int STATE_PULL=4;
    public static final int STATE_RELEASE=5;
    /**
     * 对Headable的元素进行绘制(draw)
     * @param canvas
     * @param left
     * @param top
     * @param right
     * @param bottom
     * @return 绘制是否完成
     */
    public boolean draw(Canvas canvas, int left, int top, int right, int bottom);
    /**
     * 获取drawableHead元素高度
     */
    public int getHeight();
    public int getState();
    public void stateChange(int state, String tips);

    public void toastResultInOtherWay(Context con, int result);

}
