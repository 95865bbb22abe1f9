/*
 * Binds each Model of the given list to a member row of four texts, reusing rows through a
 * ViewHolder kept in the view's tag.
 */
package com.dalritec.hookwinmerchant.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dalritec.hookwinmerchant.R;
import com.dalritec.hookwinmerchant.model.Model;

import java.util.List;

/**
 * Members, one row each: name and gender, mobile number, card number and points.
 */
public class SelectUserAdapter extends BaseAdapter {
	private List<Model> list;
	private LayoutInflater inflater;
	Context context;

	public SelectUserAdapter(Context context, List<Model> list) {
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
			contentView = inflater.inflate(R.layout.item_select_user_adapter, null);
			holder = new ViewHolder();
			holder.name = (TextView) contentView.findViewById(R.id.item_sua_name);
			holder.phone = (TextView) contentView.findViewById(R.id.item_sua_phone);
			holder.cardnum = (TextView) contentView.findViewById(R.id.item_sua_cardnum);
			holder.count = (TextView) contentView.findViewById(R.id.item_sua_count);
			contentView.setTag(holder);
		}
		Model item = list.get(position);
		// Name and gender share one text, joined by two spaces: "Ann" and "F" give "Ann  F".
		holder.name.setText(item.getName() + "  " + item.getGender());
		// The other three lines are each a label, a colon and a value.
		holder.phone.setText(context.getResources().getString(R.string.shoujhm) + ":" + item.getPhone());
		holder.cardnum.setText(context.getResources().getString(R.string.h5_huiykh) + ":" + item.getCardNum());
		holder.count.setText(context.getResources().getString(R.string.jif) + ":" + item.getCount());
		return contentView;
	}

	class ViewHolder {
		TextView name, phone, cardnum, count;
	}
}
