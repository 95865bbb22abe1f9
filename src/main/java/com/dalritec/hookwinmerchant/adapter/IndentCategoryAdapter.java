package com.dalritec.hookwinmerchant.adapter;

import android.content.Context;

import com.dalritec.hookwinmerchant.model.DataWater;

import java.util.List;

/**
 * Lists the order types by name, one row each.
 */
public class IndentCategoryAdapter extends DataWaterAdapter {

	public IndentCategoryAdapter(Context context, List<DataWater> list) {
		super(context, list);
	}
}
