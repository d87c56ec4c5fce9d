package com.zalrebex.zangj.listeners;

/**
 * An item picked in a list; the contact list hands on the contact's id as a Long.
 */
public interface SelectionListener {
    void onSelected(Object selected);
}
