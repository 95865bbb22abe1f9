package com.dalritec.hookwinmerchant.model;

/**
 * One choice in a list of choices (a filter value, a report, an order type): its id, the name
 * shown, and whether it is marked.
 */
public class DataWater {
	String mid;
	String name;
	boolean mchange;

	public String getMid() {
		return mid;
	}

	public void setMid(String mid) {
		this.mid = mid;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public boolean isMchange() {
		return mchange;
	}

	public void setMchange(boolean mchange) {
		this.mchange = mchange;
	}
}
