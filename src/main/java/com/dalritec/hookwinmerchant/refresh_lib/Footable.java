package com.dalritec.hookwinmerchant.refresh_lib;

import android.graphics.Canvas;

public interface Footable {

    /**
     * 对Footable的元素进行绘制(draw)
     * @param canvas
     * @param left
     * @param top
     * @param right
     * @param bottom
     * @return 绘制是否完成
     */
    public boolean draw(Canvas canvas, int left,int top, int right, int bottom);
    /**
     * 获取drawableFoot元素高度
     */
    public int getHeight();


}
