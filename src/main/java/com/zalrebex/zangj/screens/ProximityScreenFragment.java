/*
 * Base for screens that blank their content while something is near the proximity sensor. onCreate
 * looks up the sensor manager, proximity sensor, window and content view and registers for
 * readings. onResume registers again, and onPause and onDestroy unregister. Each reading either
 * hides the content view and goes full screen, or shows it again and clears full screen.
 * setProximityListening(true) stops the readings and restores the display, while false resumes
 * them. onSensorChanged, the later lifecycle methods and setProximityListening all rely on the
 * fields onCreate sets.
 */
package com.zalrebex.zangj.screens;

import android.annotation.TargetApi;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.zalrebex.zangj.R;
import com.zalrebex.zangj.ZangiApplication;
import com.zalrebex.zangj.core.contacts.Logger;

public abstract class ProximityScreenFragment extends BaseScreenFragment implements SensorEventListener {

    public static boolean proximityEnabled = false;
    protected static final String TAG = ProximityScreenFragment.class.getCanonicalName();
    private SensorManager sensorManager;
    private Sensor proximitySensor;
    private Window window;
    private View contentView;
    private SensorEvent lastSensorEvent;
    private TelephonyManager telephonyManager;

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {}

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    public void onSensorChanged(SensorEvent event) {
        // Readings can still arrive after the fragment is detached, when getActivity() is null;
        // such readings are ignored.
        if (getActivity() != null) {
            WindowManager.LayoutParams attributes = getActivity().getWindow().getAttributes();
            lastSensorEvent = event;
            contentView.setKeepScreenOn(true);
            // values[0] is the reported distance: 0 or less takes the near branch, and any
            // positive value takes the far branch.
            if (event.values[0] > 0.0F) {
                // Nothing near the sensor: show the content again
                Logger.e("LlamadaActivity", "Encendemos pantalla");
                // -1025 is ~1024 in two's complement, so this clears only bit 0x400, which is the
                // value of FLAG_FULLSCREEN, and keeps every other flag.
                attributes.flags &= -1025;
                contentView.setVisibility(View.VISIBLE);
                if (Build.VERSION.SDK_INT > 15) {
                    getActivity().getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
                }
                getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            } else {
                // Something near the sensor: hide the content and go full screen
                Logger.e("LlamadaActivity", "Apagamos pantalla");
                attributes.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
                contentView.setVisibility(View.INVISIBLE);
                // From API 16, the system bars are hidden through system UI visibility flags.
                // Older versions fall back to the FLAG_FULLSCREEN window flag.
                if (Build.VERSION.SDK_INT > 15){
                    getActivity().getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN);
                } else {
                    getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                            WindowManager.LayoutParams.FLAG_FULLSCREEN);
                }
                ((ZangiApplication) getActivity().getApplication()).setTheme(R.style.BlackTheme);
            }
            // Edits to attributes take effect on the window only once they are passed back through
            // setAttributes.
            window.setAttributes(attributes);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sensorManager = (SensorManager) getActivity().getSystemService(Context.SENSOR_SERVICE);
        proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
        sensorManager.registerListener(this, proximitySensor, SensorManager.SENSOR_DELAY_NORMAL);
        window = getActivity().getWindow();
        // android.R.id.content is the root of the activity's own layout, so changing its
        // visibility blanks or restores everything the activity draws.
        contentView = (ViewGroup) window.getDecorView().findViewById(android.R.id.content);
        telephonyManager = (TelephonyManager) getActivity().getSystemService(Context.TELEPHONY_SERVICE);

    }

    @Override
    public void onResume() {
        // Re-registers the listener that onPause dropped.
        sensorManager.registerListener(this, proximitySensor, SensorManager.SENSOR_DELAY_NORMAL);
        super.onResume();
    }

    @Override
    public void onPause() {
        // Unregistering on pause stops readings while the fragment is not in front, so the near or
        // far state cannot change in the background.
        contentView.setKeepScreenOn(true);
        sensorManager.unregisterListener(this);
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        sensorManager.unregisterListener(this);
        // If the activity still exists, any near state left behind is undone here: full screen is
        // cleared, the content is shown and the system UI is set to stable.
        if (getActivity() != null) {
            Logger.d(TAG, "setKeepScreenOn in proximity base screen on destroy");
            WindowManager.LayoutParams layoutParams = getActivity().getWindow().getAttributes();
            contentView.setKeepScreenOn(true);
            if (contentView.getKeepScreenOn()) {
                contentView.setKeepScreenOn(true);
                // Uses the same ~1024 mask as onSensorChanged to clear only FLAG_FULLSCREEN.
                layoutParams.flags &= -1025;
                contentView.setVisibility(View.VISIBLE);
                getActivity().getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
                getActivity().getWindow().setAttributes(layoutParams);
            }
            sensorManager.unregisterListener(this);
        }
    }

    public void setProximityListening(boolean listening) {
        // true stops the sensor and forces the far state at once. false starts the sensor again,
        // so the next near reading can hide the content.
        if (listening) {
            sensorManager.unregisterListener(ProximityScreenFragment.this);
            if (getActivity() != null) {
                Logger.d(TAG, "setKeepScreenOn in proximity base screen");
                WindowManager.LayoutParams lp = getActivity().getWindow().getAttributes();
                contentView.setKeepScreenOn(true);
                if (contentView.getKeepScreenOn()) {
                    contentView.setKeepScreenOn(true);
                    lp.flags &= -1025;
                    contentView.setVisibility(View.VISIBLE);
                    if (Build.VERSION.SDK_INT > 15){
                        getActivity().getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
                    }
                    getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }
            }
        } else {
            sensorManager.registerListener(ProximityScreenFragment.this, proximitySensor, SensorManager.SENSOR_DELAY_NORMAL);
        }

    }

}
