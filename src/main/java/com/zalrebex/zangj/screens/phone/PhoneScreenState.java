package com.zalrebex.zangj.screens.phone;

/**
 * Whether a call screen is on screen now, and whether one is open at all.
 */
public class PhoneScreenState {

    public static boolean visible = false;
    public static boolean callScreenActive = false;
}
