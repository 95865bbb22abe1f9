/*
 * Plain mutable holder grouping ImageItem entries; count is not derived from imageList.
 */
package com.dalritec.hookwinmerchant.model;

import java.util.List;

public class ImageBucket {
	public int count = 0;
	public String bucketName;
	public boolean selected = false;
	public List<ImageItem> imageList;
}
