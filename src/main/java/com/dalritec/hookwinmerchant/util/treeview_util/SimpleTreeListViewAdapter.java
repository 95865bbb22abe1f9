/*
 * Draws each visible node of TreeListViewAdapter as a row. The expand/collapse mark comes from the
 * node's state and the left padding grows with its depth. Rows are reused through a ViewHolder
 * kept in the view's tag, so every field of a reused row is set again here.
 */
package com.dalritec.hookwinmerchant.util.treeview_util;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.dalritec.hookwinmerchant.R;

import java.util.List;

/**
 * 树形列表的行：按层级缩进的名称，前面是展开/收起标记（叶子没有）。
 */
public class SimpleTreeListViewAdapter<T> extends TreeListViewAdapter<T> {
	private LayoutInflater inflater;
	private int indent;

	public SimpleTreeListViewAdapter(ListView tree, Context context, List<T> datas, int defaultExpandLevel)
			throws IllegalAccessException {
		super(tree, context, datas, defaultExpandLevel);
		inflater = LayoutInflater.from(context);
		// The indent for each level is 20 dp in pixels: at density 2.0 that is 40 px, so a level-2
		// row gets 80 px of left padding.
		indent = (int) (20 * context.getResources().getDisplayMetrics().density);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.simple_tree_list_view_adapter_item, parent, false);
			holder = new ViewHolder();
			holder.mark = (TextView) convertView.findViewById(R.id.simple_tree_list_view_adapter_mark);
			holder.label = (TextView) convertView.findViewById(R.id.simple_tree_list_view_adapter_label);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		Node node = mVisibleNodes.get(position);
		if (node.isLeaf()) {
			// Cleared on purpose, because a reused row may still hold the mark of a node that had
			// children.
			holder.mark.setText("");
		} else {
			holder.mark.setText(node.isExpand() ? R.string.h6_shouq : R.string.h6_zhank);
		}
		holder.label.setText(node.getName());
		// Only the left padding changes with depth; the other sides keep the layout's own values.
		convertView.setPadding(node.getLevel() * indent, convertView.getPaddingTop(),
				convertView.getPaddingRight(), convertView.getPaddingBottom());
		return convertView;
	}

	class ViewHolder {
		TextView mark, label;
	}
}
