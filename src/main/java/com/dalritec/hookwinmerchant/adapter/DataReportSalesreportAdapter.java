/*
 * Binds each Commodity of the given list to a row of two texts, reusing rows through a ViewHolder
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
import com.dalritec.hookwinmerchant.model.Commodity;

import java.util.List;

/**
 * Rows of the sales report: a goods name and the quantity sold.
 */
public class DataReportSalesreportAdapter extends BaseAdapter {
	private List<Commodity> list;
	private LayoutInflater inflater;
	Context context;

	public DataReportSalesreportAdapter(Context context, List<Commodity> list) {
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
		// Only a tagged row is reused; anything else is inflated anew, without a parent.
		if (convertView != null && convertView.getTag() != null) {
			holder = (ViewHolder) convertView.getTag();
		} else {
			convertView = inflater.inflate(R.layout.item_data_report_salesreport_adapter, null);
			holder = new ViewHolder();
			holder.name = (TextView) convertView.findViewById(R.id.item_drsra_name);
			holder.num = (TextView) convertView.findViewById(R.id.item_drsra_num);
			convertView.setTag(holder);
		}
		Commodity item = list.get(position);
		// The name is shown bare; the quantity follows its label with no separator added.
		holder.name.setText(item.getMname());
		holder.num.setText(context.getResources().getString(R.string.shul2) + item.getMnum());
		return convertView;
	}

	class ViewHolder {
		TextView name, num;
	}
}
