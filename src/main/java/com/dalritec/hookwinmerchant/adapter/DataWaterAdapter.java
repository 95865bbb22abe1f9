/*
 * Shows each DataWater's name in a one-text chip and colours the chip by its marked flag, reusing
 * chips through a ViewHolder; subclasses only narrow the list type.
 */
package com.dalritec.hookwinmerchant.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dalritec.hookwinmerchant.R;
import com.dalritec.hookwinmerchant.model.DataWater;

import java.util.List;

/**
 * Choices (report filter values, order types, reports, employee settings, languages), one
 * chip each. A marked entry gets a red background with white text, the others a white background
 * with grey text.
 */
public class DataWaterAdapter extends BaseAdapter {
	/**
	 * The wildcard lets subclasses pass in lists of DataWater or of its subtypes.
	 */
	private List<? extends DataWater> list;
	private LayoutInflater inflater;
	Context context;

	public DataWaterAdapter(Context context, List<? extends DataWater> list) {
		this.list = list;
		this.context = context;
		this.inflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		// A null list shows as empty.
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
		// Only a tagged chip is reused; anything else is inflated anew, without a parent.
		if (convertView != null && convertView.getTag() != null) {
			holder = (ViewHolder) convertView.getTag();
		} else {
			convertView = inflater.inflate(R.layout.item_data_water_adapter, null);
			holder = new ViewHolder();
			holder.name = (TextView) convertView.findViewById(R.id.item_dwa_name);
			convertView.setTag(holder);
		}
		DataWater item = list.get(position);
		holder.name.setText(item.getName());
		// Both colours are set on every bind, so a reused chip never keeps the marking of the row
		// it showed before. Changing a mark takes a new flag and then notifyDataSetChanged.
		holder.name.setBackgroundColor(item.isMchange() ? Color.parseColor("#FF0000") : Color.parseColor("#ffffff"));
		holder.name.setTextColor(item.isMchange() ? Color.parseColor("#ffffff") : Color.parseColor("#858585"));
		return convertView;
	}

	class ViewHolder {
		TextView name;
	}
}
