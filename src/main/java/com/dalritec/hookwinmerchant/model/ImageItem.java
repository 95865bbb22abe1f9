/*
 * Serializable image entry with public fields; its fixed serialVersionUID stays stable when the
 * class changes.
 */
package com.dalritec.hookwinmerchant.model;

import java.io.Serializable;

public class ImageItem implements Serializable {
	private static final long serialVersionUID = -7188270558443739436L;
	public String imageId;
	public String thumbnailPath;
	public String sourcePath;
	public boolean isSelected = false;
}
