/*
 * Tracks whether any activity of the notifier type is on screen, and tells registered listeners
 * when that state flips. A single instance is registered with the Application. onActivityStarted
 * raises a shared counter and onActivityStopped lowers it. Only the 0 to 1 step calls
 * onForeground, and only the 1 to 0 step calls onBackground. Activities that fail the notifier
 * check leave the counter untouched.
 */
package com.zalrebex.zangj.core.contacts;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ActivityLifecycleTracker implements Application.ActivityLifecycleCallbacks {
	public static final String TAG = ActivityLifecycleTracker.class.getName();
	
	/**
	 * Counts notifier activities that have started but not yet stopped, beginning at 0. The
	 * platform starts the next activity before it stops the previous one, so moving between two
	 * such activities goes 1, 2, 1 and fires nothing.
	 */
	private int foregroundCount;
	/**
	 * Copy-on-write, so a listener added while the loops below iterate does not disturb them.
	 */
	private List<ForegroundListener> listeners = new CopyOnWriteArrayList<ActivityLifecycleTracker.ForegroundListener>();
	private static ActivityLifecycleTracker instance = null;
	
	/**
	 * Creates and registers the tracker on the first call only. Later calls return that instance
	 * and ignore the application they pass.
	 */
	public static ActivityLifecycleTracker install(Application application) {
		if (instance == null) {
			instance = new ActivityLifecycleTracker();
			
			application.registerActivityLifecycleCallbacks(instance);
		}
		return instance;
	}
	
	public static ActivityLifecycleTracker getInstance(Application application) {
		if (instance == null) {
			install(application);
		}
		return instance;
	}
	
	public void addListener(ForegroundListener listener) {
		listeners.add(listener);
	}
	
	@Override
	public void onActivityStarted(Activity activity) {
		boolean appModeNotifierActivity = isNotifierActivity(activity);
		if(!appModeNotifierActivity){
			Logger.d(TAG, "! no notifier activity");
			return;
		}
		++foregroundCount;
		if(foregroundCount == 1) {
			for (ForegroundListener listener : listeners) {
				try {
					// An exception from one listener is logged, and the remaining listeners are
					// still called.
					listener.onForeground(activity);
				}
				catch (Exception e) {
					Logger.logException(TAG, "Listener threw exception!", e);
				}
			}
			Logger.d(TAG, "became foreground");
		} else {
			Logger.d(TAG, "still foreground");
		}
	}

	@Override
	public void onActivityStopped(Activity activity) {
		if(!isNotifierActivity(activity)){
			Logger.d(TAG, "! no notifier activity");
			return;
		}
		--foregroundCount;
		if(foregroundCount == 0) {
			for (ForegroundListener listener : listeners) {
				try {
					listener.onBackground(activity);
				}
				catch (Exception e) {
					Logger.logException(TAG, "Listener threw exception!", e);
				}
			}
			Logger.d(TAG, "became background");
		} else {
			Logger.d(TAG, "still foreground");
		}
	}
	
	/**
	 * The other lifecycle events are ignored, so only start and stop move the counter.
	 */
	@Override
	public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}
	
	@Override
	public void onActivityResumed(Activity activity) {}
	
	@Override
	public void onActivityPaused(Activity activity) {}
	
	@Override
	public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}
	
	@Override
	public void onActivityDestroyed(Activity activity) {}
	
	/**
	 * Returns true only when the activity's class is, or extends,
	 * <package>.screens.sms.AppModeNotifierActivity. If the activity does not extend it,
	 * asSubclass throws; if that class is missing, forName throws. Either exception is logged and
	 * yields false.
	 */
	private boolean isNotifierActivity(Activity activity){
		boolean notifier = false;
		String packageName = activity.getPackageName();
		String appModeNotifyActivityClass = packageName + ".screens.sms.AppModeNotifierActivity";
		try {
			Class appModeNotifyActivity = Class.forName(appModeNotifyActivityClass);
			activity.getClass().asSubclass(appModeNotifyActivity);
			notifier = true;
		} catch (Exception e) {
			Logger.logError(TAG, e.getMessage());
		}
	
		return notifier;
	}
	
	
	public interface ForegroundListener {
		void onForeground(Activity activity);
		void onBackground(Activity activity);
	}
}
