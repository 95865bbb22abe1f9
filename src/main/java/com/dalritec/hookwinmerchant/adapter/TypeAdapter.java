/*
 * Backs a list of SimpleModel entries, inflating item_type rows and caching their views in a
 * ViewHolder tag. Each row's look comes only from its model: choose_background swaps the
 * background and text colors between a highlight scheme and a plain one, and checked_point shows
 * or hides the marker view.
 */
package com.dalritec.hookwinmerchant.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalritec.hookwinmerchant.R;
import com.dalritec.hookwinmerchant.model.SimpleModel;

import java.util.List;

public class TypeAdapter extends BaseAdapter {
	private List<SimpleModel> list;
	private LayoutInflater inflater;
	/**
	 * Holds whichever model getView bound last.
	 */
	SimpleModel model;
	Context context;
	
	public TypeAdapter(Context context, List<SimpleModel> list) {
		this.list = list;
		this.context = context;
		this.inflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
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
	public View getView(int position, View contentView, ViewGroup viewGroup) {

		ViewHolder holder;
		// A recycled row is reused only if it is tagged with a holder; a new row gets one so later
		// binds skip the view lookups.
		if (contentView != null && contentView.getTag() != null) {
			holder = (ViewHolder) contentView.getTag();
		} else {
			contentView = inflater.inflate(R.layout.item_type, null);

			holder = new ViewHolder();
			holder.name = (TextView) contentView.findViewById(R.id.item_selectgoods_typeName);
			holder.check = (TextView) contentView.findViewById(R.id.item_selectgoods_typeImg);
			holder.layout = (RelativeLayout) contentView.findViewById(R.id.item_selectgoods_layout);

			contentView.setTag(holder);
		}
		model = list.get(position);
		// Both colors are set on every bind, so nothing carries over from a recycled row;
		// getChoose_background and getChecked_point return Boolean, so a null value throws on
		// unboxing here.
		holder.layout.setBackgroundColor(model.getChoose_background() ? Color.parseColor("#FF0000") : Color.parseColor("#ffffff"));
		holder.name.setText(model.getName());
		holder.name.setTextColor(model.getChoose_background() ? Color.parseColor("#ffffff") : Color.parseColor("#858585"));
		holder.check.setVisibility(model.getChecked_point() ? View.VISIBLE : View.GONE);

		return contentView;
	}

	class ViewHolder {
		TextView name, check;
		RelativeLayout layout;
	}

}
