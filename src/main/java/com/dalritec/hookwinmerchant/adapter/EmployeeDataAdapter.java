package com.dalritec.hookwinmerchant.adapter;

import android.content.Context;

import com.dalritec.hookwinmerchant.model.EmployeeData;

import java.util.List;

/**
 * Choices of an employee setting (shops, posts, commission levels, states) or of the language,
 * one row each; the marked one stands out.
 */
public class EmployeeDataAdapter extends DataWaterAdapter {

	public EmployeeDataAdapter(Context context, List<EmployeeData> list) {
		super(context, list);
	}
}
