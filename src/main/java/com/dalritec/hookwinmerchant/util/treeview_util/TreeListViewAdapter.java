/*
 * The constructor turns each data item into a Node, links each node to its parent by matching pId
 * to another node's id, expands the nodes above defaultExpandLevel and builds the visible list.
 * mVisibleNodes is shared state: getCount, getItem, the subclass's getView and the click handler
 * all index it by position. It must be rebuilt after any change to a node's expanded state, or
 * positions stop matching rows.
 */
package com.dalritec.hookwinmerchant.util.treeview_util;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * 树形列表的 adapter：从数据里带 @TreeNodeId、@TreeNodePid、@TreeNodeLabel 的字段建出节点树，
 * 只列出展开了的节点。点一行：有下级就展开/收起，然后回调 OnTreeNodeClickListener。
 */
public abstract class TreeListViewAdapter<T> extends BaseAdapter {

	public interface OnTreeNodeClickListener {
		void onClick(Node node, int position);
	}

	/** 当前显示的节点 */
	protected List<Node> mVisibleNodes = new ArrayList<Node>();
	private List<Node> mRootNodes = new ArrayList<Node>();
	private OnTreeNodeClickListener mListener;

	public TreeListViewAdapter(ListView tree, Context context, List<T> datas, int defaultExpandLevel)
			throws IllegalAccessException {
		List<Node> nodes = new ArrayList<Node>();
		for (T data : datas) {
			nodes.add(toNode(data));
		}
		// A node takes the first other node whose id equals its pId as its parent. A pId that
		// matches no node, such as 0, leaves it a root.
		for (Node node : nodes) {
			for (Node other : nodes) {
				if (other != node && other.getId() == node.getpId()) {
					node.parent = other;
					other.children.add(node);
					break;
				}
			}
		}
		for (Node node : nodes) {
			if (node.parent == null) {
				mRootNodes.add(node);
			}
			// Runs only after every link is made, since the level comes from the parents. With
			// defaultExpandLevel 1 only the roots open; with 0 every node stays closed.
			if (node.getLevel() < defaultExpandLevel) {
				node.setExpand(true);
			}
		}
		updateVisibleNodes();
		tree.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The position is looked up before the list is rebuilt, so the listener gets the
				// node that was tapped. A leaf only fires the listener.
				Node node = mVisibleNodes.get(position);
				if (!node.isLeaf()) {
					node.setExpand(!node.isExpand());
					updateVisibleNodes();
					notifyDataSetChanged();
				}
				if (mListener != null) {
					mListener.onClick(node, position);
				}
			}
		});
	}

	public void setOnTreeNodeClickListener(OnTreeNodeClickListener listener) {
		mListener = listener;
	}

	private Node toNode(T data) throws IllegalAccessException {
		// Only fields declared on the data's own class are read, not inherited ones. A missing
		// annotation leaves id or pId at 0 and label null.
		int id = 0, pId = 0;
		String label = null;
		for (Field field : data.getClass().getDeclaredFields()) {
			if (field.getAnnotation(TreeNodeId.class) != null) {
				field.setAccessible(true);
				id = field.getInt(data);
			} else if (field.getAnnotation(TreeNodePid.class) != null) {
				field.setAccessible(true);
				pId = field.getInt(data);
			} else if (field.getAnnotation(TreeNodeLabel.class) != null) {
				field.setAccessible(true);
				// A null field value turns into the text "null" here.
				label = String.valueOf(field.get(data));
			}
		}
		return new Node(id, pId, label);
	}

	private void updateVisibleNodes() {
		mVisibleNodes.clear();
		addVisible(mRootNodes);
	}

	/**
	 * Depth first, each node before its children. The children of a closed node are skipped,
	 * however deep they go.
	 */
	private void addVisible(List<Node> nodes) {
		for (Node node : nodes) {
			mVisibleNodes.add(node);
			if (node.isExpand()) {
				addVisible(node.children);
			}
		}
	}

	@Override
	public int getCount() {
		return mVisibleNodes.size();
	}

	@Override
	public Object getItem(int position) {
		return mVisibleNodes.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
}
