/*
 * Lets the user turn low-bandwidth mode on separately for Wi-Fi and cellular. Each choice is
 * stored in the contact store, and then the wrapper is told the current network status so the
 * change takes effect. The constructor moves an older single low-bandwidth flag into both
 * per-network keys and clears it. Switch states are read when the view is built and again in
 * onResume, and each toggle writes its key through setWifiMode or setCellularMode.
 */
package com.zalrebex.zangj.screens.settings.more.settings;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import com.zalrebex.zangj.R;
import com.zalrebex.zangj.core.contacts.FeatureFlags;
import com.zalrebex.zangj.core.contacts.Logger;
import com.zalrebex.zangj.core.contacts.ReachabilityChecker;
import com.zalrebex.zangj.core.wrapper.ZangiWrapper;
import com.zalrebex.zangj.screens.BaseScreenFragment;

public class LowDataUsageFragment extends Fragment {

    private static final String logTag = LowDataUsageFragment.class.getCanonicalName();

    private SwitchCompat switchCellular;
    private SwitchCompat switchWifi;

    /**
     * Field initializers run before the constructor body, so this value has already been read when
     * the constructor decides whether to migrate.
     */
    private final boolean lowBandwidthGeneral = BaseScreenFragment.getContactStore().getBoolean(FeatureFlags.LOW_BANDWIDTH_MODE_KEY, false);

    private boolean lowBandwidthWifi;

    private boolean lowBandwidthCellular;

    public LowDataUsageFragment() {
        // When the general flag is set, both per-network flags are turned on and the general flag
        // is stored as false, so the migration does not repeat once that is saved.
        if (lowBandwidthGeneral) {
            BaseScreenFragment.getContactStore().putString(FeatureFlags.LOW_BANDWIDTH_MODE_WIFI_KEY, String.valueOf(true));
            BaseScreenFragment.getContactStore().putString(FeatureFlags.LOW_BANDWIDTH_MODE_CELLULAR_KEY, String.valueOf(true));
            BaseScreenFragment.getContactStore().putString(FeatureFlags.LOW_BANDWIDTH_MODE_KEY, String.valueOf(false));

            // This writes the Wi-Fi key again, as true, and keeps the field in step with it.
            setWifiMode(true);
            lowBandwidthWifi = true;
            lowBandwidthCellular = true;
        } else {
            lowBandwidthWifi = BaseScreenFragment.getContactStore().getBoolean(FeatureFlags.LOW_BANDWIDTH_MODE_WIFI_KEY, false);
            lowBandwidthCellular = BaseScreenFragment.getContactStore().getBoolean(FeatureFlags.LOW_BANDWIDTH_MODE_CELLULAR_KEY, false);
        }

        Logger.debug(logTag, "mLowBandwidthSettingsGeneral:  " + lowBandwidthGeneral);
        Logger.debug(logTag, "mLowBandwidthSettingsWiFi:     " + lowBandwidthWifi);
        Logger.debug(logTag, "mLowBandwidthSettingsCellular: " + lowBandwidthCellular);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_low_data_usage, container, false);
        switchCellular = (SwitchCompat) v.findViewById(R.id.switch_cellular);
        switchWifi = (SwitchCompat) v.findViewById(R.id.switch_wi_fi);
        // The switches are checked before their listeners are attached, so this initial state
        // causes no writes and no network notification.
        switchWifi.setChecked(lowBandwidthWifi);
        switchCellular.setChecked(lowBandwidthCellular);

        CompoundButton.OnCheckedChangeListener toggleListenerWifi = (buttonView, isChecked) -> handleWifiToggle(isChecked);

        CompoundButton.OnCheckedChangeListener toggleListenerCellular = (buttonView, isChecked) -> handleCellularToggle(isChecked);

        switchCellular.setOnCheckedChangeListener(toggleListenerCellular);
        switchWifi.setOnCheckedChangeListener(toggleListenerWifi);

        return v;
    }

    private void handleCellularToggle(boolean isChecked) {
       Logger.debug(logTag, " !!!! Cellular mode " + isChecked);
        setCellularMode(isChecked);
        // The current network status goes to the wrapper only after the new setting is stored.
        ZangiWrapper.onNetChange(ReachabilityChecker.getReachability().getNetworkStatus());
    }

    @Override
    public void onResume() {
        super.onResume();
        // Both keys are read again here. Because the listeners are already attached, a changed
        // value fires the toggle handler, which writes the same value back and notifies the
        // wrapper.
        lowBandwidthWifi = BaseScreenFragment.getContactStore().getBoolean(FeatureFlags.LOW_BANDWIDTH_MODE_WIFI_KEY, false);
        lowBandwidthCellular = BaseScreenFragment.getContactStore().getBoolean(FeatureFlags.LOW_BANDWIDTH_MODE_CELLULAR_KEY, false);
        switchCellular.setChecked(lowBandwidthCellular);
        switchWifi.setChecked(lowBandwidthWifi);
    }

    private void handleWifiToggle(boolean isChecked) {
       Logger.debug(logTag, " !!!! WiFi mode " + isChecked);
        setWifiMode(isChecked);
        ZangiWrapper.onNetChange(ReachabilityChecker.getReachability().getNetworkStatus());
    }

    /**
     * Values are stored as the string form of the boolean and are read back with getBoolean
     * elsewhere in this class.
     */
    public void setWifiMode(boolean mode) {
        Logger.debug(logTag, " !!!! set WiFi mode " + mode);
        BaseScreenFragment.getContactStore().putString(FeatureFlags.LOW_BANDWIDTH_MODE_WIFI_KEY, String.valueOf(mode));
        lowBandwidthWifi = mode;
    }

    public void setCellularMode(boolean mode) {
        Logger.debug(logTag, " !!!! set Cellular mode " + mode);
        BaseScreenFragment.getContactStore().putString(FeatureFlags.LOW_BANDWIDTH_MODE_CELLULAR_KEY, String.valueOf(mode));
        lowBandwidthCellular = mode;
    }
}
