/*
 * Carries a record as plain String properties with getter and setter pairs, and has no parsing,
 * validation or logic of its own. It implements Serializable without declaring a serialVersionUID,
 * so the JVM derives one from the class shape. Any field change alters that value, and older
 * serialized copies then cannot be read.
 */
package com.dalritec.hookwinmerchant.model;

import java.io.Serializable;

public class DataFlowingWater implements Serializable {

	/**
	 * Fields are package-private, so classes in this package can read or write them without the
	 * accessors; all start as null because there is no constructor.
	 */
	String mshopname;
	String mdate;
	/**
	 * Every field is a String, so any numeric or date content arrives and leaves as text and the
	 * caller must parse it.
	 */
	String maccountsReceivable;
	String mAmountMoney;
	String mdescription;
	String mid;
	String morderNumber;
	String mmemberOrFit;
	String mtorderNumber;
	String mpaid;
	String morderType;
	String moperator;
	String mcommissionStaff;
	String msettlementMethod;
	String mintegralValue;// 积分
	String mintegralType;// 积分方式
	String mmemberName;

	public String getMdate() {
		return mdate;
	}

	public void setMdate(String mdate) {
		this.mdate = mdate;
	}

	public String getMorderNumber() {
		return morderNumber;
	}

	public void setMorderNumber(String morderNumber) {
		this.morderNumber = morderNumber;
	}

	public String getMaccountsReceivable() {
		return maccountsReceivable;
	}

	public void setMaccountsReceivable(String maccountsReceivable) {
		this.maccountsReceivable = maccountsReceivable;
	}

	public String getMmemberOrFit() {
		return mmemberOrFit;
	}

	public void setMmemberOrFit(String mmemberOrFit) {
		this.mmemberOrFit = mmemberOrFit;
	}

	public String getMpaid() {
		return mpaid;
	}

	public void setMpaid(String mpaid) {
		this.mpaid = mpaid;
	}

	public String getMorderType() {
		return morderType;
	}

	public void setMorderType(String morderType) {
		this.morderType = morderType;
	}

	public String getMoperator() {
		return moperator;
	}

	public void setMoperator(String moperator) {
		this.moperator = moperator;
	}

	public String getMcommissionStaff() {
		return mcommissionStaff;
	}

	public void setMcommissionStaff(String mcommissionStaff) {
		this.mcommissionStaff = mcommissionStaff;
	}

	public String getMsettlementMethod() {
		return msettlementMethod;
	}

	public void setMsettlementMethod(String msettlementMethod) {
		this.msettlementMethod = msettlementMethod;
	}

	public String getMintegralValue() {
		return mintegralValue;
	}

	public void setMintegralValue(String mintegralValue) {
		this.mintegralValue = mintegralValue;
	}

	public String getMintegralType() {
		return mintegralType;
	}

	public void setMintegralType(String mintegralType) {
		this.mintegralType = mintegralType;
	}

	public String getMmemberName() {
		return mmemberName;
	}

	public void setMmemberName(String mmemberName) {
		this.mmemberName = mmemberName;
	}

	/**
	 * This pair keeps the field's lowercase m after get and set, while the other accessors
	 * capitalize it.
	 */
	public String getmAmountMoney() {
		return mAmountMoney;
	}

	public void setmAmountMoney(String mAmountMoney) {
		this.mAmountMoney = mAmountMoney;
	}

	public String getMdescription() {
		return mdescription;
	}

	public void setMdescription(String mdescription) {
		this.mdescription = mdescription;
	}

	public String getMshopname() {
		return mshopname;
	}

	public void setMshopname(String mshopname) {
		this.mshopname = mshopname;
	}

	public String getMid() {
		return mid;
	}

	public void setMid(String mid) {
		this.mid = mid;
	}

	public String getMtorderNumber() {
		return mtorderNumber;
	}

	/**
	 * Setters store the reference as given, with no null or format check.
	 */
	public void setMtorderNumber(String mtorderNumber) {
		this.mtorderNumber = mtorderNumber;
	}

}
