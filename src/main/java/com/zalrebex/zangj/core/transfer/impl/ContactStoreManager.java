package com.zalrebex.zangj.core.transfer.impl;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.zalrebex.zangj.ZangiApplication;
import com.zalrebex.zangj.core.model.contact.ZangiContact;
import com.zalrebex.zangj.core.transfer.ContactStore;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The device's contacts (as ContactManager) with a cache of contacts by a key the caller
 * chooses, and the type of the active network. The cache is emptied when the engine stops.
 */
public class ContactStoreManager extends ContactManager implements ContactStore {
    private static final ContactStoreManager INSTANCE = new ContactStoreManager();
    private final Map<String, ZangiContact> cache = new ConcurrentHashMap<>();

    public static ContactStoreManager getInstance() {
        return INSTANCE;
    }

    @Override
    public boolean stop() {
        cache.clear();
        return true;
    }

    /**
     * A null key or contact is not cached.
     */
    @Override
    public void cacheContact(String key, ZangiContact contact) {
        if (key != null && contact != null) {
            cache.put(key, contact);
        }
    }

    @Override
    public ZangiContact getCachedContact(String key) {
        return key == null ? null : cache.get(key);
    }

    @Override
    public int getActiveNetworkType() {
        ConnectivityManager manager = (ConnectivityManager) ZangiApplication.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected() ? info.getType() : -1;
    }

    @Override
    public int getNetworkType() {
        return getActiveNetworkType();
    }
}
