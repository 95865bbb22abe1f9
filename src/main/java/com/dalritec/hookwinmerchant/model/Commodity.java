package com.dalritec.hookwinmerchant.model;

/**
 * One row of a sales report: a goods name and the quantity sold.
 */
public class Commodity {
	String mname;
	String mnum;

	public String getMname() {
		return mname;
	}

	public void setMname(String mname) {
		this.mname = mname;
	}

	public String getMnum() {
		return mnum;
	}

	public void setMnum(String mnum) {
		this.mnum = mnum;
	}
}
