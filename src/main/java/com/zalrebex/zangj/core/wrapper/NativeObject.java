/*
 * Base for native-backed objects. release clears the active flag and zeroes the handle, and does
 * nothing once the handle is already 0.
 */
package com.zalrebex.zangj.core.wrapper;

public abstract class NativeObject {

    private long nativeHandle;
    protected boolean active;

    protected void finalize() {
        release();
    }

    public synchronized void release() {
        if (nativeHandle != 0) {
            if (active) {
                active = false;
            }
            nativeHandle = 0;
        }
    }
}
