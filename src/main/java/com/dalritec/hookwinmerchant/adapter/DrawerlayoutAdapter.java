/*
 * Binds each ContentModel of the given list to a menu row of an icon and a text, reusing rows
 * through a ViewHolder kept in the view's tag.
 */
package com.dalritec.hookwinmerchant.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalritec.hookwinmerchant.R;
import com.dalritec.hookwinmerchant.model.ContentModel;

import java.util.List;

/**
 * The home screen's side menu: an icon and a text per entry.
 */
public class DrawerlayoutAdapter extends BaseAdapter {
	private List<ContentModel> list;
	private LayoutInflater inflater;
	Context context;

	public DrawerlayoutAdapter(Context context, List<ContentModel> list) {
		this.list = list;
		this.context = context;
		this.inflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		// A null list shows as an empty menu.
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
			contentView = inflater.inflate(R.layout.item_drawerlayout_adapter, null);
			holder = new ViewHolder();
			holder.icon = (ImageView) contentView.findViewById(R.id.item_dla_icon);
			holder.text = (TextView) contentView.findViewById(R.id.item_dla_text);
			contentView.setTag(holder);
		}
		ContentModel model = list.get(position);
		// The model's int is used as a drawable resource id.
		holder.icon.setImageResource(model.getIcon());
		holder.text.setText(model.getText());
		return contentView;
	}

	class ViewHolder {
		ImageView icon;
		TextView text;
	}
}
