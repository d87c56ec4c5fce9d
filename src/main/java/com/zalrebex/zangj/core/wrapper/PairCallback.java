/*
 * Callback that receives one key and value pair on each call.
 */
package com.zalrebex.zangj.core.wrapper;

public interface PairCallback {
    void onPair(String key, String value);
}
