package com.zalrebex.zangj.core.model.country;

import java.util.Locale;

/** Finds the ISO code of a country from its name, in English or in the device's language. */
public class CountryIsoResolver {

    private static final CountryIsoResolver INSTANCE = new CountryIsoResolver();

    public static CountryIsoResolver getInstance() {
        return INSTANCE;
    }

    /** The two-letter ISO code, or null for a name that is no country's. */
    public String resolve(String countryName) {
        if (countryName == null) {
            return null;
        }
        for (String iso : Locale.getISOCountries()) {
            Locale country = new Locale("", iso);
            if (countryName.trim().equalsIgnoreCase(country.getDisplayCountry(Locale.ENGLISH))
                    || countryName.trim().equalsIgnoreCase(country.getDisplayCountry())) {
                return iso;
            }
        }
        return null;
    }
}
