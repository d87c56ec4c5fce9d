/*
 * A single no-argument callback, onProfileUpdated, for listeners to implement.
 */
package com.zalrebex.zangj.core.services;

public interface ProfileUpdatedListener {
    void onProfileUpdated();
}
