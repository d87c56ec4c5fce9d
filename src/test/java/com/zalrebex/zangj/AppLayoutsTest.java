/*
 * Inflates each layout named in the LAYOUTS table with the app theme and checks that every id
 * listed for it is found in the inflated tree as an instance of the listed class. It also parses
 * the four getting-started Lottie animations from assets. Each table row holds a layout name and a
 * space-separated string of id:Class pairs; an empty string means the layout only has to inflate.
 * Layout and id names are turned into resource ids at run time through getIdentifier. Class names
 * are simple names, resolved by trying a fixed list of package prefixes in order.
 */
package com.zalrebex.zangj;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import com.airbnb.lottie.LottieCompositionFactory;
import com.airbnb.lottie.LottieResult;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Every layout inflates and holds each id that the code looks up in it, of the class it is cast to. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AppLayoutsTest {

    /** Layout name, then "id:Class" for each lookup; "android:" marks a framework id. */
    private static final String[][] LAYOUTS = {
            {"activity_video_player", "video_container:View thumbnail_image:ImageView play_button:Button videoSurface:SurfaceView videoSurfaceContainer:FrameLayout"},
            {"add_profile", "facebook_profile_picker:LinearLayout edit_photo:TextView edit_info_container:View edit_first_name:EditText edit_last_name:EditText progress_bar_rel:RelativeLayout account_icon_id:ImageView continue_btn:Button"},
            {"alert_dialog_item", "zangi_icon:TextView contact_number:TextView"},
            {"alert_dialog_view", "ok:Button learn_more:Button settings:Button dont_show_again:CheckBox"},
            {"alert_list_adapter_layout", "selected_icon:ImageView item:TextView"},
            {"app_functionality_switcher", "save_configurations:View android:list:ListView"},
            {"audio_file_item", "file_image:ImageView file_name:TextView file_size:TextView"},
            {"base_fragment_activity", "toolbar_shadow:View toolbar:Toolbar main_layout_general:ViewGroup layout_top:View"},
            {"block_contact_list_item", "blocked_contact_name:TextView blocked_contact_number:TextView number_type:TextView"},
            {"bottom_sheet_layout", "contact_name:TextView divider_line:View call_type_list:ListView"},
            {"bottom_sheet_list_item", "sheet_item_text:TextView sheet_item_icon:ImageView"},
            {"buy_credit_adapter_item", "buy_credit_button:Button"},
            {"chat_tab_list_header", ""},
            {"contact_list_fragment", "android:list:ListView"},
            {"enter_password_screen", "password_edit_text:EditText continue_btn:AppCompatButton show_password_checkbox:CheckBox forgot_password_btn:TextView"},
            {"enter_pin", "pin_code:EditText info_text:TextView timer_text:TextView change_number_textview:TextView timer_text_bg:LinearLayout send_email_btn:Button to_manyAttemps_textView:TextView"},
            {"fragment_low_data_usage", "switch_cellular:SwitchCompat switch_wi_fi:SwitchCompat"},
            {"getting_started_screen", "view_pager:ViewPager tab_host:TabHost preview_button_id:TextView next_button_id:TextView animation_view:LottieAnimationView"},
            {"getting_starred_tab_indikator", ""},
            {"global_settings_layout", "call_forwarding:View data_transfer_container:RelativeLayout chat_settings_container:View privacy_container:View notification_container:View data_storage_settings:View font_scale_size:View change_language:View referral_code_container:RelativeLayout"},
            {"group_msg_status_info_layout", "recycler_view:RecyclerView"},
            {"home_activity", "toolbar:Toolbar linear_layout_menu_4_home:View fabButton:FloatingActionButton return_to_call_tv:View tab_layout:TabLayout pager:ViewPager drawer_layout:ViewGroup"},
            {"home_activity_lollipop", "layout_top:AppBarLayout coordinator:CoordinatorLayout toolbar:Toolbar linear_layout_menu_4_home:View fabButton:FloatingActionButton return_to_call_tv:View tab_layout:TabLayout pager:ViewPager drawer_layout:ViewGroup"},
            {"main", ""},
            {"menu_list_item", "country:TextView"},
            {"message_forward_fragment", "progress_bar_rel:View contacts_list:TextView all_recent:TextView msg_history_list_holder:RelativeLayout contacts_list_holder:RelativeLayout"},
            {"multi_select_list_fragment", "listview:ListView multi_select_functional_button:TextView progress_layout:FrameLayout"},
            {"notification_settings_layout", "show_preview_layout:RelativeLayout check_box_show_preview_status:SwitchCompat message_inapp_sound_layout:RelativeLayout check_box_chat_in_app_sounds:SwitchCompat chat_in_app_sounds:RelativeLayout check_box_message_inapp_sound_status:SwitchCompat message_inapp_vibrate_layout:RelativeLayout check_box_message_inapp_vibrate_status:SwitchCompat message_sound_layout:RelativeLayout choosen_message_sound_text:TextView group_inapp_sound_layout:RelativeLayout check_box_group_inapp_sound_status:SwitchCompat group_inapp_vibrate_layout:RelativeLayout check_box_group_inapp_vibrate_status:SwitchCompat group_sound_layout:RelativeLayout choosen_groupsound_text:TextView call_inapp_sound_layout:RelativeLayout check_box_call_inapp_sound_status:SwitchCompat call_inapp_vibrate_layout:RelativeLayout check_box_call_inapp_vibrate_status:SwitchCompat call_sound_layout:RelativeLayout choosen_callsound_text:TextView show_quick_chat_dialog:RelativeLayout check_box_quick_dialog:SwitchCompat show_join_notification:RelativeLayout check_box_join_notification:SwitchCompat juin_notification_textview:TextView reset_notification_layout:RelativeLayout"},
            {"photo_picker_album_layout", "media_photo_image:ImageView album_name:TextView album_count:TextView"},
            {"privicy_settings_fragment", "on_line_status:RelativeLayout typing_layout:RelativeLayout seen_layout:RelativeLayout block_list:RelativeLayout delete_account_list:RelativeLayout check_box_on_line_status:SwitchCompat check_box_typing:SwitchCompat check_box_seen:SwitchCompat"},
            {"profile_full_screen_image_fragment", "full_screen_image:ImageView"},
            {"rate_info_activity", "main_layout_general:ViewGroup"},
            {"rate_layout_info_call", "close_rate_screen:TextView contact_phone_number:TextView flage_image_view:ImageView country_name_code:TextView call_out_price:TextView call_back_price:TextView call_out_button:LinearLayout callback_button:LinearLayout pogress_loader:FrameLayout progress_layout:RelativeLayout progressBar1:ProgressBar"},
            {"registration_permissions", "continue_btn:Button header_tv:TextView permission_desc:TextView permission_image:ImageView"},
            {"screen_invite_fragment", "btn_functional:View close_rate_share_invite_screen:View btn_later:View no_tanks:View"},
            {"screen_my_account", "facebook_profile_picker:LinearLayout edit_photo:TextView edit_info_container:View edit_first_name:EditText edit_last_name:EditText progress_bar_rel:RelativeLayout account_icon_id:ImageView pass_code_title:TextView pass_code_text_desc:TextView pass_code_container:View account_container:View login_with_facebook_original_button:LoginButton sign_out_btn:RelativeLayout account:TextView account_id:TextView last_name_visible:TextView my_recent_calls:View referral_code_layout:RelativeLayout my_recent_calls_text:View divider_line_0:View"},
            {"screen_sms", "tab_sms_recycler_view:RecyclerView no_messages_layout:LinearLayout no_messages_title_text:TextView no_message_text:TextView"},
            {"screen_tab_dialer", "screen_tab_dialer_editText_number:EditText find_contact_name:TextView button0:Button button1:Button button2:Button button3:Button button4:Button button5:Button button6:Button button7:Button button8:Button button9:Button button_shape:Button button_star:Button screen_tab_dialer_button_del_layout:FrameLayout dialler_button:View screen_tab_dialer_button_add:FrameLayout main_dialer_layout:View progress_bar_check_number:View progress_layout:RelativeLayout progressBar1:ProgressBar"},
            {"screen_tab_more", "account_icon_id:ImageView account:TextView low_bandwidch_container:RelativeLayout low_bandwidch_switch:SwitchCompat bypass_voip_blocking_container:RelativeLayout bypass_voip_blocking_switch:SwitchCompat personal_layout:RelativeLayout server_layout:RelativeLayout send_log_layout:RelativeLayout app_functionality_switch:View divider_line_app_func:View balance_count:TextView balance_loader:ProgressBar add_credit_button:TextView why_app_text_view:TextView server_text_view:TextView my_accaunt:RelativeLayout account_id:TextView stickers_store:View web_desc:View about_zangi_fild:RelativeLayout invite_to_zangi:RelativeLayout balance_layout:RelativeLayout faq_fild:RelativeLayout call_forwarding:View data_transfer_container:RelativeLayout chat_settings_container:View privacy_container:View notification_container:View data_storage_settings:View font_scale_size:View change_language:View"},
            {"screen_tab_recent", "no_recent_title:TextView no_recent_text:TextView recycler_view_tab_recent:RecyclerView progress_layout:LinearLayout no_recents_layout:LinearLayout"},
            {"searched_contact_list_item", ""},
            {"searched_conversation_history_item", ""},
            {"searched_message_item", ""},
            {"section_list_tiem", ""},
            {"server_list_fragment", "server_list:ListView"},
            {"settings_fragment_layout", "privace_settings_layout:RelativeLayout low_bandwidch_container:RelativeLayout bypass_voip_blocking_container:RelativeLayout bypass_voip_blocking_switch:SwitchCompat chat_background:RelativeLayout show_quick_chat_dialog:RelativeLayout switch_left_right:RelativeLayout check_box_quick_dialog:SwitchCompat check_switch_left_right:SwitchCompat language_layout:View font_scale_size:View"},
            {"shared_media_activity", "pager:ViewPager tool_bar_layout:RelativeLayout toolbar:Toolbar tab_layout:TabLayout"},
            {"shared_media_activity_lollipop", "pager:ViewPager tool_bar_layout:RelativeLayout toolbar:Toolbar tab_layout:TabLayout"},
            {"shared_media_fragment", "items_tumbnails_grid:GridView no_media_layout:LinearLayout no_file_layout:LinearLayout"},
            {"shared_media_grid_item", "grid_thumbnail:ImageView play_button:ImageView selected_item_leyer:LinearLayout"},
            {"shared_media_link_fragment", "no_links_layout:LinearLayout recycler_view:RecyclerView"},
            {"stickers_resualt_list_item", "sticker_avatar:ImageView sticker_group_name:TextView sticker_group_priice:TextView get_free_stickers:TextView sticker_group_purchased_status:ImageView"},
            {"stickers_tab_activity", "toolbar_shadow:View toolbar:Toolbar pager:ViewPager tabhost:TabHost android:tabs:TabWidget progress_layout:LinearLayout view_flipper:ViewFlipper"},
            {"stiker_list_view_item", "sticker_frame_layout:FrameLayout"},
            {"tab_indicator_contacts", ""},
            {"tab_indicator_messages", ""},
            {"tab_indicator_proffile", ""},
            {"tab_indicator_recent", ""},
            {"tab_indikator_sticker_view", "indicator_text:TextView"},
            {"toast_layout", "toast_layout_text:TextView"},
            {"video_file_thumb_item", "video_thumb_image:ImageView"},
            {"web_desk_layout", "scan_code_container:RelativeLayout"},
            {"why_zangi_fragment", "close_button:ImageView view_pager:ViewPager tab_host:TabHost android:tabs:TabWidget preview_button_id:TextView next_button_id:TextView animation_view:LottieAnimationView"},
    };

    /**
     * Prefixes are tried in this order for each simple class name in the table, and the first
     * package that has a class of that name wins. For example, Toolbar exists in both
     * android.support.v7.widget and android.widget and resolves to the support one, while TextView
     * is not found under the first prefix and falls through to android.widget.
     */
    private static final String[] PACKAGES = {"android.support.v7.widget.", "android.widget.", "android.view.",
            "android.support.design.widget.", "android.support.v4.view.", "com.airbnb.lottie.", "com.facebook.widget."};

    /**
     * Layouts inflate through a context themed with R.style.AppTheme, so the theme attributes that
     * the layouts and the support widgets read resolve as they do in the app rather than against
     * the bare application context.
     */
    private final Context context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);

    /**
     * Returns the first class found under the PACKAGES prefixes; a ClassNotFoundException only
     * moves on to the next prefix. If no prefix matches, the AssertionError fails the test with
     * the simple name, so a misspelt class in the table shows up as that message instead of as a
     * failed instanceof check.
     */
    private static Class<?> viewClass(String simpleName) {
        for (String pkg : PACKAGES) {
            try {
                return Class.forName(pkg + simpleName);
            } catch (ClassNotFoundException e) {
                // next package
            }
        }
        throw new AssertionError("no view class " + simpleName);
    }

    /**
     * A name written with the android: prefix has its eight prefix characters stripped and is
     * looked up in the framework's android package, so android:tabs becomes tabs in package
     * android; any other name is looked up in the app's own package. getIdentifier returns 0 when
     * no resource has the name.
     */
    private int resource(String type, String name) {
        return name.startsWith("android:")
                ? context.getResources().getIdentifier(name.substring(8), type, "android")
                : context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    /**
     * Rows are checked in table order, and the first failing lookup ends the test, so later rows
     * are not reported in the same run.
     */
    @Test
    public void everyLayoutHoldsTheViewsTheCodeLooksUp() {
        for (String[] layout : LAYOUTS) {
            // Passing a FrameLayout parent with attachToRoot false lets the root's layout_
            // attributes be read into FrameLayout parameters; the returned view is the layout's
            // own root, not that parent.
            View root = LayoutInflater.from(context).inflate(resource("layout", layout[0]), new FrameLayout(context), false);
            // Splitting an empty string gives one empty element, which the next check skips, so a
            // row with "" only proves that its layout inflates.
            for (String lookup : layout[1].split(" ")) {
                if (lookup.isEmpty()) continue;
                // lastIndexOf takes the final colon, so android:list:ListView splits into the id
                // android:list, which keeps its prefix for resource(), and the class ListView.
                int colon = lookup.lastIndexOf(':');
                // The layout/lookup label is attached to both assertions, so a failure names its
                // row and entry, for example home_activity/toolbar:Toolbar.
                String where = layout[0] + "/" + lookup;
                // findViewById searches the root and all its descendants, so the id may sit at any
                // depth of the layout.
                View view = root.findViewById(resource("id", lookup.substring(0, colon)));
                assertNotNull(where, view);
                // isInstance also accepts subclasses, so an entry such as layout_top:View only
                // checks that the id exists. When the check fails, the message carries the actual
                // class name.
                assertTrue(where + " is " + view.getClass().getName(), viewClass(lookup.substring(colon + 1)).isInstance(view));
            }
        }
    }

    @Test
    public void gettingStartedAnimationsParse() {
        // Each animation is parsed synchronously from getting_started_animation_first.json through
        // getting_started_animation_fourth.json in assets. A parse failure leaves the value null
        // and the cause in getException, which the assertion message shows.
        for (String name : new String[] {"first", "second", "third", "fourth"}) {
            LottieResult<?> result = LottieCompositionFactory.fromAssetSync(context, "getting_started_animation_" + name + ".json");
            assertNotNull(name + ": " + result.getException(), result.getValue());
        }
    }
}
