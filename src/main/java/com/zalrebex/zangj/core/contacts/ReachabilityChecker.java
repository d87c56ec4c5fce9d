/*
 * Maps the engine's active network type, together with stored low-bandwidth preferences, to a
 * ReachabilityType. It also reports whether low-bandwidth mode applies to the current network.
 * Both public methods first run the same step: a set LOW_BANDWIDTH_MODE_KEY is copied into the
 * separate Wi-Fi and cellular keys and then cleared. The mode key therefore acts once, and later
 * calls read only the two per-network keys.
 */
package com.zalrebex.zangj.core.contacts;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.zalrebex.zangj.ZangiApplication;
import com.zalrebex.zangj.ZangiEngine2;

public class ReachabilityChecker {
    public static ReachabilityType getReachability() {
        boolean wifiLowBandHidden;
        boolean cellularLowBandHidden;
        boolean lowBandActive = ZangiEngine2.getInstance().getAccountService().getBoolean(FeatureFlags.LOW_BANDWIDTH_MODE_KEY, false);
        if(lowBandActive) {
            ZangiEngine2.getInstance().getAccountService().putString(FeatureFlags.LOW_BANDWIDTH_MODE_WIFI_KEY, String.valueOf(true));
            ZangiEngine2.getInstance().getAccountService().putString(FeatureFlags.LOW_BANDWIDTH_MODE_CELLULAR_KEY, String.valueOf(true));
            // The mode key is written back as the string false, so the next call takes the else
            // branch.
            ZangiEngine2.getInstance().getAccountService().putString(FeatureFlags.LOW_BANDWIDTH_MODE_KEY, String.valueOf(false));
            wifiLowBandHidden = true;
            cellularLowBandHidden = true;
        } else {
            wifiLowBandHidden = ZangiEngine2.getInstance().getAccountService().getBoolean(FeatureFlags.LOW_BANDWIDTH_MODE_WIFI_KEY, false);
            cellularLowBandHidden = ZangiEngine2.getInstance().getAccountService().getBoolean(FeatureFlags.LOW_BANDWIDTH_MODE_CELLULAR_KEY, false);
        }
        ReachabilityType type;
        // Network type 0 uses the cellular flag and the radio type; types 1 and 9 use the Wi-Fi
        // flag; any other value means not reachable.
        switch (ZangiEngine2.getInstance().getContactService().getActiveNetworkType()) {
            case 0:
                if (cellularLowBandHidden) {
                    type = ReachabilityType.TBIReachableVia2G;
                } else {
                    TelephonyManager telephonyManager = (TelephonyManager) ZangiApplication.getContext().getSystemService(Context.TELEPHONY_SERVICE);
                    int networkType = telephonyManager.getNetworkType();
                    // Without the cellular flag, a GPRS or EDGE radio reports 2G. Every other
                    // radio type, including unknown, reports 3G.
                    if (networkType == TelephonyManager.NETWORK_TYPE_GPRS || networkType == TelephonyManager.NETWORK_TYPE_EDGE) {
                        type = ReachabilityType.TBIReachableVia2G;
                    } else {
                        type = ReachabilityType.TBIReachableVia3G;
                    }
                }
                break;
            case 9:
            case 1:
                // With the Wi-Fi flag set, the result is 2G, the same value a slow cellular link
                // produces.
                if (wifiLowBandHidden) {
                    type = ReachabilityType.TBIReachableVia2G;
                } else {
                    type = ReachabilityType.TBIReachableViaWiFi;
                }
                break;
            default:
                type = ReachabilityType.TBINotReachable;
                break;
        }
        return type;
    }
    /**
     * Repeats getReachability's flag step, including its writes. It returns true only for network
     * type 0 with the cellular flag set, or types 1 and 9 with the Wi-Fi flag set. For example,
     * with the Wi-Fi flag true, the cellular flag false and network type 0, it returns false.
     */
    public static boolean isLowBandwidthActive() {
        boolean wifiLowBandHidden;
        boolean cellularLowBandHidden;
        boolean lowBandActive = ZangiEngine2.getInstance().getAccountService().getBoolean(FeatureFlags.LOW_BANDWIDTH_MODE_KEY, false);
        if(lowBandActive) {
            ZangiEngine2.getInstance().getAccountService().putString(FeatureFlags.LOW_BANDWIDTH_MODE_WIFI_KEY, String.valueOf(true));
            ZangiEngine2.getInstance().getAccountService().putString(FeatureFlags.LOW_BANDWIDTH_MODE_CELLULAR_KEY, String.valueOf(true));
            ZangiEngine2.getInstance().getAccountService().putString(FeatureFlags.LOW_BANDWIDTH_MODE_KEY, String.valueOf(false));
            wifiLowBandHidden = true;
            cellularLowBandHidden = true;
        } else {
            wifiLowBandHidden = ZangiEngine2.getInstance().getAccountService().getBoolean(FeatureFlags.LOW_BANDWIDTH_MODE_WIFI_KEY, false);
            cellularLowBandHidden = ZangiEngine2.getInstance().getAccountService().getBoolean(FeatureFlags.LOW_BANDWIDTH_MODE_CELLULAR_KEY, false);
        }
        switch (ZangiEngine2.getInstance().getContactService().getActiveNetworkType()) {
            case 0:
                if (cellularLowBandHidden) return true;
                break;
            case 1:
            case 9:
                if (wifiLowBandHidden) return true;
                break;
            default:
                break;
        }
        return false;
    }

    /**
     * Each constant carries a fixed int from 0 to 4, and getValue, getNetworkState and
     * getNetworkStatus all return that int unchanged.
     */
    public enum ReachabilityType {
        TBINotReachable(0),
        TBIReachableViaWWAN(1),
        TBIReachableViaWiFi(2),
        TBIReachableVia2G(3),
        TBIReachableVia3G(4);

        private int value;

        ReachabilityType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * The value under the names the engine's network change callers use.
         */
        public int getNetworkState() {
            return value;
        }

        public int getNetworkStatus() {
            return value;
        }
    }
}
