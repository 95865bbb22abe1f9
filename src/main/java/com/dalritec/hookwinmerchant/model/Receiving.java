package com.dalritec.hookwinmerchant.model;

/**
 * One row of the receipts report: a payment method and the amount received by it.
 */
public class Receiving {
	String mmode;
	String mmoney;

	public String getMmode() {
		return mmode;
	}

	public void setMmode(String mmode) {
		this.mmode = mmode;
	}

	public String getMmoney() {
		return mmoney;
	}

	public void setMmoney(String mmoney) {
		this.mmoney = mmoney;
	}
}
