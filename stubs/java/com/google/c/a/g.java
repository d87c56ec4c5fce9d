// Stand-in for libphonenumber 8.9.0's NumberParseException under the obfuscated name the code catches.
package com.google.c.a;

import com.google.i18n.phonenumbers.NumberParseException;

public class g extends Exception {
    public g(NumberParseException cause) {
        super(cause.getMessage(), cause);
    }
}
