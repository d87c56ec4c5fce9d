/*
 * Declares two ways to look up one user Profile by a number string, for a service module.
 */
package com.zalrebex.zangj.core.transfer;

import com.zalrebex.zangj.core.model.contact.Profile;

/**
 * Profiles by number.
 */
public interface SyncService extends ServiceModule {
    Profile getProfile(String number);

    Profile findProfile(String number);
}
