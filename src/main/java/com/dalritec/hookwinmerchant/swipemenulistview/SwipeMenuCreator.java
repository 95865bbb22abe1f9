/*
 * Single-method callback that receives a SwipeMenu through create and returns nothing.
 */
package com.dalritec.hookwinmerchant.swipemenulistview;

public interface SwipeMenuCreator {

	void create(SwipeMenu menu);
}
