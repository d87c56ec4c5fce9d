/*
 * Wraps the list of ZangiContact objects from a server reply; the list stays null until set.
 */
package com.zalrebex.zangj.core.model.contact;

import java.util.List;

/** The contacts the server answers with. */
public class ZangiContactsSet {

    private List<ZangiContact> contacts;

    public List<ZangiContact> getContacts() {
        return contacts;
    }

    public void setContacts(List<ZangiContact> contacts) {
        this.contacts = contacts;
    }
}
