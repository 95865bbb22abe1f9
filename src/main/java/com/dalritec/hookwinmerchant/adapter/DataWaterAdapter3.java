package com.dalritec.hookwinmerchant.adapter;

import android.content.Context;

import com.dalritec.hookwinmerchant.model.DataWater;

import java.util.List;

/**
 * User (cashier) choices of a report's filter screen, one chip each, the first being "all".
 */
public class DataWaterAdapter3 extends DataWaterAdapter {

	public DataWaterAdapter3(Context context, List<DataWater> list) {
		super(context, list);
	}
}
