/*
 * Carries one phone number of a contact, with its full form, name, label, owning contact id, last
 * activity, status and favorite and user flags. It is Parcelable, and writeToParcel and
 * CREATOR.createFromParcel must keep the same field order, since a Parcel is read back by
 * position. compareTo looks only at the number string, so two entries with equal numbers compare
 * as equal.
 */
package com.zalrebex.zangj.core.model.contact;

import android.os.Parcel;
import android.os.Parcelable;

/** A phone number of a contact; Parcelable, as lists of them travel in Intents. */
public class ZangiNumber implements Parcelable, Comparable<ZangiNumber> {

    private String number;
    private String fullNumber;
    private String name;
    private String label;
    private Long contactExtId;
    private long lastActivity;
    private int status;
    private boolean favorite;
    private boolean zangi;

    public ZangiNumber() {
    }

    /** Two rows for the same number are one number. */
    @Override
    public int compareTo(ZangiNumber other) {
        // String.valueOf turns a null number into the text "null", so it sorts as that word
        // instead of throwing; e.g. null against "123" compares "null" with "123" and gives a
        // positive result.
        return String.valueOf(number).compareTo(String.valueOf(other.number));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // These writes fix the read order in createFromParcel; adding or moving a field needs the
        // same change in both places.
        dest.writeString(number);
        dest.writeString(fullNumber);
        dest.writeString(name);
        dest.writeString(label);
        // writeValue records a type marker with the value, so a null id survives the round trip
        // where writeLong could not hold it.
        dest.writeValue(contactExtId);
        dest.writeLong(lastActivity);
        dest.writeInt(status);
        // Booleans travel as the ints 1 and 0 and are read back as true for any non-zero value.
        dest.writeInt(favorite ? 1 : 0);
        dest.writeInt(zangi ? 1 : 0);
    }

    public static final Creator<ZangiNumber> CREATOR = new Creator<ZangiNumber>() {
        @Override
        public ZangiNumber createFromParcel(Parcel in) {
            ZangiNumber n = new ZangiNumber();
            n.number = in.readString();
            n.fullNumber = in.readString();
            n.name = in.readString();
            n.label = in.readString();
            // readValue needs a class loader; the result is cast back to Long and is null when
            // null was written.
            n.contactExtId = (Long) in.readValue(Long.class.getClassLoader());
            n.lastActivity = in.readLong();
            n.status = in.readInt();
            n.favorite = in.readInt() != 0;
            n.zangi = in.readInt() != 0;
            return n;
        }

        @Override
        public ZangiNumber[] newArray(int size) {
            return new ZangiNumber[size];
        }
    };

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public void setFullNumber(String fullNumber) {
        this.fullNumber = fullNumber;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setContactExtId(Long contactExtId) {
        this.contactExtId = contactExtId;
    }

    public void setLastActivity(long lastActivity) {
        this.lastActivity = lastActivity;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public boolean isFavorite() {
        return favorite;
    }

    public void setFavorite(boolean favorite) {
        this.favorite = favorite;
    }

    public boolean isZangi() {
        return zangi;
    }

    public void setZangi(boolean zangi) {
        this.zangi = zangi;
    }
}
