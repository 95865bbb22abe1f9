/*
 * Binds each Receiving of the given list to a row of two texts, reusing rows through a ViewHolder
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
import com.dalritec.hookwinmerchant.model.Receiving;

import java.util.List;

/**
 * Rows of the receipts report: a payment method and the amount received by it.
 */
public class DataReportReceivingAdapter extends BaseAdapter {
	private List<Receiving> list;
	private LayoutInflater inflater;
	Context context;

	public DataReportReceivingAdapter(Context context, List<Receiving> list) {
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
			convertView = inflater.inflate(R.layout.item_data_report_receiving_adapter, null);
			holder = new ViewHolder();
			holder.mode = (TextView) convertView.findViewById(R.id.item_drra_mode);
			holder.money = (TextView) convertView.findViewById(R.id.item_drra_money);
			convertView.setTag(holder);
		}
		Receiving item = list.get(position);
		// No separator is added here: the label string runs straight into the value.
		holder.mode.setText(context.getResources().getString(R.string.zhiffs2) + item.getMmode());
		holder.money.setText(context.getResources().getString(R.string.zhifje2) + item.getMmoney());
		return convertView;
	}

	/**
	 * Holds the row's two text views so binding skips findViewById.
	 */
	class ViewHolder {
		TextView mode, money;
	}
}
