package com.dalritec.hookwinmerchant.adapter;

import android.content.Context;

import com.dalritec.hookwinmerchant.model.DataWater;

import java.util.List;

/**
 * Shop choices of a report's filter screen, one chip each, the first being "all".
 */
public class DataWaterAdapter2 extends DataWaterAdapter {

	public DataWaterAdapter2(Context context, List<DataWater> list) {
		super(context, list);
	}
}
