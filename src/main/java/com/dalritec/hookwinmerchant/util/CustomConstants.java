/*
 * Names the app, the preference key for temporary images and an image-size limit of 3.
 */
package com.dalritec.hookwinmerchant.util;

public class CustomConstants {
	public final static String APPLICATION_NAME = "myApp";
    public final static String PREF_TEMP_IMAGES = "pref_temp_images";
    public final static int MAX_IMAGE_SIZE = 3;
}
