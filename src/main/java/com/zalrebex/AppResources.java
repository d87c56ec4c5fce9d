/*
 * Holds fixed int identifiers in two nested holder classes, StringIds and DrawableIds, with no
 * methods or state besides them. Every field is a static final int set from a literal, so Java
 * treats each one as a compile-time constant and copies its value into every class that reads it.
 * After changing a value, every class that uses it must be recompiled, or that class keeps the old
 * number.
 */
package com.zalrebex;

/**
 * Declared final, so the constant groups cannot be extended by subclassing; callers reach them as
 * AppResources.StringIds.x and AppResources.DrawableIds.x.
 */
public final class AppResources {

    /**
     * Blank lines split these constants into loose groups, but value order does not follow
     * declaration order. Across the fields shown, values rise with the alphabetical order of the
     * names (app_name 2131623999 is lowest, zangi_support_team 2131624817 highest), so no
     * identifier can be derived from another by its position in this list.
     */
    public static final class StringIds {
        public static final int app_name = 2131623999;
        public static final int status_bar_notification_info_overflow = 2131624677;
        public static final int no_contact = 2131624442;

        /**
         * Sorted by value these four come out as forever, one_month, one_week, three_days
         * (2131624279, 2131624483, 2131624484, 2131624723), the same as their declaration order;
         * any other ordering must be built by name.
         */
        public static final int forever = 2131624279;
        public static final int one_month = 2131624483;
        public static final int one_week = 2131624484;
        public static final int three_days = 2131624723;

        public static final int day_today = 2131624194;
        public static final int day_yesterday = 2131624197;
        public static final int deleting_all = 2131624225;
        public static final int select_contact = 2131624607;
        public static final int select_date = 2131624609;
        public static final int you_changed_name = 2131624804;
        public static final int you_deleted_dessage = 2131624805;
        public static final int you_changed_avatar = 2131624803;
        /**
         * The ten member_ constants take every value from 2131624394 to 2131624403 with no gap,
         * but the block starts at 2131624396, so walking the declarations does not walk the
         * values.
         */
        public static final int member_changed_avatar = 2131624396;
        public static final int member_changed_name = 2131624397;
        public static final int member_added = 2131624394;
        public static final int member_added_you = 2131624395;
        public static final int member_kicked = 2131624398;
        public static final int member_kicked_you = 2131624399;
        public static final int member_left = 2131624400;
        public static final int member_you_added = 2131624401;
        public static final int member_you_kicked = 2131624402;
        public static final int member_you_left = 2131624403;
        public static final int deleted_message = 2131624222;
        public static final int invite_result_text = 2131624355;
        public static final int zangi_support_team = 2131624817;
        public static final int sending_sms_permission_title = 2131624635;

        /**
         * The send_ entries have no fixed offset from the plain labels above them: video_message
         * to send_video_message is 2131624777 minus 2131624631, a gap of 146, while image_message
         * to send_image_message is 2131624619 minus 2131624331, a gap of 288, so each pair must be
         * named explicitly.
         */
        public static final int video_message = 2131624777;
        public static final int voice_message = 2131624785;
        public static final int file_message = 2131624268;
        public static final int audio_message = 2131624009;
        public static final int image_message = 2131624331;
        public static final int location_message = 2131624381;
        public static final int sticker_message = 2131624692;
        public static final int send_video_message = 2131624631;
        public static final int send_audio_message = 2131624615;
        public static final int send_image_message = 2131624619;
        public static final int send_location_message = 2131624623;
        public static final int send_sticker = 2131624630;
        public static final int sending_sms_permission_body = 2131624634;
        /**
         * These seven constants share the run 2131624189 to 2131624197 with day_today and
         * day_yesterday, in alphabetical order: day_friday is 2131624189 and day_monday
         * 2131624190. A weekday index therefore cannot be added to day_monday; it has to be mapped
         * through the names.
         */
        public static final int day_monday = 2131624190;
        public static final int day_tuesday = 2131624195;
        public static final int day_wednesday = 2131624196;
        public static final int day_thursday = 2131624193;
        public static final int day_friday = 2131624189;
        public static final int day_saturday = 2131624191;
        public static final int day_sunday = 2131624192;
        public static final int download_failed = 2131624236;
        public static final int download_complete = 2131624235;
        public static final int downloading_sticker = 2131624239;

        /**
         * The 27 permission_ constants fill every value from 2131624504 to 2131624530 in
         * alphabetical order of their names, not in the order declared here. A text and its _title
         * partner are not always adjacent: permission_camera is 2131624506 but
         * permission_camera_title is 2131624509.
         */
        public static final int permission_storage_title = 2131624530;
        public static final int permission_call_sms_ask_title = 2131624505;
        public static final int permission_camera_title = 2131624509;
        public static final int permission_storage = 2131624522;
        public static final int permission_storage_delete_account = 2131624527;
        public static final int permission_storage_contacts = 2131624525;
        public static final int permission_microphone = 2131624518;
        public static final int permission_camera = 2131624506;
        public static final int permission_location = 2131624516;
        public static final int permission_microphone_title = 2131624519;
        public static final int permission_call_sms_ask = 2131624504;
        public static final int permission_storage_microphone = 2131624528;
        public static final int permission_storage_camera = 2131624523;
        public static final int permission_storage_contacts_title = 2131624526;
        public static final int permission_storage_camera_title = 2131624524;
        public static final int permission_storage_microphone_title = 2131624529;
        public static final int permission_location_title = 2131624517;
        public static final int permission_camera_microphone_title = 2131624508;
        public static final int permission_camera_microphone = 2131624507;
        public static final int permission_contacts_message = 2131624514;
        public static final int permission_continue_button = 2131624515;
        public static final int permission_settings_button = 2131624521;
        public static final int permission_not_now_button = 2131624520;
        public static final int permission_contact = 2131624510;
        public static final int permission_contact_title = 2131624511;
        public static final int permission_contacts = 2131624512;
        public static final int permission_contacts_button_text = 2131624513;
    }


    /**
     * Same pattern as StringIds: values rise with the alphabetical order of the names, from
     * notification_action_background at 2131231326 to sticker_download_icn_notification at
     * 2131231482.
     */
    public static final class DrawableIds {
        public static final int notification_action_background = 2131231326;
        public static final int notification_bg = 2131231327;
        public static final int notification_bg_low = 2131231328;
        public static final int notification_bg_low_normal = 2131231329;
        public static final int notification_bg_low_pressed = 2131231330;
        public static final int notification_bg_normal = 2131231331;
        public static final int notification_bg_normal_pressed = 2131231332;
        public static final int notification_icon_background = 2131231334;
        public static final int notification_template_icon_low_bg = 2131231336;
        public static final int notification_template_icon_bg = 2131231335;
        public static final int notification_tile_bg = 2131231337;
        public static final int notify_panel_notification_icon_bg = 2131231341;
        public static final int popup_background = 2131231386;
        public static final int sticker_download_icn_notification = 2131231482;

    }

}
