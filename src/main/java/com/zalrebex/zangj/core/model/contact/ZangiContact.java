/*
 * Holds one address-book contact: its name parts, display number, group, picture suffix, status,
 * version and the ZangiNumber list that belongs to it. Whether the contact is an app user is
 * decided only through isZangi, which asks each of those numbers in turn. As a TypedObject it
 * reports ZANGI_CONTACT, so mixed lists can tell it apart from other kinds.
 */
package com.zalrebex.zangj.core.model.contact;

import com.zalrebex.zangj.core.contacts.TypedObject;
import com.zalrebex.zangj.core.enums.ObjectType;
import android.net.Uri;
import com.fasterxml.jackson.annotation.JsonIgnore;
import java.util.List;

/** An address-book contact with its numbers. */
public class ZangiContact implements TypedObject {

    /**
     * Boxed, so an unset id stays null; Conversation.setContact copies this value into its own
     * contactExtId.
     */
    private Long extId;
    private String name;
    private String firstName;
    private String lastName;
    private String displayNumber;
    private String group;
    private String ppUriSuffix;
    private long modifiedDate;
    private boolean numberSearch;
    private int status;
    private Integer version;
    private List<ZangiNumber> numbers;

    /**
     * Excluded from Jackson reading and writing, so a contact built from JSON has no image until
     * setImageUri is called.
     */
    @JsonIgnore
    private Uri imageUri;

    public void setImageUri(Uri imageUri) {
        this.imageUri = imageUri;
    }

    /** A contact is one of the app's users when one of its numbers is. */
    public boolean isZangi() {
        // A null list gives false instead of throwing, and an empty list falls through to false
        // the same way.
        if (numbers != null) {
            for (ZangiNumber number : numbers) {
                // Stops at the first number flagged as a user; e.g. numbers flagged [false, true,
                // false] return true after the second.
                if (number.isZangi()) {
                    return true;
                }
            }
        }
        return false;
    }

    public Long getExtId() {
        return extId;
    }

    public void setExtId(Long extId) {
        this.extId = extId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public void setDisplayNumber(String displayNumber) {
        this.displayNumber = displayNumber;
    }

    public void setGroup(String group) {
        this.group = group;
    }

    public String getPpUriSuffix() {
        return ppUriSuffix;
    }

    public void setPpUriSuffix(String ppUriSuffix) {
        this.ppUriSuffix = ppUriSuffix;
    }

    public void setModifiedDate(long modifiedDate) {
        this.modifiedDate = modifiedDate;
    }

    public void setNumberSearch(boolean numberSearch) {
        this.numberSearch = numberSearch;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setVersion(Integer version) {
        this.version = version;
    }

    public List<ZangiNumber> getNumbers() {
        return numbers;
    }

    public void setNumbers(List<ZangiNumber> numbers) {
        this.numbers = numbers;
    }

    @Override
    public ObjectType getType() {
        return ObjectType.ZANGI_CONTACT;
    }
}
