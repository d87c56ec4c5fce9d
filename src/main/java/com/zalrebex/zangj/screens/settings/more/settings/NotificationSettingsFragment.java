/*
 * Builds the notification settings screen, where each row pairs a layout with a switch, the switch
 * starts from a stored flag, and both a row tap and a switch change write the flag back as a
 * "true" or "false" string. The message, group and call sound-type rows have no switch; they go
 * through showSoundTypeDialog, which routes by preference key to a single-choice dialog that
 * stores the choice and updates the row label and cached field. The join-notification row appears
 * only when its feature flag is on, and it also reports the choice to the server in the
 * background. A reset row asks for confirmation and then rewrites every flag to its default. On
 * certain devices an autostart-permission dialog can appear when the view is created.
 */
package com.zalrebex.zangj.screens.settings.more.settings;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalrebex.zangj.R;
import com.zalrebex.zangj.ZangiApplication;
import com.zalrebex.zangj.ZangiEngine;
import com.zalrebex.zangj.ZangiEngine2;
import com.zalrebex.zangj.core.contacts.FeatureFlags;
import com.zalrebex.zangj.core.contacts.Logger;
import com.zalrebex.zangj.core.contacts.PreferenceUtils;
import com.zalrebex.zangj.core.manager.impl.ZangiHttpClient;
import com.zalrebex.zangj.model.LabeledFlag;
import com.zalrebex.zangj.screens.BaseScreenFragment;
import com.zalrebex.zangj.smiley.DialogHelper;
import com.zalrebex.zangj.smiley.DimensionUtils;
import com.zalrebex.zangj.smiley.ViewUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * The view fields below are assigned in onCreateView. The click-listener fields read them, so
 * those listeners only work once they have been attached there.
 */
public class NotificationSettingsFragment extends BaseScreenFragment {
    /**
     * Tag used by Logger.logError in the join-notification task, the autostart launcher and the
     * help-language lookup.
     */
    private static final String logTag = NotificationSettingsFragment.class.getCanonicalName();
    private RelativeLayout previewLayout;
    private SwitchCompat previewSwitch;
    private RelativeLayout messageSoundLayout;
    private SwitchCompat messageSoundSwitch;
    private RelativeLayout chatSoundLayout;
    private SwitchCompat chatSoundSwitch;
    private RelativeLayout messageVibrateLayout;
    private SwitchCompat messageVibrateSwitch;
    private RelativeLayout messageSoundTypeLayout;
    private TextView messageSoundText;
    /**
     * Cached message sound-type flag: true means the phone default sound and false means the app's
     * own sound. It is refreshed by updateMessageSoundText, the message dialog and reset, and is
     * passed to showSoundTypeDialog.
     */
    private boolean messageSoundType;
    private RelativeLayout groupSoundLayout;
    private SwitchCompat groupSoundSwitch;
    private RelativeLayout groupVibrateLayout;
    private SwitchCompat groupVibrateSwitch;
    private RelativeLayout groupSoundTypeLayout;
    private TextView groupSoundText;
    /**
     * Cached group sound-type flag, with the same meaning and refresh points as messageSoundType.
     */
    private boolean groupSoundType;
    private RelativeLayout callSoundLayout;
    private SwitchCompat callSoundSwitch;
    private RelativeLayout callVibrateLayout;
    private SwitchCompat callVibrateSwitch;
    private RelativeLayout callSoundTypeLayout;
    private TextView callSoundText;
    /**
     * Starts true to match the call sound-type default, whereas the message and group flags
     * default to false. updateCallSoundText overwrites it in onCreateView.
     */
    private boolean callSoundType = true;
    private RelativeLayout quickChatDialogLayout;
    private SwitchCompat quickDialogSwitch;
    private RelativeLayout joinNotificationLayout;
    private RelativeLayout resetNotificationLayout;
    private SwitchCompat joinNotificationSwitch;
    /**
     * Mirrors the autostart dialog's checkbox. It is persisted only by saveAutostartDontShowAgain,
     * which each of that dialog's three buttons calls.
     */
    private boolean autostartDontShowAgain = false;
    /**
     * Read once from FeatureFlags when the fragment is constructed. It decides whether the join
     * row is shown and wired up, and it is also the join switch's default.
     */
    private boolean joinNotificationEnabled = FeatureFlags.JOIN_NOTIFICATION_ENABLED;

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Each block finds a row and its switch, seeds the switch from getContactStore (defaulting
        // to true), and attaches a change listener that writes the key back. The row click
        // listeners are fields declared further down; they toggle the switch, which fires these
        // change listeners as well.
        View view = inflater.inflate(R.layout.notification_settings_layout, container, false);
        //Preview
        previewLayout = (RelativeLayout) view.findViewById(R.id.show_preview_layout);
        previewLayout.setOnClickListener(showPreviewClickListener);
        previewSwitch = (SwitchCompat) view.findViewById(R.id.check_box_show_preview_status);
        // With no stored value the default is true, so previews are shown.
        previewSwitch.setChecked(getContactStore().getBoolean("com.zalrebex.zangj.SHOW_PREVIEW", true));
        previewSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Stored as String.valueOf of the boolean, the same "true"/"false" string form
                // every putString call in this class uses.
                PreferenceUtils.putString("com.zalrebex.zangj.SHOW_PREVIEW", String.valueOf(isChecked));
                // Turning previews off forces quick chat off, both on screen and in storage.
                // Turning previews on leaves quick chat as it is. The setChecked call also fires
                // the quick chat switch's own listener, which writes the same key.
                if (!isChecked) {
                    quickDialogSwitch.setChecked(isChecked);
                    PreferenceUtils.putString(FeatureFlags.QUICK_CHAT_ENABLE, String.valueOf(isChecked));
                }
            }
        });
        /////////message inApp sound//////////////
        messageSoundLayout = (RelativeLayout) view.findViewById(R.id.message_inapp_sound_layout);
        messageSoundLayout.setOnClickListener(messageSoundClickListener);
        // The chat sound switch is looked up inside the message sound block and its row is wired
        // right after. Each row's click listener still toggles only its own switch:
        // messageSoundClickListener toggles messageSoundSwitch, and chatSoundClickListener toggles
        // chatSoundSwitch.
        chatSoundSwitch = (SwitchCompat) view.findViewById(R.id.check_box_chat_in_app_sounds);
        chatSoundSwitch.setChecked(getContactStore().getBoolean("com.zalrebex.zangj.CHAT_SOUND", true));
        chatSoundSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                PreferenceUtils.putString("com.zalrebex.zangj.CHAT_SOUND", String.valueOf(isChecked));
            }
        });
        chatSoundLayout = (RelativeLayout) view.findViewById(R.id.chat_in_app_sounds);
        chatSoundLayout.setOnClickListener(chatSoundClickListener);
        messageSoundSwitch = (SwitchCompat) view.findViewById(R.id.check_box_message_inapp_sound_status);
        messageSoundSwitch.setChecked(getContactStore().getBoolean("com.zalrebex.zangj.MESSAGE_SOUND", true));
        messageSoundSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                PreferenceUtils.putString("com.zalrebex.zangj.MESSAGE_SOUND", String.valueOf(isChecked));
            }
        });
        //////////message inApp vibrate////////////////////
        messageVibrateLayout = (RelativeLayout) view.findViewById(R.id.message_inapp_vibrate_layout);
        messageVibrateLayout.setOnClickListener(messageVibrateClickListener);
        messageVibrateSwitch = (SwitchCompat) view.findViewById(R.id.check_box_message_inapp_vibrate_status);
        messageVibrateSwitch.setChecked(getContactStore().getBoolean("com.zalrebex.zangj.MESSAGE_VIBRATE", true));
        messageVibrateSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                PreferenceUtils.putString("com.zalrebex.zangj.MESSAGE_VIBRATE", String.valueOf(isChecked));
            }
        });
        //////////message sound///////////////////////////
        messageSoundTypeLayout = (RelativeLayout) view.findViewById(R.id.message_sound_layout);
        messageSoundTypeLayout.setOnClickListener(messageSoundTypeClickListener);
        // This row has no switch. Its label is filled in by updateMessageSoundText near the end of
        // this method, and tapping the row opens the sound-type dialog.
        messageSoundText = (TextView) view.findViewById(R.id.choosen_message_sound_text);
        //////////group inApp sound////////////////////
        groupSoundLayout = (RelativeLayout) view.findViewById(R.id.group_inapp_sound_layout);
        groupSoundLayout.setOnClickListener(groupSoundClickListener);
        groupSoundSwitch = (SwitchCompat) view.findViewById(R.id.check_box_group_inapp_sound_status);
        groupSoundSwitch.setChecked(getContactStore().getBoolean("com.zalrebex.zangj.GROUP_SOUND", true));
        groupSoundSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                PreferenceUtils.putString("com.zalrebex.zangj.GROUP_SOUND", String.valueOf(isChecked));
            }
        });
        //////////group inApp vibrate/////////////////
        groupVibrateLayout = (RelativeLayout) view.findViewById(R.id.group_inapp_vibrate_layout);
        groupVibrateLayout.setOnClickListener(groupVibrateClickListener);
        groupVibrateSwitch = (SwitchCompat) view.findViewById(R.id.check_box_group_inapp_vibrate_status);
        groupVibrateSwitch.setChecked(getContactStore().getBoolean("com.zalrebex.zangj.GROUP_VIBRATE", true));
        groupVibrateSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                PreferenceUtils.putString("com.zalrebex.zangj.GROUP_VIBRATE", String.valueOf(isChecked));
            }
        });
        groupSoundTypeLayout = (RelativeLayout) view.findViewById(R.id.group_sound_layout);
        groupSoundTypeLayout.setOnClickListener(groupSoundTypeClickListener);
        // Group sound-type label, filled in by updateGroupSoundText below.
        groupSoundText = (TextView) view.findViewById(R.id.choosen_groupsound_text);
        ///////////////call inApp sound//////////////////
        callSoundLayout = (RelativeLayout) view.findViewById(R.id.call_inapp_sound_layout);
        callSoundLayout.setOnClickListener(callSoundClickListener);
        callSoundSwitch = (SwitchCompat) view.findViewById(R.id.check_box_call_inapp_sound_status);
        callSoundSwitch.setChecked(getContactStore().getBoolean("com.zalrebex.zangj.CALL_SOUND", true));
        callSoundSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                PreferenceUtils.putString("com.zalrebex.zangj.CALL_SOUND", String.valueOf(isChecked));
            }
        });
        ////////////call inApp vibrate////////////////////
        callVibrateLayout = (RelativeLayout) view.findViewById(R.id.call_inapp_vibrate_layout);
        callVibrateLayout.setOnClickListener(callVibrateClickListener);
        callVibrateSwitch = (SwitchCompat) view.findViewById(R.id.check_box_call_inapp_vibrate_status);
        callVibrateSwitch.setChecked(getContactStore().getBoolean("com.zalrebex.zangj.CALL_VIBRATE", true));
        callVibrateSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                PreferenceUtils.putString("com.zalrebex.zangj.CALL_VIBRATE", String.valueOf(isChecked));
            }
        });
        callSoundTypeLayout = (RelativeLayout) view.findViewById(R.id.call_sound_layout);
        callSoundTypeLayout.setOnClickListener(callSoundTypeClickListener);
        // Call sound-type label, filled in by updateCallSoundText below.
        callSoundText = (TextView) view.findViewById(R.id.choosen_callsound_text);
        //////////////////Show quick chat dialog//////////////
        quickChatDialogLayout = (RelativeLayout) view.findViewById(R.id.show_quick_chat_dialog);
        quickChatDialogLayout.setOnClickListener(quickDialogClickListener);
        quickDialogSwitch = (SwitchCompat) view.findViewById(R.id.check_box_quick_dialog);
        // Uses a nested default: the contact-store value wins, then the value from getPreferences,
        // then true. With neither stored, quick chat shows as enabled.
        quickDialogSwitch.setChecked(getContactStore().getBoolean(FeatureFlags.QUICK_CHAT_ENABLE, getPreferences().getBoolean(FeatureFlags.QUICK_CHAT_ENABLE, true)));
        quickDialogSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Enabling quick chat also enables previews, the counterpart of the rule in the
                // preview listener. Disabling quick chat leaves previews alone.
                if (isChecked) previewSwitch.setChecked(isChecked);
                PreferenceUtils.putString(FeatureFlags.QUICK_CHAT_ENABLE, String.valueOf(isChecked));
            }
        });
        joinNotificationLayout = (RelativeLayout) view.findViewById(R.id.show_join_notification);
        joinNotificationSwitch = (SwitchCompat) view.findViewById(R.id.check_box_join_notification);
        TextView tvJoinNotification = (TextView) view.findViewById(R.id
                .juin_notification_textview);
        ViewUtils.styleText(tvJoinNotification);
        // When the feature flag is off, the row is hidden and no listener is attached, so only
        // resetSettingsToDefaults changes JOIN_PUSH from this screen.
        if (joinNotificationEnabled) {
            joinNotificationLayout.setVisibility(View.VISIBLE);
            // Inside this branch joinNotificationEnabled is true, so a missing JOIN_PUSH value
            // shows the switch on.
            joinNotificationSwitch.setChecked(getContactStore().getBoolean(FeatureFlags.JOIN_PUSH, joinNotificationEnabled));
            joinNotificationLayout.setOnClickListener(joinNotificationClickListener);
            joinNotificationSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // A switch change both stores the flag and sends it to the server through
                    // setJoinNotificationEnabled.
                    setJoinNotificationEnabled(isChecked);
                }
            });
        } else {
            joinNotificationLayout.setVisibility(View.GONE);
        }
        resetNotificationLayout = (RelativeLayout) view.findViewById(R.id.reset_notification_layout);
        resetNotificationLayout.setOnClickListener(resetClickListener);
        // The labels are filled only after every view has been found, because each update method
        // writes into one of the TextViews looked up above.
        updateCallSoundText();
        updateMessageSoundText();
        updateGroupSoundText();
        // The autostart prompt is limited to four device-maker checks and is also gated by the
        // stored ask-again flag. It therefore reappears each time this screen is created until the
        // checkbox is ticked and a dialog button is pressed.
        if (ZangiApplication.isUlefone() || ZangiApplication.isXiaomi()
                || ZangiApplication.isHuawei() || ZangiApplication.isMeizu()) {
            if (shouldShowAutostartDialog()) {
                showAutostartPermissionDialog();
            }
        }
        return view;
    }

    /**
     * Reads the message sound-type flag through the account service (default false) into
     * messageSoundType, then sets the label. True shows the phone-default text and false shows
     * titel_zangi, so with nothing stored the row shows titel_zangi.
     */
    private void updateMessageSoundText() {
        messageSoundType = ZangiEngine2.getInstance().getAccountService().getBoolean("com.zalrebex.zangj.MESSAGE_SOUND_TYPE", false);
        if (messageSoundType) {
            messageSoundText.setText(getString(R.string.phone_default_text));
        } else {
            messageSoundText.setText(getString(R.string.titel_zangi));
        }
    }

    /**
     * Same as updateMessageSoundText, but for the group sound-type key, which also defaults to
     * false.
     */
    private void updateGroupSoundText() {
        groupSoundType = ZangiEngine2.getInstance().getAccountService().getBoolean("com.zalrebex.zangj.GROUP_SOUND_TYPE", false);
        if (groupSoundType) {
            groupSoundText.setText(getString(R.string.phone_default_text));
        } else {
            groupSoundText.setText(getString(R.string.titel_zangi));
        }
    }

    private void updateCallSoundText() {
        // Same pattern for calls, but the default is true, so with nothing stored the call row
        // shows the phone-default text.
        callSoundType = ZangiEngine2.getInstance().getAccountService().getBoolean("com.zalrebex.zangj.CALL_SOUND_TYPE", true);
        if (callSoundType) {
            callSoundText.setText(getString(R.string.phone_default_text));
        } else {
            callSoundText.setText(getString(R.string.titel_zangi));
        }
    }

    /**
     * Row tap for previews: flips the switch and writes the new value. The switch's change
     * listener fires too, so turning previews off from the row also turns quick chat off.
     */
    View.OnClickListener showPreviewClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (previewSwitch.isChecked()) {
                previewSwitch.setChecked(false);
                PreferenceUtils.putString("com.zalrebex.zangj.SHOW_PREVIEW", String.valueOf(false));
            } else {
                previewSwitch.setChecked(true);
                PreferenceUtils.putString("com.zalrebex.zangj.SHOW_PREVIEW", String.valueOf(true));
            }
        }
    };
    /**
     * Flips messageSoundSwitch and stores MESSAGE_SOUND. The switch's change listener writes the
     * same value, so the stored key matches the switch either way.
     */
    View.OnClickListener messageSoundClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (messageSoundSwitch.isChecked()) {
                messageSoundSwitch.setChecked(false);
                PreferenceUtils.putString("com.zalrebex.zangj.MESSAGE_SOUND", String.valueOf(false));
            } else {
                messageSoundSwitch.setChecked(true);
                PreferenceUtils.putString("com.zalrebex.zangj.MESSAGE_SOUND", String.valueOf(true));
            }
        }
    };
    /**
     * Flips chatSoundSwitch and stores CHAT_SOUND, following the same toggle-and-write pattern as
     * the other rows.
     */
    View.OnClickListener chatSoundClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (chatSoundSwitch.isChecked()) {
                chatSoundSwitch.setChecked(false);
                PreferenceUtils.putString("com.zalrebex.zangj.CHAT_SOUND", String.valueOf(false));
            } else {
                chatSoundSwitch.setChecked(true);
                PreferenceUtils.putString("com.zalrebex.zangj.CHAT_SOUND", String.valueOf(true));
            }
        }
    };
    /**
     * Flips messageVibrateSwitch and stores MESSAGE_VIBRATE.
     */
    View.OnClickListener messageVibrateClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (messageVibrateSwitch.isChecked()) {
                messageVibrateSwitch.setChecked(false);
                PreferenceUtils.putString("com.zalrebex.zangj.MESSAGE_VIBRATE", String.valueOf(false));
            } else {
                messageVibrateSwitch.setChecked(true);
                PreferenceUtils.putString("com.zalrebex.zangj.MESSAGE_VIBRATE", String.valueOf(true));
            }
        }
    };
    /**
     * Passes the cached messageSoundType, this row's title and its key to showSoundTypeDialog,
     * which picks the dialog by key.
     */
    View.OnClickListener messageSoundTypeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showSoundTypeDialog(messageSoundType, R.string.message_sound_text, "com.zalrebex.zangj.MESSAGE_SOUND_TYPE");
        }
    };
    /**
     * Flips groupSoundSwitch and stores GROUP_SOUND.
     */
    View.OnClickListener groupSoundClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (groupSoundSwitch.isChecked()) {
                groupSoundSwitch.setChecked(false);
                PreferenceUtils.putString("com.zalrebex.zangj.GROUP_SOUND", String.valueOf(false));
            } else {
                groupSoundSwitch.setChecked(true);
                PreferenceUtils.putString("com.zalrebex.zangj.GROUP_SOUND", String.valueOf(true));
            }
        }
    };
    /**
     * Flips groupVibrateSwitch and stores GROUP_VIBRATE.
     */
    View.OnClickListener groupVibrateClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (groupVibrateSwitch.isChecked()) {
                groupVibrateSwitch.setChecked(false);
                PreferenceUtils.putString("com.zalrebex.zangj.GROUP_VIBRATE", String.valueOf(false));
            } else {
                groupVibrateSwitch.setChecked(true);
                PreferenceUtils.putString("com.zalrebex.zangj.GROUP_VIBRATE", String.valueOf(true));
            }
        }
    };
    View.OnClickListener groupSoundTypeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Opens the group sound-type dialog, using the cached groupSoundType as the current
            // choice.
            showSoundTypeDialog(groupSoundType, R.string.group_sound_text, "com.zalrebex.zangj.GROUP_SOUND_TYPE");
        }
    };
    /**
     * Flips callSoundSwitch and stores CALL_SOUND.
     */
    View.OnClickListener callSoundClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (callSoundSwitch.isChecked()) {
                callSoundSwitch.setChecked(false);
                PreferenceUtils.putString("com.zalrebex.zangj.CALL_SOUND", String.valueOf(false));
            } else {
                callSoundSwitch.setChecked(true);
                PreferenceUtils.putString("com.zalrebex.zangj.CALL_SOUND", String.valueOf(true));
            }
        }
    };
    /**
     * Flips callVibrateSwitch and stores CALL_VIBRATE.
     */
    View.OnClickListener callVibrateClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (callVibrateSwitch.isChecked()) {
                callVibrateSwitch.setChecked(false);
                PreferenceUtils.putString("com.zalrebex.zangj.CALL_VIBRATE", String.valueOf(false));
            } else {
                callVibrateSwitch.setChecked(true);
                PreferenceUtils.putString("com.zalrebex.zangj.CALL_VIBRATE", String.valueOf(true));
            }
        }
    };
    View.OnClickListener callSoundTypeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
        	// Opens the call sound-type dialog, using the cached callSoundType as the current
        	// choice.
        	showSoundTypeDialog(callSoundType, R.string.call_sound_text, "com.zalrebex.zangj.CALL_SOUND_TYPE");
        }
    };

    /**
     * Builds a two-entry list, app sound first and phone default second, where the entry flagged
     * true is the current choice. A true position flags the phone default and false flags the app
     * sound; for example, callSoundType true yields [app sound=false, phone default=true]. The key
     * then selects the matching dialog. Each dialog takes its preselected index from the stored
     * preference.
     */
    private void showSoundTypeDialog(boolean position, int title, final String soundType) {
        String soundZangi = getString(R.string.zangi_sound_text);
        String soundPhoneDefault = getString(R.string.phone_default_sound_text);
        List<LabeledFlag> items = new ArrayList<>();
        if (position) {
            items.add(new LabeledFlag(soundZangi, false));
            items.add(new LabeledFlag(soundPhoneDefault, true));
        } else {
            items.add(new LabeledFlag(soundZangi, true));
            items.add(new LabeledFlag(soundPhoneDefault, false));
        }
        // A string switch compares with equals, so the key must exactly match one of these
        // literals. Any other key reaches default and opens no dialog.
        switch (soundType) {
            case "com.zalrebex.zangj.CALL_SOUND_TYPE":
            	showCallSoundDialog(items, title);
                break;
            case "com.zalrebex.zangj.GROUP_SOUND_TYPE":
                showGroupSoundDialog(items, title);
                break;
            case "com.zalrebex.zangj.MESSAGE_SOUND_TYPE":
                showMessageSoundDialog(items, title);
                break;
            default:
                break;
        }
    }

    /**
     * Runs the reset only after the user confirms in the dialog opened by resetClickListener.
     */
    DialogInterface.OnClickListener resetConfirmListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialogInterface, int i) {
            resetSettingsToDefaults();
        }
    };

    /**
     * Cancel changes no setting.
     */
    DialogInterface.OnClickListener resetCancelListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialogInterface, int i) {
        }
    };

    /**
     * Toggles quick chat. Through the switch's change listener, turning it on also turns previews
     * on.
     */
    View.OnClickListener quickDialogClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (quickDialogSwitch.isChecked()) {
                quickDialogSwitch.setChecked(false);
                PreferenceUtils.putString(FeatureFlags.QUICK_CHAT_ENABLE,
                        String.valueOf(false));
            } else {
                quickDialogSwitch.setChecked(true);
                PreferenceUtils.putString(FeatureFlags.QUICK_CHAT_ENABLE,
                        String.valueOf(true));
            }
        }
    };
    /**
     * Flips the join switch and calls setJoinNotificationEnabled. The switch's change listener,
     * attached in the same branch of onCreateView, also calls it when the state changes.
     */
    View.OnClickListener joinNotificationClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (joinNotificationSwitch.isChecked()) {
                joinNotificationSwitch.setChecked(false);
                setJoinNotificationEnabled(false);
            } else {
                joinNotificationSwitch.setChecked(true);
                setJoinNotificationEnabled(true);
            }
        }
    };
    /**
     * Opens a two-button confirm dialog. Only the reset button, through resetConfirmListener,
     * leads to resetSettingsToDefaults.
     */
    View.OnClickListener resetClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            DialogHelper.showTwoButtonDialog(getContext(),
                    R.string.titel_zangi,
                    R.string.confirm_reset_settings_text,
                    R.string.reset_button_text,
                    R.string.cancel,
                    resetConfirmListener,
                    resetCancelListener,
                    true);
        }
    };
    /**
     * Writes JOIN_PUSH locally first, then sends the same value to the server on the app's main
     * task executor. A failed request is only logged and the local value stays as written, so the
     * two can differ until the next change.
     */
    private void setJoinNotificationEnabled(final boolean enabled) {
        PreferenceUtils.putString(FeatureFlags.JOIN_PUSH, String.valueOf(enabled));
        // The AsyncTask keeps the network call off the UI thread. It returns null and has no
        // onPostExecute, so the screen receives no result.
        new AsyncTask<Void,Void,Void>(){

            @Override
            protected Void doInBackground(Void... params) {
                try {
                    ZangiHttpClient.getInstance().setUserJoin(enabled);
                } catch (Exception e) {
                    Logger.logError(logTag, "Error" + e.getMessage());
                }
                return null;
            }
        }.executeOnExecutor(ZangiApplication.getMainTaskExecutor());
    }

    /**
     * Restores every setting. All switches are turned on and stored as true, the message and group
     * sound types go back to the app sound (false), and the call sound type goes back to the phone
     * default (true). The setChecked calls fire the switch listeners, which store the same values
     * again; turning quick chat on also re-checks previews, which is already on.
     */
    private void resetSettingsToDefaults() {
        //show preview
        previewSwitch.setChecked(true);
        PreferenceUtils.putString("com.zalrebex.zangj.SHOW_PREVIEW", String.valueOf(true));

        //Message Notification
        messageSoundSwitch.setChecked(true);
        PreferenceUtils.putString("com.zalrebex.zangj.MESSAGE_SOUND", String.valueOf(true));
        chatSoundSwitch.setChecked(true);
        PreferenceUtils.putString("com.zalrebex.zangj.CHAT_SOUND", String.valueOf(true));
        messageVibrateSwitch.setChecked(true);
        PreferenceUtils.putString("com.zalrebex.zangj.MESSAGE_VIBRATE", String.valueOf(true));
        // Sound-type rows have no switch, so the key, the cached field and the label each have to
        // be set here to keep the row and the next dialog consistent.
        PreferenceUtils.putString("com.zalrebex.zangj.MESSAGE_SOUND_TYPE", String.valueOf(false));
        messageSoundType = false;
        messageSoundText.setText(R.string.titel_zangi);

        //Group Notification
        groupSoundSwitch.setChecked(true);
        PreferenceUtils.putString("com.zalrebex.zangj.GROUP_SOUND", String.valueOf(true));
        groupVibrateSwitch.setChecked(true);
        PreferenceUtils.putString("com.zalrebex.zangj.GROUP_VIBRATE", String.valueOf(true));
        PreferenceUtils.putString("com.zalrebex.zangj.GROUP_SOUND_TYPE", String.valueOf(false));
        groupSoundType = false;
        groupSoundText.setText(R.string.titel_zangi);

        //Call Notification
        callSoundSwitch.setChecked(true);
        PreferenceUtils.putString("com.zalrebex.zangj.CALL_SOUND", String.valueOf(true));
        callVibrateSwitch.setChecked(true);
        PreferenceUtils.putString("com.zalrebex.zangj.CALL_VIBRATE", String.valueOf(true));
        // The call sound type resets to true, unlike message and group, matching the default used
        // in updateCallSoundText.
        PreferenceUtils.putString("com.zalrebex.zangj.CALL_SOUND_TYPE", String.valueOf(true));
        callSoundType = true;
        callSoundText.setText(R.string.phone_default_text);

        //Show Quick Chat
        quickDialogSwitch.setChecked(true);
        PreferenceUtils.putString(FeatureFlags.QUICK_CHAT_ENABLE, String.valueOf(true));

        //Join Notification
        joinNotificationSwitch.setChecked(true);
        setJoinNotificationEnabled(true);
    }

    /**
     * Index 0 is titel_zangi (the app sound) and index 1 is the phone default, the same order as
     * showSoundTypeDialog's list. The chosen entry is stored under the key, copied to
     * messageSoundType and the label, and the dialog closes.
     */
    private void showMessageSoundDialog(List<LabeledFlag> items, int title) {
        AlertDialog.Builder builder = DialogHelper.createBuilder(getActivity());
        builder.setTitle(title);
        builder.setCancelable(true);
        final CharSequence[] choicies = {
                getString(R.string.titel_zangi),
                getString(R.string.phone_default_text)
        };
        // The preselected index comes from the stored key. For example, MESSAGE_SOUND_TYPE true
        // gives 1, so the phone-default entry starts selected; false or absent gives 0.
        int val = PreferenceUtils.getBoolean("com.zalrebex.zangj.MESSAGE_SOUND_TYPE", false) ? 1 : 0;
        builder.setSingleChoiceItems(choicies, val, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int selectedIndex) {
                if (selectedIndex == 0) {
                    PreferenceUtils.putString("com.zalrebex.zangj.MESSAGE_SOUND_TYPE", String.valueOf(false));
                    messageSoundType = false;
                    messageSoundText.setText(getString(R.string.titel_zangi));
                } else {
                    PreferenceUtils.putString("com.zalrebex.zangj.MESSAGE_SOUND_TYPE", String.valueOf(true));
                    messageSoundType = true;
                    messageSoundText.setText(getString(R.string.phone_default_text));
                }
                // Dismissing on selection means a single tap both saves and closes; the dialog has
                // no OK button.
                dialog.dismiss();
            }
        });
        AlertDialog alert = builder.create();
        alert.setCanceledOnTouchOutside(true);
        alert.show();
        // Called after show() so the size applies to the displayed window: the width is fixed at
        // 330dp converted to pixels, and the height wraps the content.
        alert.getWindow().setLayout(DimensionUtils.dpToPx(330), ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Same as showMessageSoundDialog, but for the call key. An absent key preselects index 1, the
     * phone default, matching the call default of true.
     */
    private void showCallSoundDialog(List<LabeledFlag> items, int title) {
        AlertDialog.Builder builder = DialogHelper.createBuilder(getActivity());
        builder.setTitle(title);
        builder.setCancelable(true);
        final CharSequence[] choicies = { getString(R.string.titel_zangi), getString(R.string.phone_default_text) };
        // For example, CALL_SOUND_TYPE absent gives true, so val is 1.
        int val = PreferenceUtils.getBoolean("com.zalrebex.zangj.CALL_SOUND_TYPE", true) ? 1 : 0;
        builder.setSingleChoiceItems(choicies, val, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                if (item == 0) {
                    PreferenceUtils.putString("com.zalrebex.zangj.CALL_SOUND_TYPE", String.valueOf(false));
                    callSoundType = false;
                    callSoundText.setText(getString(R.string.titel_zangi));
                } else {
                    PreferenceUtils.putString("com.zalrebex.zangj.CALL_SOUND_TYPE", String.valueOf(true));
                    callSoundType = true;
                    callSoundText.setText(getString(R.string.phone_default_text));
                }
                dialog.dismiss();
            }
        });
        AlertDialog alert = builder.create();
        alert.setCanceledOnTouchOutside(true);
        alert.show();
        alert.getWindow().setLayout(DimensionUtils.dpToPx(330), ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Same as showMessageSoundDialog, but for the group key, and an absent key preselects index 0.
     * Unlike the other two dialogs, the window width here is left as the builder produced it.
     */
    private void showGroupSoundDialog(final List<LabeledFlag> items, int title) {
        AlertDialog.Builder builder = DialogHelper.createBuilder(getActivity());
        builder.setTitle(title);
        builder.setCancelable(true);
        final CharSequence[] choicies = {
                getString(R.string.titel_zangi),
                getString(R.string.phone_default_text)
        };
        int val = PreferenceUtils.getBoolean("com.zalrebex.zangj.GROUP_SOUND_TYPE", false) ? 1 : 0;
        builder.setSingleChoiceItems(choicies, val, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                if (item == 0) {
                    PreferenceUtils.putString("com.zalrebex.zangj.GROUP_SOUND_TYPE", String.valueOf(false));
                    groupSoundType = false;
                    groupSoundText.setText(getString(R.string.titel_zangi));
                } else {
                    PreferenceUtils.putString("com.zalrebex.zangj.GROUP_SOUND_TYPE", String.valueOf(true));
                    groupSoundType = true;
                    groupSoundText.setText(getString(R.string.phone_default_text));
                }
                dialog.dismiss();
            }
        });
        AlertDialog alert = builder.create();
        alert.setCanceledOnTouchOutside(true);
        alert.show();
    }

    /**
     * Inflates a custom view holding OK, learn-more and settings buttons plus a don't-show-again
     * checkbox, then shows it through DialogHelper. Every button first saves the checkbox choice
     * and closes the dialog. Learn more then opens the help page, and settings opens the device's
     * autostart screen. Nothing is shown when the fragment has no activity.
     */
    private void showAutostartPermissionDialog() {
        if (getActivity() != null) {
            View view = LayoutInflater.from(getActivity()).inflate(R.layout.alert_dialog_view, null);
            Button okButton = (Button) view.findViewById(R.id.ok);
            Button learnMoreButton = (Button) view.findViewById(R.id.learn_more);
            Button settingsButton = (Button) view.findViewById(R.id.settings);
            CheckBox dontShowAgainBox = (CheckBox) view.findViewById(R.id.dont_show_again);
            okButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    saveAutostartDontShowAgain();
                    DialogHelper.dismissCurrentDialog();
                }
            });
            learnMoreButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    saveAutostartDontShowAgain();
                    DialogHelper.dismissCurrentDialog();
                    openNotificationHelp();
                }
            });
            settingsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    saveAutostartDontShowAgain();
                    DialogHelper.dismissCurrentDialog();
                    // Each branch starts a fixed system component by explicit package and class
                    // name. If the device lacks that component, startActivity throws and the
                    // exception is only logged. A device that passed only the fourth maker check
                    // in onCreateView matches none of these branches, so nothing opens.
                    try {
                        if (ZangiApplication.isXiaomi()) {
                            Intent intent = new Intent();
                            intent.setClassName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity");
                            getActivity().startActivity(intent);
                        } else if (ZangiApplication.isHuawei()) {
                            Intent intent = new Intent();
                            intent.setClassName("com.huawei.systemmanager", "com.huawei.systemmanager.optimize.process.ProtectActivity");
                            getActivity().startActivity(intent);
                        } else if (ZangiApplication.isMeizu()) {
                            Intent intent = new Intent();
                            intent.setClassName("com.meizu.safe", "com.meizu.safe.powerui.PowerAppPermissionActivity");
                            getActivity().startActivity(intent);
                        }
                    } catch (Exception e) {
                        Logger.logError(logTag, "Couldnt open autostart permission Activity" + e.toString());
                    }
                }
            });
            // Only updates the field; the choice is saved when a button is pressed.
            dontShowAgainBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    autostartDontShowAgain = isChecked;
                }
            });
            // The maker name fills the placeholder in autostart_perm_message. For a device matched
            // by none of these three checks, phone keeps its initial value.
            String phone = "";
            if (ZangiApplication.isXiaomi()) {
                phone = "Xiaomi";
            } else if (ZangiApplication.isHuawei()) {
                phone = "Huawei";
            } else if (ZangiApplication.isMeizu()) {
                phone = "Meizu";
            }
            String message = String.format(getResources().getString(R.string.autostart_perm_message), phone);
            DialogHelper.showCustomViewDialog(getActivity(), R.string.autostart_perm_title, message, view, true);
        }
    }

    /**
     * Chooses a language for the help page and opens it. The stored language code is used, or the
     * system locale's language when the stored value is "default". The result falls back to "en"
     * when it is not listed in the language_cod array or the array cannot be read. The URL is
     * application_link, then a fixed push-notifications path, then that code.
     */
    private void openNotificationHelp() {
        String language = ZangiEngine.getInstance2().getStorageService().getString(FeatureFlags.LANGUAGE_CODE, "default");
        if (language.equals("default")) {
            language = Locale.getDefault().getLanguage();
        }
        try {
            String[] resources = getResources().getStringArray(R.array.language_cod);
            ArrayList<String> languageCods = new ArrayList<>(Arrays.asList(resources));
            // contains compares with equals, so the code must exactly match an entry. For example,
            // a system language missing from language_cod becomes "en".
            if (!languageCods.contains(language)) {
                language = "en";
            }
        } catch (Exception e) {
            Logger.logError(logTag, e.getMessage());
            language = "en";
        }
        Uri uri = Uri.parse(getString(R.string.application_link) + "/android-push-notifications/" + language);
        Intent aboutIntent = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(aboutIntent);
    }

    /**
     * Writes AUTOSTART_ASK_AGAIN as false only when the checkbox is ticked. When it is unticked
     * nothing is written, so the dialog can appear again on a later visit. This method can store
     * only false, so it never re-enables the prompt.
     */
    private void saveAutostartDontShowAgain() {
        if (autostartDontShowAgain) {
            getPreferences().putBoolean("com.zalrebex.zangj.AUTOSTART_ASK_AGAIN", !autostartDontShowAgain, true);
        }
    }

    /**
     * Defaults to true, so the prompt keeps showing until saveAutostartDontShowAgain has stored
     * false.
     */
    private boolean shouldShowAutostartDialog() {
        return getPreferences().getBoolean("com.zalrebex.zangj.AUTOSTART_ASK_AGAIN", true);
    }
}
