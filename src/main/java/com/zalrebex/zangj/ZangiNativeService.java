package com.zalrebex.zangj;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Base of the app's long-running service; isRunning() tells whether an instance is alive.
 */
public class ZangiNativeService extends Service {

    private static volatile boolean running;

    public static boolean isRunning() {
        return running;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        running = true;
    }

    @Override
    public void onDestroy() {
        running = false;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
