/*
 * Binds each Employee of the given list to a row of four texts, reusing rows through a ViewHolder
 * kept in the view's tag.
 */
package com.dalritec.hookwinmerchant.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dalritec.hookwinmerchant.R;
import com.dalritec.hookwinmerchant.model.Employee;

import java.util.List;

/**
 * Rows of the employee performance report: name, post, sales and commission.
 */
public class DataReportAchievementAdapter extends BaseAdapter {
	private List<Employee> list;
	private LayoutInflater inflater;
	Context context;

	public DataReportAchievementAdapter(Context context, List<Employee> list) {
		this.list = list;
		this.context = context;
		this.inflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		// A null list counts as empty, so getItem and getView are never asked for a position.
		return list == null ? 0 : list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// A recycled row without a holder tag is treated like no row and inflated anew.
		if (convertView != null && convertView.getTag() != null) {
			holder = (ViewHolder) convertView.getTag();
		} else {
			// Inflated without a parent, so the layout's root layout parameters are dropped and
			// the list supplies default ones.
			convertView = inflater.inflate(R.layout.item_data_report_achievement_adapter, null);
			holder = new ViewHolder();
			holder.name = (TextView) convertView.findViewById(R.id.item_draa_name);
			holder.post = (TextView) convertView.findViewById(R.id.item_draa_post);
			holder.achievement = (TextView) convertView.findViewById(R.id.item_draa_achievement);
			holder.commission = (TextView) convertView.findViewById(R.id.item_draa_commission);
			convertView.setTag(holder);
		}
		Employee item = list.get(position);
		holder.name.setText(item.getMname());
		holder.post.setText(item.getMpost());
		// Label, colon, value: a label "Sales" and a value "120.00" give "Sales:120.00".
		holder.achievement.setText(context.getResources().getString(R.string.h5_yej) + ":" + item.getMachievement());
		holder.commission.setText(context.getResources().getString(R.string.h5_tic) + ":" + item.getMcommissionmoney());
		return convertView;
	}

	/**
	 * Holds the row's text views so binding skips findViewById.
	 */
	class ViewHolder {
		TextView name, post, achievement, commission;
	}
}
