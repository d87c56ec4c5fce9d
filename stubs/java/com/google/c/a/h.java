// Stand-in for libphonenumber 8.9.0's PhoneNumberUtil under the obfuscated name the code calls: hands on to it.
package com.google.c.a;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

public class h {
    private static final h INSTANCE = new h(PhoneNumberUtil.getInstance());

    private final PhoneNumberUtil util;

    private h(PhoneNumberUtil util) {
        this.util = util;
    }

    /** getInstance */
    public static h a() {
        return INSTANCE;
    }

    /** parse(number, defaultRegion) */
    public Number a(CharSequence number, String defaultRegion) throws g {
        try {
            return new Number(util.parse(number, defaultRegion));
        } catch (NumberParseException e) {
            throw new g(e);
        }
    }

    /** Phonenumber.PhoneNumber */
    public static class Number {
        private final Phonenumber.PhoneNumber number;

        Number(Phonenumber.PhoneNumber number) {
            this.number = number;
        }

        /** getCountryCode */
        public int a() {
            return number.getCountryCode();
        }
    }
}
