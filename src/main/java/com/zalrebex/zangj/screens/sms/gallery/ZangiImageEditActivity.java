package com.zalrebex.zangj.screens.sms.gallery;

/**
 * The gallery opened without a destination (ScreenNavigator.openGallery(Activity[, int], Bundle)):
 * picks a picture the same way and returns its path; the caller edits it.
 */
public class ZangiImageEditActivity extends ZangiFileGalleryActivity {
}
