/*
 * Navigation and UI helper contract for screens, extending ServiceModule. Implementers start
 * activities or fragments, report screen state and permissions, show messages, post work to the UI
 * thread and open the gallery. Each default method passes its arguments unchanged to one abstract
 * method and returns that method's result, so all behaviour lives in the implementation.
 */
package com.zalrebex.zangj.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.zalrebex.zangj.core.transfer.ServiceModule;
import com.zalrebex.zangj.screens.sms.gallery.model.GalleryDestination;

public interface ScreenNavigator extends ServiceModule {

	boolean startScreen(Class<?> activityClass, Intent intent, Activity caller);

	/**
	 * Like startScreen plus a boxed Boolean, which may be null; the showActivity and
	 * openScreenInActivity aliases route here.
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

	void openGallery(Activity activity, int requestCode, Bundle extras);

	void openGallery(Activity activity, Bundle extras);

	void openGallery(Activity activity, GalleryDestination galleryDestination, int requestCode, Bundle extras);

	void openGallery(Activity activity, GalleryDestination galleryDestination, Bundle extras);

	void openGalleryFromFragment(Fragment fragment, GalleryDestination galleryDestination, int requestCode, Bundle extras);

	/*
	 * The names the screens call, each the same as one of the methods above.
	 */
	default boolean showActivity(Class<?> activityClass, Intent intent, Activity caller, Boolean finishBeforeOpen) {
		// All four arguments pass through unchanged, so a null finishBeforeOpen reaches the
		// implementation as null.
		return startScreenWithFlag(activityClass, intent, caller, finishBeforeOpen);
	}

	default boolean openScreenInActivity(Class<?> activityClass, Intent intent, Activity caller, Boolean finishBeforeOpen) {
		return startScreenWithFlag(activityClass, intent, caller, finishBeforeOpen);
	}

	default boolean showActivity(Class<?> activityClass, Intent intent, Activity caller) {
		return startScreen(activityClass, intent, caller);
	}

	/**
	 * The two-argument forms of showFragment and openScreen go to startScreenWithExtras, while
	 * their one-argument forms go to isScreenOpen.
	 */
	default boolean showFragment(Class<?> screen, Bundle extras) {
		return startScreenWithExtras(screen, extras);
	}

	default boolean openScreen(Class<?> screen, Bundle extras) {
		return startScreenWithExtras(screen, extras);
	}

	/**
	 * Returns what isScreenOpen reports for the class, as do openScreen, showScreen, open and
	 * navigateTo when called with one argument.
	 */
	default boolean showFragment(Class<?> screen) {
		return isScreenOpen(screen);
	}

	default boolean openScreen(Class<?> screen) {
		return isScreenOpen(screen);
	}

	default boolean showScreen(Class<?> screen) {
		return isScreenOpen(screen);
	}

	default boolean open(Class<?> screen) {
		return isScreenOpen(screen);
	}

	default boolean navigateTo(Class<?> screen) {
		return isScreenOpen(screen);
	}

	/**
	 * The screen name is handed to hasPermission as the permission string, and that boolean is
	 * returned.
	 */
	default boolean showScreenById(String screenName) {
		return hasPermission(screenName);
	}

	/**
	 * Returns isActive(); showInCallScreen does the same, while the Bundle overload calls
	 * handleBundle instead.
	 */
	default boolean showCallScreen() {
		return isActive();
	}

	default boolean showInCallScreen() {
		return isActive();
	}

	default boolean showCallScreen(Bundle bundle) {
		return handleBundle(bundle);
	}

	/**
	 * The int goes to getStringById unchanged, so the result is whatever string that id resolves
	 * to.
	 */
	default String getScreenName(int fromTop) {
		return getStringById(fromTop);
	}

	/**
	 * Passes the name to showMessage; the interface itself stores nothing.
	 */
	default void setCurrentScreen(String screenName) {
		showMessage(screenName);
	}

	default void goBack() {
		finishScreen();
	}

	default void startGallery(Activity activity, GalleryDestination galleryDestination, int requestCode, Bundle extras) {
		openGallery(activity, galleryDestination, requestCode, extras);
	}

	default void startGalleryForResult(Fragment fragment, GalleryDestination galleryDestination, int requestCode, Bundle extras) {
		openGalleryFromFragment(fragment, galleryDestination, requestCode, extras);
	}
}
