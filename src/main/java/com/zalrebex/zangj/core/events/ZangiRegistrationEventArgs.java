/*
 * Wraps one RegistrationEventType so it can be sent in an Intent; getEventType and getEvent return
 * the same field. In the parcel the state is the constant's name string, and CREATOR rebuilds the
 * constant from that string with valueOf.
 */
package com.zalrebex.zangj.core.events;

import android.os.Parcel;

/** A change of the account's registration state. */
public class ZangiRegistrationEventArgs extends ZangiEventArgs {

    private final RegistrationEventType eventType;

    public ZangiRegistrationEventArgs(RegistrationEventType eventType) {
        this.eventType = eventType;
    }

    public RegistrationEventType getEventType() {
        return eventType;
    }

    public RegistrationEventType getEvent() {
        return eventType;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // name() on a null eventType throws, so the constructor must get a non-null state.
        dest.writeString(eventType.name());
    }

    public static final Creator<ZangiRegistrationEventArgs> CREATOR = new Creator<ZangiRegistrationEventArgs>() {
        @Override
        public ZangiRegistrationEventArgs createFromParcel(Parcel in) {
            // valueOf throws IllegalArgumentException for a string that names no
            // RegistrationEventType constant.
            return new ZangiRegistrationEventArgs(RegistrationEventType.valueOf(in.readString()));
        }

        @Override
        public ZangiRegistrationEventArgs[] newArray(int size) {
            return new ZangiRegistrationEventArgs[size];
        }
    };
}
