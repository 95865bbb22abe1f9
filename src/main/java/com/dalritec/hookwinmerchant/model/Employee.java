/*
 * Holds one employee's data as String properties with plain accessors, and implements Serializable
 * so instances can be written with Java serialization. EmployeeAdapter reads the name, phone,
 * post, state and image from it to draw each list row.
 */
package com.dalritec.hookwinmerchant.model;

import java.io.Serializable;

public class Employee implements Serializable {

	/**
	 * Package-private fields start as null; no constructor or check sets defaults, so readers such
	 * as EmployeeAdapter see null for anything never set.
	 */
	String mid;
	String mname;
	String musername;
	/**
	 * mphones and mphone are separate fields, and only mphone appears in the list row.
	 */
	String mphones;
	String mphone;
	String mpostid;
	String mcommission;
	String mcommissionid;
	String mshopids;
	/**
	 * EmployeeAdapter compares this value against "1", "2" and "3" to choose the status text,
	 * calling equals on it directly.
	 */
	String mstate;
	String mpost;
	/**
	 * Passed unchanged to ImageUtil.displayImageUseDefOptions as the image source.
	 */
	String mimg;
	String mcommissionmoney;
	String machievement;

	public String getMid() {
		return mid;
	}

	public void setMid(String mid) {
		this.mid = mid;
	}

	public String getMname() {
		return mname;
	}

	public void setMname(String mname) {
		this.mname = mname;
	}

	public String getMusername() {
		return musername;
	}

	public void setMusername(String musername) {
		this.musername = musername;
	}

	public String getMphones() {
		return mphones;
	}

	public void setMphones(String mphones) {
		this.mphones = mphones;
	}

	public String getMphone() {
		return mphone;
	}

	public void setMphone(String mphone) {
		this.mphone = mphone;
	}

	public String getMpostid() {
		return mpostid;
	}

	public void setMpostid(String mpostid) {
		this.mpostid = mpostid;
	}

	public String getMcommission() {
		return mcommission;
	}

	public void setMcommission(String mcommission) {
		this.mcommission = mcommission;
	}

	public String getMcommissionid() {
		return mcommissionid;
	}

	public void setMcommissionid(String mcommissionid) {
		this.mcommissionid = mcommissionid;
	}

	public String getMshopids() {
		return mshopids;
	}

	public void setMshopids(String mshopids) {
		this.mshopids = mshopids;
	}

	public String getMstate() {
		return mstate;
	}

	public void setMstate(String mstate) {
		this.mstate = mstate;
	}

	public String getMpost() {
		return mpost;
	}

	public void setMpost(String mpost) {
		this.mpost = mpost;
	}

	public String getMimg() {
		return mimg;
	}

	public void setMimg(String mimg) {
		this.mimg = mimg;
	}

	public String getMcommissionmoney() {
		return mcommissionmoney;
	}

	public void setMcommissionmoney(String mcommissionmoney) {
		this.mcommissionmoney = mcommissionmoney;
	}

	public String getMachievement() {
		return machievement;
	}

	public void setMachievement(String machievement) {
		this.machievement = machievement;
	}

}
