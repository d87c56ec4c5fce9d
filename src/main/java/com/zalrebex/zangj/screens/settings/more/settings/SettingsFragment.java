/*
 * Builds the chat settings screen. It has rows that open other settings screens, switches for
 * quick chat and left/right layout, a background chooser behind a permission check, a language row
 * gated by FeatureFlags.IS_LANGUAGE, and a font-scale dialog. Switch values are read from the
 * contact store with the preferences value as fallback, and every change is written back to the
 * contact store as text. The VoIP-blocking flag is cached in a field loaded at construction and
 * kept in step with the store by setVoipBlockingEnabled.
 */
package com.zalrebex.zangj.screens.settings.more.settings;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;

import com.zalrebex.zangj.R;
import com.zalrebex.zangj.ZangiEngine;
import com.zalrebex.zangj.core.contacts.FeatureFlags;
import com.zalrebex.zangj.core.contacts.PermissionManager;
import com.zalrebex.zangj.screens.BaseScreenFragment;
import com.zalrebex.zangj.screens.ScreenHolder.ChatNavigator;
import com.zalrebex.zangj.screens.sms.ScreenChooseBackground;

import java.util.ArrayList;

public class SettingsFragment extends BaseScreenFragment {

    private static final String TAG = SettingsFragment.class.getCanonicalName();
    private SwitchCompat quickDialogSwitch;
    private SwitchCompat leftRightSwitch;
    private SwitchCompat voipBlockingSwitch;
    /**
     * Only ever assigned false in this class, so onCreateView always takes the branch that hides
     * the VoIP-blocking row.
     */
    private boolean voipSwitchInitialized;
    /**
     * Cached copy of the stored flag. It is read once in the constructor and updated only through
     * setVoipBlockingEnabled, so changes made to the store by other code are not seen until a new
     * instance is built.
     */
    private boolean voipBlockingEnabled;


    public SettingsFragment() {
        setNumber(TAG);
        setCurrentScreen(ScreenId.MORE_T);
        voipSwitchInitialized = false;
        voipBlockingEnabled = getContactStore().getBoolean(FeatureFlags.VOIP_BLOCKING_KEY,false);
    }

    /**
     * Starts the background chooser activity with the USER_INDIVIDUAL_BACKGROUND extra attached.
     * It is reached from both outcomes of the permission check below.
     */
    private void openContacts() {
        Intent intent = new Intent(getActivity(), ScreenChooseBackground.class);
        intent.putExtra(FeatureFlags.USER_INDIVIDUAL_BACKGROUND, "");
        startActivity(intent);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.settings_fragment_layout, container, false);
        RelativeLayout privateSettings = (RelativeLayout) view.findViewById(R.id.privace_settings_layout);
        RelativeLayout lowBandwith = (RelativeLayout) view.findViewById(R.id.low_bandwidch_container);
        RelativeLayout voipBlockingContainer = (RelativeLayout) view.findViewById(R.id.bypass_voip_blocking_container);

        voipBlockingSwitch = (SwitchCompat) view.findViewById(R.id.bypass_voip_blocking_switch);

        // In the else branch, a stored true is reset to false (in the store as well as the cache)
        // and the row is hidden, so the flag cannot stay on while its switch is invisible.
        if (voipSwitchInitialized) {
            voipBlockingSwitch.setChecked(isVoipBlockingEnabled());
            voipBlockingContainer.setVisibility(View.VISIBLE);
        } else {
            if (isVoipBlockingEnabled()) {
                setVoipBlockingEnabled(false);
            }
            voipBlockingContainer.setVisibility(View.GONE);
        }

        lowBandwith.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getNavigator().showScreen(LowDataUsageFragment.class);
            }
        });
        privateSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getNavigator().showScreen(PrivacySettingsFragment.class);
            }
        });

        RelativeLayout backgroundImageBg = (RelativeLayout) view.findViewById(R.id.chat_background);
        RelativeLayout quickChatDialog = (RelativeLayout) view.findViewById(R.id.show_quick_chat_dialog);
        RelativeLayout changePositionBtn = (RelativeLayout) view.findViewById(R.id.switch_left_right);
        quickDialogSwitch = (SwitchCompat) view.findViewById(R.id.check_box_quick_dialog);
        leftRightSwitch = (SwitchCompat) view.findViewById(R.id.check_switch_left_right);
        backgroundImageBg.setOnClickListener(view1 -> {
            // Opens the chooser right away if permitted, otherwise after the permission is granted
            if (PermissionManager.requestPermissionWithFlag(getActivity(), 1007, true, new PermissionManager.PermissionCallback() {
                @Override
                public void onResult(ArrayList<Pair<String,Boolean>> needPermissions, boolean granted) {
                    if (granted) {
                        openContacts();
                    }
                }
            })) {
                openContacts();
            }
        });
        // The preferences value is passed as the default for the contact-store lookup, so the
        // order is contact store, then preferences, then false. For example, no contact-store
        // entry with preferences set to true gives a checked switch.
        leftRightSwitch.setChecked(getContactStore().getBoolean(FeatureFlags.SWITCH_TO_LEFT,getPreferences().getBoolean(FeatureFlags.SWITCH_TO_LEFT, false)));
        // Same fallback chain, except that quick chat defaults to on when neither store has a
        // value.
        quickDialogSwitch.setChecked(getContactStore().getBoolean(FeatureFlags.QUICK_CHAT_ENABLE,getPreferences().getBoolean(FeatureFlags.QUICK_CHAT_ENABLE, true)));

        quickChatDialog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // setChecked here also fires the change listener registered further down, so the
                // same text is written twice. Only this path refreshes the profile manager.
                if (quickDialogSwitch.isChecked()) {
                    quickDialogSwitch.setChecked(false);
                    getContactStore().setString(FeatureFlags.QUICK_CHAT_ENABLE, String.valueOf(false));
                    ZangiEngine.getInstance2().getProfileManager().refresh();
                } else {
                    quickDialogSwitch.setChecked(true);
                    getContactStore().setString(FeatureFlags.QUICK_CHAT_ENABLE, String.valueOf(true));
                    ZangiEngine.getInstance2().getProfileManager().refresh();
                }
            }
        });

        changePositionBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // As with quick chat, setChecked fires the listener below, which also writes the
                // value and refreshes the layout, so refreshLayout runs twice per tap on this row.
                if (leftRightSwitch.isChecked()) {
                    leftRightSwitch.setChecked(false);
                    getContactStore().setString(FeatureFlags.SWITCH_TO_LEFT, String.valueOf(false));
                } else {
                    leftRightSwitch.setChecked(true);
                    getContactStore().setString(FeatureFlags.SWITCH_TO_LEFT, String.valueOf(true));
                }
              ChatNavigator.refreshLayout();
            }
        });

        // Registered after the initial setChecked calls, so loading the stored values does not
        // write them back. A tap on the switch itself lands here without the profile refresh that
        // the row click does.
        quickDialogSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean isChecked) {
                getContactStore().setString(FeatureFlags.QUICK_CHAT_ENABLE, String.valueOf(isChecked));
            }
        });

        leftRightSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean isChecked) {
                getContactStore().setString(FeatureFlags.SWITCH_TO_LEFT, String.valueOf(isChecked));
                ChatNavigator.refreshLayout();
            }
        });

        View languageLayout = view.findViewById(R.id.language_layout);
        // IS_LANGUAGE is read each time the view is created, so the row's visibility follows the
        // flag's value at that moment.
        if (FeatureFlags.IS_LANGUAGE) {
            languageLayout.setVisibility(View.VISIBLE);
            languageLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                  getNavigator().showScreen(LanguageFragment.class);
                }
            });
        } else {
            languageLayout.setVisibility(View.GONE);
        }

        view.findViewById(R.id.font_scale_size).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showFontScaleDialog();
            }
        });
       return view;
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    /**
     * Returns the cached VoIP-blocking flag.
     */
    public boolean isVoipBlockingEnabled() {
        return this.voipBlockingEnabled;
    }

    /**
     * Writes the store before updating the cache. location is the new flag value, stored as the
     * text "true" or "false".
     */
    public void setVoipBlockingEnabled(boolean location) {
        getContactStore().setString(FeatureFlags.VOIP_BLOCKING_KEY,String.valueOf(location));
        this.voipBlockingEnabled = location;
    }
}
