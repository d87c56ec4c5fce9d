package com.zalrebex.zangj.core.contacts;

/** Tells whether a value is the one looked for. */
public interface Checker<T> {

    boolean test(T value);
}
