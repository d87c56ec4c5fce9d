package com.zalrebex.zangj.core.transfer;

import com.zalrebex.zangj.core.model.contact.ZangiContact;

/**
 * Contacts with a cache by key, and the type of the active network.
 */
public interface ContactStore extends ContactService {
    void cacheContact(String key, ZangiContact contact);

    ZangiContact getCachedContact(String key);

    /**
     * ConnectivityManager's type of the active network, -1 without one.
     */
    int getActiveNetworkType();

    int getNetworkType();
}
