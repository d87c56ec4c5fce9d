package com.zalrebex.zangj.screens;

import android.app.Activity;

import java.lang.ref.WeakReference;

/**
 * Keeps the screen that registered last (the shared media screen registers on creation).
 */
public class ScreenTracker {

    public static class ScreenRegistry {
        private static WeakReference<Activity> current = new WeakReference<>(null);

        public static void register(Activity activity) {
            current = new WeakReference<>(activity);
        }
    }
}
