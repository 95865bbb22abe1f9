package com.dalritec.hookwinmerchant.model;

/**
 * One entry of the home screen's side menu: an icon and its text.
 */
public class ContentModel {
	int icon;
	String text;

	public ContentModel(int icon, String text) {
		this.icon = icon;
		this.text = text;
	}

	public int getIcon() {
		return icon;
	}

	public String getText() {
		return text;
	}
}
