/*
 * Key names for Intent extras that carry an image list, the current image position, how many
 * images may still be added, and a bucket name.
 */
package com.dalritec.hookwinmerchant.util;

public class IntentConstants {

    public static final String EXTRA_IMAGE_LIST = "image_list";
    public static final String EXTRA_CURRENT_IMG_POSITION = "current_img_position";

    public static final String EXTRA_CAN_ADD_IMAGE_SIZE = "can_add_image_size";
    
    public static final String EXTRA_BUCKET_NAME = "buck_name";
}
