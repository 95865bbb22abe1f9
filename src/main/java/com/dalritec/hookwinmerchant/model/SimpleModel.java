/*
 * Plain holder for one list entry read by TypeAdapter, which uses name for the row text and the
 * two flags for row styling.
 */
package com.dalritec.hookwinmerchant.model;

public class SimpleModel {
	String id;
	/**
	 * Boxed Boolean flags start as null, and TypeAdapter unboxes them, so both must be set before
	 * the entry is shown.
	 */
	Boolean checked_point;
	Boolean choose_background;
	String name;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public Boolean getChecked_point() {
		return checked_point;
	}

	public void setChecked_point(Boolean checked_point) {
		this.checked_point = checked_point;
	}

	public Boolean getChoose_background() {
		return choose_background;
	}

	public void setChoose_background(Boolean choose_background) {
		this.choose_background = choose_background;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

}
