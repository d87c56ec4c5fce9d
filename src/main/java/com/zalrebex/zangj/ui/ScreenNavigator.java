package com.zalrebex.zangj.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.zalrebex.zangj.core.transfer.ServiceModule;
import com.zalrebex.zangj.screens.sms.gallery.model.GalleryDestination;

public interface ScreenNavigator extends ServiceModule {

	/**
	 * Each start method returns a boolean result to the caller.
	 */
	boolean startScreen(Class<?> activityClass, Intent intent, Activity caller);

	/**
	 * finishBeforeOpen is a boxed Boolean, so callers may pass null.
	 */
	boolean startScreenWithFlag(Class<?> activityClass, Intent intent, Activity caller, Boolean finishBeforeOpen);
	boolean startScreenWithExtras(Class<?> activityClass, Bundle extras);

	boolean isScreenOpen(Class<?> screen);

	boolean isActive();

	boolean hasPermission(final String permission);

	void showMessage(String message);

	String getStringById(int id);

	void postToUiThread(Runnable runnable);

	void finishScreen();

	boolean handleBundle(Bundle bundle);

	/**
	 * The gallery overloads differ in whether a request code and a GalleryDestination are given.
	 */
	void openGallery(Activity activity, int requestCode, Bundle extras);

	void openGallery(Activity activity, Bundle extras);

	void openGallery(Activity activity, GalleryDestination galleryDestination, int requestCode, Bundle extras);

	void openGallery(Activity activity, GalleryDestination galleryDestination, Bundle extras);

	/**
	 * The fragment variant always needs both a destination and a request code.
	 */
	void openGalleryFromFragment(Fragment fragment, GalleryDestination galleryDestination, int requestCode, Bundle extras);

}
