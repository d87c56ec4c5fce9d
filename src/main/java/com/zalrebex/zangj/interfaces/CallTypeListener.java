package com.zalrebex.zangj.interfaces;

/**
 * The row chosen in the call type sheet.
 */
public interface CallTypeListener {
    void onCallTypeSelected(int position);
}
