package com.zalrebex.zangj.core.contacts;

/**
 * Intent actions and extra keys. Where FeatureFlags holds a key of the same name, one side writes
 * with it and the other reads with this one: the value is FeatureFlags' own string.
 */
public class ZangiConstants {

    public static final String ZANGI_ACTION = FeatureFlags.ZANGI_ACTION;
    public static final String UNREAD_MSG_ACTION = FeatureFlags.UNREAD_MSG_ACTION;
    public static final String CURRENT_TAB_ACTION = FeatureFlags.CURRENT_TAB_ACTION;
    public static final String HIDE_CALL_NOTIFICATION_ACTION = FeatureFlags.HIDE_CALL_NOTIFICATION_ACTION;
    public static final String MISSED_PUSH_NOTIFY_ACTION = FeatureFlags.MISSED_PUSH_NOTIFY_ACTION;
    public static final String PIN_CODE_FROM_SMS_ACTION = FeatureFlags.PIN_CODE_FROM_SMS_ACTION;
    public static final String SHOW_CHAT_IN_VIDEO_CALL_ACTION = FeatureFlags.SHOW_CHAT_IN_VIDEO_CALL_ACTION;
    public static final String SWITCH_TO_LEFT = FeatureFlags.SWITCH_TO_LEFT;
    public static final String COUNTRY_ITEM_CLICK_ACTION = FeatureFlags.COUNTRY_ITEM_CLICK_ACTION;
    public static final String AFTER_COUNTRY_ITEM_CKICK = FeatureFlags.AFTER_COUNTRY_ITEM_CLICK_ACTION;
}
