/*
 * One product category for the tree adapter, which reads these three annotated fields by
 * reflection to make a Node.
 */
package com.dalritec.hookwinmerchant.util.treeview_util;

/**
 * 商品分类树的一项：分类 id、上级分类 id（顶级为 0）、分类名。
 */
public class OrgBean {
	@TreeNodeId
	private int id;
	@TreeNodePid
	private int pId;
	@TreeNodeLabel
	private String label;

	public OrgBean(int id, int pId, String label) {
		this.id = id;
		this.pId = pId;
		this.label = label;
	}
}
