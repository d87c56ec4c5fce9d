package com.zalrebex.zangj.core.model.http;

/**
 * A roaming number of the account: the number that calls go to while in the country (its ISO
 * code), the active one taking them.
 */
public class ZangiRoamingNumber {

    private String country;
    private String number;
    private boolean active;

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }
}
