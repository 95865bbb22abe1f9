package com.dalritec.hookwinmerchant.adapter;

import android.content.Context;

import com.dalritec.hookwinmerchant.model.DataWater;

import java.util.List;

/**
 * The reports the report switcher offers, one row each; the report on screen is the marked one.
 */
public class PopupWindowDataReportAdapter extends DataWaterAdapter {

	public PopupWindowDataReportAdapter(Context context, List<DataWater> list) {
		super(context, list);
	}
}
