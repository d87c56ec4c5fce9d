package com.zalrebex.zangj.screens.sms.gallery.model;

/**
 * What a picture picked in ZangiFileGalleryActivity is for ("DESTINATION_ENUM_KEY").
 */
public enum GalleryDestination {
    SELECT_IMAGE_FOR_PROFILE
}
