/*
 * Holds one string payload, which stays null until a subclass assigns it.
 */
package com.zalrebex.zangj.core.wrapper;

public class DataHolder {

    protected String data = null;
    public String getData() {
        return data;
    }

}
