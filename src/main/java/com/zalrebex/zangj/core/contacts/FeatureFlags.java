/*
 * Holds app-wide settings as public static fields: on/off switches, notification IDs, broadcast
 * action names, intent-extra and preference key strings, and activity request codes. Apart from
 * the three credential strings, every field is non-final. Any code can reassign such a field
 * during a run, and every later reader in the process sees the new value. The class has no
 * methods; it only supplies shared values so that writers and readers agree on the same strings
 * and numbers.
 */
package com.zalrebex.zangj.core.contacts;

public class FeatureFlags {

	/**
	 * There are thirty-three numbered switches. Flags 12, 23, 25, 27, 28, 30 and 33 start false,
	 * and the other 26 start true. Their names do not say what they control, so find every reader
	 * of a flag before changing its default.
	 */
	public static boolean FEATURE_FLAG_01 = true;
	public static boolean FEATURE_FLAG_02 = true;
	public static boolean FEATURE_FLAG_03 = true;
    public static boolean FEATURE_FLAG_04 = true;
    public static boolean FEATURE_FLAG_05 = true;
    public static boolean FEATURE_FLAG_06 = true;
    public static boolean FEATURE_FLAG_07 = true;
    public static boolean FEATURE_FLAG_08 = true;
    public static boolean FEATURE_FLAG_09 = true;
    public static boolean FEATURE_FLAG_10 = true;
    public static boolean FEATURE_FLAG_11 = true;
    public static boolean FEATURE_FLAG_12 = false;
    public static boolean FEATURE_FLAG_13 = true;
    public static boolean FEATURE_FLAG_14 = true;
	public static boolean FEATURE_FLAG_15 = true;
    public static boolean FEATURE_FLAG_16 = true;
    public static boolean FEATURE_FLAG_17 = true;
    public static boolean FEATURE_FLAG_18 = true;
    public static boolean FEATURE_FLAG_19 = true;
    public static boolean FEATURE_FLAG_20 = true;
    public static boolean FEATURE_FLAG_21 = true;
    public static boolean FEATURE_FLAG_22 = true;
    public static boolean FEATURE_FLAG_23 = false;
    public static boolean FEATURE_FLAG_24 = true;
    public static boolean FEATURE_FLAG_25 = false;
    public static boolean FEATURE_FLAG_26 = true;
    public static boolean FEATURE_FLAG_27 = false;
    public static boolean FEATURE_FLAG_28 = false;
    public static boolean FEATURE_FLAG_29 = true;
    public static boolean FEATURE_FLAG_30 = false;
    public static boolean FEATURE_FLAG_31 = true;
    public static boolean FEATURE_FLAG_32 = true;
    public static boolean FEATURE_FLAG_33 = false;
    
    
	/**
	 * If these IDs are passed to the platform's notify call, posting again under the same ID
	 * replaces the earlier notification instead of adding a new one.
	 */
	public static int NOTIFICATION_ID_1001 = 1001;
	/**
	 * These three are declared final, so they are compile-time constants that the compiler copies
	 * into each class that uses them. Changing a value means recompiling those classes as well.
	 */
	public static final String CREDENTIAL_ID = "YOUR_ACCESS_KEY_ID",
						      CREDENTIAL_SECRET = "YOUR_SECRET_ACCESS_KEY",
                              ENCODED_PUBLIC_KEY = "YOUR_BASE64_ENCODED_PUBLIC_KEY";
		
    public static String MISSED_CALLS_TITLE = "MISSED CALLS";
	public static int NOTIFICATION_ID_4004 = 4004,
					  NOTIFICATION_ID_4005 = 4005,
					  NOTIFICATION_ID_4114 = 4114;
	/**
	 * Action values carry the com.zalrebex.zangj prefix so they don't clash with other apps'
	 * broadcast actions. Sender and receiver must use the identical string.
	 */
	public static String UNREAD_MSG_ACTION = "com.zalrebex.zangj.unreadMsg";
	public static String CALLING_ACTION = "com.zalrebex.zangj.CALLING_ACTION";
	/**
	 * Unlike the action names, this key and many below carry no package prefix. Matching compares
	 * the whole string, so a prefix is simply part of the value.
	 */
	public static String STICKERS_GROUP_ID = "STICKERS_GROUP_ID";
	public static String HIDE_MSG_NOTIFICATION_FROM_MISSED_ACTION = "com.zalrebex.zangj.HIDE_MSG_NOTIFICATION_FROM_MISSED";
	public static String HIDE_MSG_NOTIFICATION_ACTION = "com.zalrebex.zangj.HIDE_MSG_NOTIFICATION";
	public static String HIDE_CALL_NOTIFICATION_ACTION = "com.zalrebex.zangj.HIDE_CALL_NOTIFICATION";
	public static String RATE_SHARE_INVITE_SCREEN_STATE_ACTION = "com.zalrebex.zangj.RATE_SHARE_INVITE_SCREEN_STATE";
	public static String RATE_SHARE_INVITE_LAST_TIME_ACTION = "com.zalrebex.zangj.RATE_SHARE_INVITE_LAST_TIME";
	public static String RATE_SHARE_INVITE_LATER_INCREMENT_ACTION = "com.zalrebex.zangj.RATE_SHARE_INVITE_LATER_INCREMENT";
	public static String CALL_SCREEN_ACTION = "com.zalrebex.zangj.callScreen";
	public static String KEYBOARD_HEIGHT = "KEYBOARD_HEIGHT";
	public static String QUICK_CHAT_ENABLE = "QUICK_CHAT_ENABLE";
	public static String SWITCH_TO_LEFT = "SWITCH_TO_LEFT";
	public static String JOIN_PUSH = "JOIN_PUSH";
	/**
	 * A value need not look like its field name; LAST_SYNC_TIME holds lastSyncTime. When tracing a
	 * key, search for the field, not the text.
	 */
	public static String LAST_SYNC_TIME = "lastSyncTime";
	public static String SYNC_DONE = "SyncDone";
	public static String SYNCING = "Syncing";
	public static String FOR_SMS = "forSMS";
	public static String FOR_SMS_ADD_TO_CHAT = "forSMSaddtochat";
    /**
     * Holds a class name as plain text, so moving or renaming that class does not update this
     * string. It has to be edited by hand to keep it equal to the class name.
     */
    public static String RECENT_GROUP_CLASS_NAME = "com.zalrebex.zangj.core.model.recent.ZangiRecentGroup";
    public static String SHOW_STATUS_ICON = "showStatusIcon";
    public static String PIN_CODE_FROM_SMS_ACTION = "com.zalrebex.zangj.pin_code_from_sms";
	public static String CHAT_SETTINGS_SOUND = "CHAT_SETTINGS_SOUND";
	public static String CHAT_NOTIFICATION_SOUND = "CHAT_NOTIFICATION_SOUND";
	public static String CURRENT_TAB_ACTION = "com.zalrebex.zangj.CURRENT_TAB";
	public static String TURN_ON_LOCAL_VIDEO_ACTION = "com.zalrebex.zangj.TURN_ON_LOCAL_VIDEO";
    public static String AFTER_COUNTRY_ITEM_CLICK_ACTION = "com.zalrebex.zangj.AFTER_COUNTRY_ITEM_CKICK";
    public static String COUNTRY_ITEM_CLICK_ACTION = "com.zalrebex.zangj.COUNTRY_ITEM_CKICK";
    public static String LOCATION_LATITUDE = "LOCATION_LATITUDE";
    /**
     * The value, spelled LONGTITUDE, differs from the field name. Anything stored under a key can
     * only be read back with the identical string, so changing the value cuts off data written
     * earlier.
     */
    public static String LOCATION_LONGITUDE = "LOCATION_LONGTITUDE";
    public static String SHOW_CHAT_IN_VIDEO_CALL_ACTION = "com.zalrebex.zangj.SHOW_CHAT_IN_VIDEO_CALL";
    public static String TAB_CHANGED_ACTION = "com.zalrebex.zangj.TAB_CHANGED";
    public static String MISSED_PUSH_NOTIFY_ACTION = "com.zalrebex.zangj.MISSED_PUSH_NOTIFY";
    public static String MISSED_CALL_DISPLAY_NUMBER_ACTION = "com.zalrebex.zangj.MISSED_CALL_DISPLAY_NUMBER";
    public static String MISSED_CALL_ALIAS_NUMBER_ACTION = "com.zalrebex.zangj.MISSED_CALL_ALIAS_NUMBER";
    public static String CALL_VIDEO = "CAll_VIDEO";
    public static String CALL_VIDEO_ACTION = "CAll_VIDEO_ACTION";
    public static String CURRENT_COUNTRY = "CURRENT_COUNTRY";

    public static String ZANGI_ACTION = "com.zalrebex.zangj.zangiAction";
    /**
     * As with the other keys, the value is what gets matched, not the field name.
     * FIRST_LOGIN_SUCCESS and SENT_GIFT_COUNT must keep their current strings for anything stored
     * under them to be found again.
     */
    public static String FIRST_LOGIN_SUCCESS = "FIRST_LOGIN_SUCCSES";
    public static String SENT_GIFT_COUNT = "SANDED_GIFT_COUNT";

    public static String PHONE_NUMBER_FROM_EDIT_TEXT = "PHONE_NUMBER_FROM_EDIT_TEXT";

    public static String MISSED_CALL_MAP = "MISSED_CALL_MAP";
    /**
     * These are two separate keys with different strings, so data written under
     * HASH_MAP_IN_PREFERENCE is not visible through HASH_MAP_FROM_PREFERENCE.
     */
    public static String HASH_MAP_IN_PREFERENCE = "HASH_MAP_IN_PREFERANCE";
    public static String HASH_MAP_FROM_PREFERENCE = "HASH_MAP_FROM_PREFERANCE";

    public static String STICKER_FEATURED_BUCKET_COMPLETE_ACTION = "com.zalrebex.zangj.STICKER_FEATURED_BUCKET_COMPLETE";
    public static String STICKER_BUCKET_READY_ACTION = "com.zalrebex.zangj.STICKER_BUCKET_IS_READY";
    public static String STICKER_BUCKET_FAILED_ACTION = "com.zalrebex.zangj.STICKER_BUCKET_IS_FAILED";
    public static String UPDATE_VIEW_AFTER_DOWNLOAD_ACTION = "com.zalrebex.zangj.UPDATE_VIEW_AFTER_DOWNLOAD";
    public static String DOWNLOADED_BUCKET_ID = "com.zalrebex.zangj.DOWNLOADED_BUCKET_ID";
    public static String STICKER_DOWNLOAD_BROADCAST_ACTION = "com.zalrebex.zangj.sticker_download_broadcast";
    public static String UPDATE_RECENT_STICKER_LIST_ACTION = "com.zalrebex.zangj.UPDATE_RECENT_STICKER_LIST";
    public static String ADD_NEW_RECENT_STICKER_ACTION = "com.zalrebex.zangj.ADD_NEW_RECENT_STICKER";
    public static String BUCKET_REDOWNLOAD_SHOWN =  "BUCKET_REDOWNLOAD_SHOWN";
    public static String STICKER_BUCKET_PURCHASED_ACTION = "com.zalrebex.zangj.STICKER_BUCKET_PURCHASED";
    public static String PURCHASED_BUCKET_ID = "com.zalrebex.zangj.PURCHASED_BUCKET_ID";
    public static String FORWARD_MESSAGE_OBJECT = "com.zalrebex.zangj.FORWARD_MESSAGE_OBJECT";
    public static String FORWARD_MESSAGE_OBJECT_IDS_LIST = "com.zalrebex.zangj.FORWARD_MESSAGE_OBJECT_IDS_LIST";
    public static String FORWARD_MESSAGE_TITLE = "com.zalrebex.zangj.FORWARD_MESSAGE_TITLE";
    public static String CURRENT_JID_FROM_QUICK_CHAT = "com.zalrebex.zangj.CURRENTJID_FROM_QUICK_CHAT";
    public static String LANGUAGE_CODE = "com.zalrebex.zangj.LANGUAGE_CODE";
    public static String STICKER_COUNTRY_CODE = "com.zalrebex.zangj.STICKER_COUNTRY_CODE";
    public static String IS_LANGUAGE_CHANGE = "com.zalrebex.zangj.IS_LANGUAGE_CHANGE";
    public static String LOAD_ONLY_NOT_ZANGI_CONTACTS = "com.zalrebex.zangj.LOAD_ONLY_NOT_ZANGI_CONTACTS";

    // invitation preference
    public static String MIN_INVITATION_COUNT = "com.zalrebex.zangj.MIN_INVITATION_COUNT";
    public static String INVITATION_GIFT_CODE = "com.zalrebex.zangj.INVITATION_GIFT_CODE";
    public static String INVITATION_GIFT_MESSAGE_ID = "com.zalrebex.zangj.INVITATION_GIFT_MESSAGE_ID";
    public static String SHARING_STICKER_ID = "com.zalrebex.zangj.SHARING_STICKER_ID";
    public static String STICKER_SHARE_AVAILABLE = "com.zalrebex.zangj.STICKER_SHARE_AVAILABLE";
    public static String STICKER_INVITE_AVAILABLE = "com.zalrebex.zangj.STICKER_INVITE_AVAILABLE";
    public static String CALL_BACK_CALL_OUT_RECEIVER = "com.zalrebex.zangj.CALL_BACK_CALL_OUT_RECIVER";
    public static String CALL_BACK_CALL_OUT_EVENT = "com.zalrebex.zangj.CALL_BACK_CALL_OUT_EVENT";
    public static String GET_RATES_INFO_NUMBER = "com.zalrebex.zangj.GET_RATES_INFO_NUMBER";
    public static String CURRENCY_CODE_VALUE = "com.zalrebex.zangj.CURRENCY_CODE_VALUE";
    public static String REFERRAL_CODE = "com.zalrebex.zangj.REFERRAL_CODE";
    public static String THUMBNAIL_DOWNLOAD_COMPLETE_ACTION = "com.zalrebex.zangj.THUMBNAIL_DOWNLOAD_COMLETE";
    public static String BACKGROUNDS_VERSION = "com.zalrebex.zangj.BACKGROUNDS_VERSION";
    public static String BACKGROUNDS_VERSION_VALUE = "com.zalrebex.zangj.BACKGROUNDS_VERSION_VALUE";
    public static String BACKGROUNDS_VERSION_LOCALE_VALUE = "com.zalrebex.zangj.BACKGROUNDS_VERSION_LOCALE_VALUE";

    // media screen keys
    public static String USER_PHONE_NUMBER_FOR_MEDIA = "com.zalrebex.zangj.USER_PHONE_NUMBER_FOR_MEDIA";
    public static String ZANGI_FILE_MESSAGES_ARRAY = "com.zalrebex.zangj.ZANGI_FILE_MESSAGES_ARRAY";
    public static String IS_FROM_SHARED_MEDIA = "com.zalrebex.zangj.IS_FROM_SHARED_MEDIA";
    public static String PAGER_ADAPTER_POSITION = "com.zalrebex.zangj.PADGER_ADAPTER_POSITION";
    
    public static String NUMPAD_ACTION = "com.zalrebex.zangj.numpad";
    public static String USER_INDIVIDUAL_BACKGROUND = "com.zalrebex.zangj.USER_INDIVIDUAL_BACKGROUND";
    /**
     * These are preference keys in android.resource URI form. ReachabilityChecker reads
     * LOW_BANDWIDTH_MODE_KEY as a boolean. When it is true, ReachabilityChecker copies true into
     * the Wi-Fi and cellular keys below and writes the mode key back as false.
     */
    public static String LOW_BANDWIDTH_MODE_KEY = "android.resource://com.zalrebex.zangj/TURN_ON_LOW_BANDWIDTH_MODE";
    public static String LOW_BANDWIDTH_MODE_WIFI_KEY = "android.resource://com.zalrebex.zangj/TURN_ON_LOW_BANDWIDTH_MODE_WI_WI";
    public static String LOW_BANDWIDTH_MODE_CELLULAR_KEY = "android.resource://com.zalrebex.zangj/TURN_ON_LOW_BANDWIDTH_MODE_CELLULAR";
    public static String VOIP_BLOCKING_KEY = "android.resource://com.zalrebex.zangj/TURN_ON_VOIP_BLOCKING";
    public static String FACEBOOK_SHARE_COMPLETE_FOR_STICKER =  "com.zalrebex.zangj.IS_FACEBOOK_SHARE_COMPLET_FOR_STICKER";
    /**
     * Switches of the app's features and screens, all on; like the numbered flags they can be
     * switched during a run.
     */
    public static boolean ADD_CREDIT_ENABLED = true;
    public static boolean BALANCE_ENABLED = true;
    public static boolean BALANCE_LAYOUT_ENABLED = true;
    /**
     * CALL_BACK_ENABLED and IS_CALL_BACK_ENABLED are separate fields, as are the call-forwarding,
     * call-out and low-bandwidth pairs with and without the IS_ prefix. Setting one field does not
     * change its partner.
     */
    public static boolean CALL_BACK_ENABLED = true;
    public static boolean CALL_FORWARDING_ENABLED = true;
    public static boolean CALL_OUT_ENABLED = true;
    public static boolean CAN_DELETE_REFERRAL = true;
    public static boolean CHANGE_LANGUAGE_ENABLED = true;
    public static boolean FACEBOOK_LOGIN_ENABLED = true;
    public static boolean FREE_STICKERS_ENABLED = true;
    public static boolean IN_APP_BILLING_ENABLED = true;
    public static boolean IS_ASK_FOR_INVITE = true;
    public static boolean IS_AUDIO_PIN = true;
    public static boolean IS_CALL_BACK_ENABLED = true;
    public static boolean IS_CALL_FORWARDING_ENABLED = true;
    public static boolean IS_CALL_HISTORY_ON = true;
    public static boolean IS_CALL_OUT_ENABLED = true;
    public static boolean IS_FB = true;
    public static boolean IS_GETTING_STARTED_ENABLED = true;
    public static boolean IS_GET_FREE_STICKERS = true;
    public static boolean IS_LANGUAGE = true;
    public static boolean IS_LOW_BANDWIDTH_ENABLED = true;
    public static boolean IS_MY_FREE_MINUTES_ENABLED = true;
    public static boolean IS_NOTIFY_WHO_JOINS = true;
    public static boolean IS_PASSWORD_ENABLE = true;
    public static boolean IS_PROMO_CODE = true;
    public static boolean IS_RATES_INFO = true;
    public static boolean IS_RATES_INFO_ACTIVITY = true;
    public static boolean IS_STICKER_MARKET_ENABLED = true;
    public static boolean IS_VIDEO_ENABLED = true;
    public static boolean IS_WHY_APP_ENABLED = true;
    public static boolean JOIN_NOTIFICATION_ENABLED = true;
    public static boolean JOIN_PUSH_DEFAULT = true;
    /**
     * Independent of CHANGE_LANGUAGE_ENABLED and IS_LANGUAGE; each of the three keeps its own
     * value.
     */
    public static boolean LANGUAGE_CHANGE_ENABLED = true;
    public static boolean LOW_BANDWIDTH_ENABLED = true;
    public static boolean RATE_SHARE_INVITE_ENABLED = true;
    public static boolean RECENTS_ENABLED = true;
    public static boolean SEND_REQUEST_BY_APP_PATH = true;
    public static boolean SEND_THUMB_AS_BYTES = true;
    public static boolean SHOW_CALLBACK_ALERTS = true;
    public static boolean STICKERS_ENABLED = true;
    public static boolean USE_BUY_CREDIT_ACTIVITY = true;
    public static boolean VIDEO_CALL_ENABLED = true;
    public static boolean WEB_DESK_ENABLED = true;
    public static boolean WHY_ZANGI_ENABLED = true;
    public static String CALL_SCREEN_STATE = "CALL_SCREEN_STATE";
    /**
     * Copies MISSED_CALLS_TITLE when the class initializes, which works because that field is
     * declared earlier. Both start as MISSED CALLS, but the copy does not follow later
     * reassignments.
     */
    public static String MISSED_CALLS_COUNT = MISSED_CALLS_TITLE;
    public static String STICKER_BUCKET_ID = "STICKER_BUCKET_ID";
    public static String REFERRAL_KEY = "REFERRAL_KEY";
    /**
     * Starts equal to UNREAD_MSG_ACTION, com.zalrebex.zangj.unreadMsg, because that field is
     * declared earlier. Reassigning either field later leaves the other unchanged.
     */
    public static String EXTRA_MSG_NOTIFICATION = UNREAD_MSG_ACTION;
    public static String MISSED_CALL_DATE = "com.zalrebex.zangj.MISSED_CALL_DATE";
    public static String MISSED_CALL_NUMBER = "com.zalrebex.zangj.MISSED_CALL_NUMBER";
    public static int REQUEST_CODE_TAKE_PHOTO = 7001;
    /**
     * Holds 4004, the same number as NOTIFICATION_ID_4004, but the two fields are not linked. It
     * differs from REQUEST_CODE_TAKE_PHOTO's 7001, so the two request codes can be told apart by
     * value.
     */
    public static int REQUEST_CODE_LOCATION_PICKER = 4004;
}
