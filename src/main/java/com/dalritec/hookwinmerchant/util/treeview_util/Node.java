/*
 * One entry of the tree that TreeListViewAdapter builds. The adapter links the parent and children
 * fields, and leaf state and level are worked out from those links on each call.
 */
package com.dalritec.hookwinmerchant.util.treeview_util;

import java.util.ArrayList;
import java.util.List;

/**
 * 树的一个节点。
 */
public class Node {
	private int id;
	private int pId;
	private String name;
	private boolean isExpand = false;
	Node parent;
	List<Node> children = new ArrayList<Node>();

	Node(int id, int pId, String name) {
		this.id = id;
		this.pId = pId;
		this.name = name;
	}

	public int getId() {
		return id;
	}

	public int getpId() {
		return pId;
	}

	public String getName() {
		return name;
	}

	public boolean isExpand() {
		return isExpand;
	}

	public boolean isLeaf() {
		return children.isEmpty();
	}

	/**
	 * 收起时连同下级一起收起。
	 */
	void setExpand(boolean isExpand) {
		this.isExpand = isExpand;
		if (!isExpand) {
			for (Node child : children) {
				child.setExpand(false);
			}
		}
	}

	/**
	 * 层级：根为 0。
	 */
	int getLevel() {
		// Walks up the parents on each call, so a child of a child of a root gives 2.
		return parent == null ? 0 : parent.getLevel() + 1;
	}
}
