/*
 * Binds each SimpleModel of the given list to a one-text row, reusing rows through a ViewHolder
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
import com.dalritec.hookwinmerchant.model.SimpleModel;

import java.util.List;

/**
 * Lists names (goods units, member levels), one row each.
 */
public class SimpleAdapter extends BaseAdapter {
	private List<SimpleModel> list;
	private LayoutInflater inflater;
	Context context;

	public SimpleAdapter(Context context, List<SimpleModel> list) {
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
	public View getView(int position, View contentView, ViewGroup viewGroup) {
		ViewHolder holder;
		// Only a tagged row is reused; anything else is inflated anew, without a parent.
		if (contentView != null && contentView.getTag() != null) {
			holder = (ViewHolder) contentView.getTag();
		} else {
			contentView = inflater.inflate(R.layout.item_simple_adapter, null);
			holder = new ViewHolder();
			holder.name = (TextView) contentView.findViewById(R.id.item_sa_name);
			contentView.setTag(holder);
		}
		// Only the name is shown.
		holder.name.setText(list.get(position).getName());
		return contentView;
	}

	class ViewHolder {
		TextView name;
	}
}
