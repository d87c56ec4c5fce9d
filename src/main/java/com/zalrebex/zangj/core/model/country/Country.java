/*
 * Holds a country's display name and calling code as two strings, and is Serializable so an
 * instance can be put in an Intent or Bundle.
 */
package com.zalrebex.zangj.core.model.country;

import java.io.Serializable;

/** A country and its calling code, passed between screens. */
public class Country implements Serializable {

    private String countryName;
    private String callingCode;

    public String getCountryName() {
        return countryName;
    }

    public void setCountryName(String countryName) {
        this.countryName = countryName;
    }

    public String getCallingCode() {
        return callingCode;
    }

    public void setCallingCode(String callingCode) {
        this.callingCode = callingCode;
    }
}
