/*
 * Builds the "More" settings tab: it inflates a list of rows and wires each one to open another
 * screen, activity, web link or share sheet. Feature flags decide which rows are visible. The
 * fragment keeps two mutually exclusive switches, low bandwidth and bypass VoIP blocking, in step
 * with values in the storage service. It fetches the account balance on a background thread and
 * posts the result to the main thread. Three broadcast receivers refresh the balance and the
 * avatar. They are registered and unregistered in pairs across onCreateView/onDestroyView and
 * onResume/onPause.
 */
package com.zalrebex.zangj.screens.settings.more.settings;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.SwitchCompat;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalrebex.zangj.BuyCreditActivity;
import com.zalrebex.zangj.R;
import com.zalrebex.zangj.WhyZangiFragmentActivity;
import com.zalrebex.zangj.ZangiApplication;
import com.zalrebex.zangj.ZangiEngine;
import com.zalrebex.zangj.ZangiMainApplication;
import com.zalrebex.zangj.core.contacts.ContactUtils;
import com.zalrebex.zangj.core.contacts.FeatureFlags;
import com.zalrebex.zangj.core.contacts.Logger;
import com.zalrebex.zangj.core.contacts.PermissionManager;
import com.zalrebex.zangj.core.contacts.ReachabilityChecker;
import com.zalrebex.zangj.core.events.ZangiEventArgs;
import com.zalrebex.zangj.core.events.ZangiRegistrationEventArgs;
import com.zalrebex.zangj.core.manager.impl.ProfileNameUtils;
import com.zalrebex.zangj.core.manager.impl.StoragePaths;
import com.zalrebex.zangj.core.manager.impl.ZangiHttpClient;
import com.zalrebex.zangj.core.model.contact.Profile;
import com.zalrebex.zangj.core.model.http.ServiceResult;
import com.zalrebex.zangj.core.model.http.ZangiUserBalance;
import com.zalrebex.zangj.core.wrapper.ZangiWrapper;
import com.zalrebex.zangj.screens.BaseFragmentActivity;
import com.zalrebex.zangj.screens.BaseScreenFragment;
import com.zalrebex.zangj.screens.P2PConnection.DataTransferFragment;
import com.zalrebex.zangj.screens.P2PConnection.P2PConnectionManager2;
import com.zalrebex.zangj.screens.avatar.AvatarInitialLoader;
import com.zalrebex.zangj.screens.images.ImageLoader;
import com.zalrebex.zangj.screens.settings.callforwarding.CallForwardingFragment;
import com.zalrebex.zangj.screens.stikers.StickersTabActivity;
import com.zalrebex.zangj.smiley.DimensionUtils;

import java.io.File;
import java.util.Calendar;
import java.util.Locale;

/**
 * Screen fragment for the settings tab. View fields are only valid between onCreateView and
 * onDestroyView, and every handler that touches them assumes that window.
 */
public class MoreSettingsFragment extends BaseScreenFragment {
    /**
     * Static, so it is shared by all instances and outlives the fragment. It starts at -1 and is
     * overwritten only when a balance request succeeds with a non-null balance.
     */
    private static double lastBalance = -1;
    private final String logTag = MoreSettingsFragment.class.getCanonicalName();
    private String userNumber;
    private TextView accountNumberText;
    /**
     * Bound to the main looper so that the balance thread can hand view updates back to the UI
     * thread.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());
    private TextView serverText;
    private TextView balanceCount;
    private ProgressBar balanceLoader;
    private TextView accountIdText;
    private ImageView accountIcon;
    private RelativeLayout personalLayout;
    private RelativeLayout lowBandwidthContainer;
    private RelativeLayout bypassVoipContainer;
    private SwitchCompat lowBandwidthSwitch;
    private SwitchCompat bypassVoipSwitch;
    /**
     * Null means no registration receiver is currently registered. onPause unregisters it and
     * resets it to null, so the next onResume creates and registers a fresh one.
     */
    private BroadcastReceiver registrationReceiver;
    /**
     * In-memory copies of the stored mode flags. They are re-read from storage in onResume and
     * written through by the setters below.
     */
    private boolean bypassVoipOn;
    private boolean lowBandwidthOn;
    private AvatarInitialLoader avatarLoader = null;

    /**
     * Current avatar URI. It also serves as the cache key that is evicted from ImageLoader before
     * a new picture is loaded.
     */
    Uri profilePictureUri;
    private BroadcastReceiver balanceReceiver;
    private BroadcastReceiver profilePictureReceiver;
    private RelativeLayout dataTransferContainer;
    /**
     * Remembers the last availability reported by the P2P service listener, so a newly created
     * view starts with the right clickability.
     */
    private boolean dataTransferClickable = true;

    /**
     * Each switch listener forwards to its change handler. That handler temporarily detaches the
     * listener while it sets the checked state.
     */
    private CompoundButton.OnCheckedChangeListener lowBandwidthListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            MoreSettingsFragment.this.onLowBandwidthChanged(isChecked);
        }
    };

    private CompoundButton.OnCheckedChangeListener bypassVoipListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            MoreSettingsFragment.this.onBypassVoipChanged(isChecked);
        }
    };

    /**
     * Stickers are only opened while registered; otherwise a not-connected error is shown. The
     * call opens stickers at once when requestPermissionWithFlag returns true; otherwise the
     * callback opens them later, but only if every requested permission was granted.
     */
    private View.OnClickListener stickersClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (ZangiEngine.getInstance().getRegistrationService().isRegistered()) {
                // A set share-complete flag is cleared before the store opens, so it is consumed
                // once per visit.
                if (ZangiEngine.getInstance().getConfigService().getBoolean(FeatureFlags.FACEBOOK_SHARE_COMPLETE_FOR_STICKER, false)) {
                    ZangiEngine.getInstance().getConfigService().putBoolean(FeatureFlags.FACEBOOK_SHARE_COMPLETE_FOR_STICKER, false, true);
                }
                if (PermissionManager.requestPermissionWithFlag(getActivity(), 1007, true, (permissions, allGranted) -> {
                            if (allGranted) {
                                openStickers();
                            }
                        }    )) {
                    openStickers();
                }
            } else {
                showErrorMessage(R.string.not_connected);
            }
        }
    };

    private View.OnClickListener webDescClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            BaseScreenFragment.getNavigator().openScreen(WebDeskFragment.class);
        }
    };

    /**
     * Java runs the field initializers declared below before this body, so the visibility
     * assignments here simply repeat those same values. Both mode flags are then loaded from
     * storage, defaulting to off.
     */
    public MoreSettingsFragment() {
        super();
        setNumber(logTag);
        setCurrentScreen(ScreenId.MORE_T);

        userNumber = ContactUtils.getUserNumber("");
        lowBandwidthVisible = FeatureFlags.LOW_BANDWIDTH_ENABLED;
        bypassVoipVisible = false;
        bypassVoipOn = getStorageService().getBoolean(FeatureFlags.VOIP_BLOCKING_KEY, false);
        lowBandwidthOn = getStorageService().getBoolean(FeatureFlags.LOW_BANDWIDTH_MODE_KEY, false);
    }

    private final boolean whyZangiEnabled = FeatureFlags.WHY_ZANGI_ENABLED;
    private boolean lowBandwidthVisible = FeatureFlags.LOW_BANDWIDTH_ENABLED;
    private boolean bypassVoipVisible = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates the tab, looks up every row and binds its click behaviour. Feature flags decide
        // each row's visibility. The profile picture receiver registered here is paired with the
        // unregister in onDestroyView.
        final View view = inflater.inflate(R.layout.screen_tab_more, container, false);
        avatarLoader = new AvatarInitialLoader(this.getActivity(), R.drawable.chat_default_avatar);
        accountIcon = (ImageView) view.findViewById(R.id.account_icon_id);
        setHasOptionsMenu(true);
        accountNumberText = (TextView) view.findViewById(R.id.account);
        lowBandwidthContainer = (RelativeLayout) view.findViewById(R.id.low_bandwidch_container);
        lowBandwidthSwitch = (SwitchCompat) view.findViewById(R.id.low_bandwidch_switch);
        bypassVoipContainer = (RelativeLayout) view.findViewById(R.id.bypass_voip_blocking_container);
        bypassVoipSwitch = (SwitchCompat) view.findViewById(R.id.bypass_voip_blocking_switch);
        personalLayout = (RelativeLayout) view.findViewById(R.id.personal_layout);
        // Tapping the personal row opens a chat with the user's own number. If the host is a
        // BaseFragmentActivity, that activity is then finished. Nothing happens while no profile
        // is loaded.
        personalLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Profile profile = ZangiEngine.getInstance().getProfileService().getMyProfile();
                if (profile != null) {
                    startChatWithNumber(profile.getNumber(), null, null, false);
                    if (getActivity() instanceof BaseFragmentActivity) {
                        getActivity().finish();
                    }
                }
            }
        });
        // This must run before the switch listeners are attached a few lines below. Otherwise the
        // initial setChecked calls would fire the change handlers and write the stored values
        // back.
        updateSwitches();

        lowBandwidthContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BaseScreenFragment.getNavigator().openScreen(LowDataUsageFragment.class);
            }
        });

        // Tapping the container toggles the mode by passing the negation of the current in-memory
        // flag, so it behaves like tapping the switch itself.
        bypassVoipContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBypassVoipChanged(!isBypassVoipOn());
            }
        });

        lowBandwidthSwitch.setOnCheckedChangeListener(lowBandwidthListener);
        bypassVoipSwitch.setOnCheckedChangeListener(bypassVoipListener);
        final RelativeLayout serverLayout = (RelativeLayout) view.findViewById(R.id.server_layout);
        final RelativeLayout sendLogLayout = (RelativeLayout) view.findViewById(R.id.send_log_layout);
        View appFunctionalitySwitch = view.findViewById(R.id.app_functionality_switch);
        View dividerLine = view.findViewById(R.id.divider_line_app_func);

        balanceCount = (TextView) view.findViewById(R.id.balance_count);
        balanceLoader = (ProgressBar) view.findViewById(R.id.balance_loader);
        TextView addCreditButton = (TextView) view.findViewById(R.id.add_credit_button);

        // With balance enabled, the count and the spinner start visible until loadBalance fills
        // them in. The add-credit button stays hidden in both branches.
        if (FeatureFlags.BALANCE_ENABLED) {
            balanceCount.setVisibility(View.VISIBLE);
            balanceLoader.setVisibility(View.VISIBLE);
            addCreditButton.setVisibility(View.GONE);
        } else {
            balanceCount.setVisibility(View.GONE);
            balanceLoader.setVisibility(View.GONE);
            addCreditButton.setVisibility(View.GONE);
        }

        TextView whyZangiTextView = (TextView) view.findViewById(R.id.why_app_text_view);
        // These rows are hidden unconditionally, so their click handlers bound below only take
        // effect if the visibility is changed.
        appFunctionalitySwitch.setVisibility(View.GONE);
        dividerLine.setVisibility(View.GONE);
        serverLayout.setVisibility(View.GONE);
        sendLogLayout.setVisibility(View.GONE);
        // The same flag also decides what the row does when tapped (see the click handler further
        // down): it opens the intro activity or the application link in a browser.
        if (whyZangiEnabled) {
            whyZangiTextView.setText(R.string.why_zangi_title);
        } else {
            whyZangiTextView.setText(R.string.about_zangi);
        }

        serverText = (TextView) view.findViewById(R.id.server_text_view);

        RelativeLayout myAccauntLayout = (RelativeLayout) view.findViewById(R.id.my_accaunt);
        accountIdText = (TextView) view.findViewById(R.id.account_id);
        View stickersStore = view.findViewById(R.id.stickers_store);
        if (FeatureFlags.STICKERS_ENABLED) {
            stickersStore.setVisibility(View.VISIBLE);
            stickersStore.setOnClickListener(stickersClickListener);
        } else {
            stickersStore.setVisibility(View.GONE);
        }
        View webDesc = view.findViewById(R.id.web_desc);
        if (FeatureFlags.WEB_DESK_ENABLED) {
            webDesc.setVisibility(View.VISIBLE);
        } else {
            webDesc.setVisibility(View.GONE);
        }
        // The listener is attached even when the row is hidden.
        webDesc.setOnClickListener(webDescClickListener);
        RelativeLayout webLayout = (RelativeLayout) view.findViewById(R.id.about_zangi_fild);
        webLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (whyZangiEnabled) {
                    Intent i = new Intent(getActivity(), WhyZangiFragmentActivity.class);
                    startActivity(i);
                } else {
                    Uri uri = Uri.parse(getActivity().getString(R.string.application_link));
                    Intent i = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(i);
                }
            }
        });
        RelativeLayout inviteLayout = (RelativeLayout) view.findViewById(R.id.invite_to_zangi);

        RelativeLayout balanceLayout = (RelativeLayout) view.findViewById(R.id.balance_layout);

        if (FeatureFlags.BALANCE_LAYOUT_ENABLED) {
            balanceLayout.setVisibility(View.VISIBLE);
        } else {
            balanceLayout.setVisibility(View.GONE);
        }

        balanceLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(getContext(), BuyCreditActivity.class);
                getActivity().startActivity(i);
            }
        });

        addCreditButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (FeatureFlags.ADD_CREDIT_ENABLED) {
                    Intent i = new Intent(getContext(), BuyCreditActivity.class);
                    getActivity().startActivity(i);
                } else {
                    Intent i = new Intent(getContext(), BuyCreditActivity.class);
                    getActivity().startActivity(i);
                }
            }
        });

        // The server host comes from preferences under a fixed key, with a default when unset.
        // onResume reads it again so the text reflects any change made on the server list screen.
        serverText.setText(getPreferences().getValue("RTMP_HOST_v330.com.beint.zangj.core.c.b", "stream.server.example"));

        serverLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BaseScreenFragment.getNavigator().openScreen(ServerListFragment.class);
            }
        });

        sendLogLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Builds a send intent that attaches the log file.
                Intent i = new Intent(Intent.ACTION_SEND);
                i.setType("text/html");
                i.putExtra(Intent.EXTRA_EMAIL, new String[]{"logs@mail.example"});
                i.putExtra(Intent.EXTRA_SUBJECT, "ZANGI LOG_" + Calendar.getInstance().getTime() + " " + ZangiApplication.getModelSDKString());
                i.putExtra(Intent.EXTRA_TEXT, Html.fromHtml("zangi log"));
                i.putExtra(Intent.EXTRA_STREAM, Build.VERSION.SDK_INT <= Build.VERSION_CODES.M ? Uri.parse("file://" + Logger.getLogFilePath()) :
                        FileProvider.getUriForFile(getActivity(), "com.zalrebex.zangj.provider", new File(Logger.getLogFilePath())));
                startActivity(i);
            }
        });

        inviteLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                BaseScreenFragment.showInviteChooser(getActivity());
            }
        });

        myAccauntLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BaseScreenFragment.getNavigator().openScreen(MyAccountFragment.class);
            }
        });

        // Created here, but registered only in onResume and unregistered in onPause. Each
        // broadcast triggers a fresh balance fetch.
        balanceReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                loadBalance(balanceCount, balanceLoader);
            }
        };
        refreshProfile();

        profilePictureReceiver = new BroadcastReceiver() {
            @Override

            public void onReceive(Context context, Intent intent) {
                String number = intent.getStringExtra("com.zalrebex.zangj.PROFILE_PICTURE_USER_NUMBER");
                // The picture is applied only when the broadcast names the user's own number,
                // normalized with the current country code, and carries a URI extra. The old URI
                // is evicted from the image cache first, so an image with the same path is not
                // served stale.
                if (number != null && number.equals(ContactUtils.normalizeNumber(userNumber, ContactUtils.getCountryCode(), false)) && intent.hasExtra("com.zalrebex.zangj.PROFILE_PICTURE_URI")) {
                    String uri = intent.getStringExtra("com.zalrebex.zangj.PROFILE_PICTURE_URI");
                    ImageLoader.getInstance().removeFromCache(String.valueOf(profilePictureUri));
                    profilePictureUri = Uri.parse(uri);
                    avatarLoader.loadImage(profilePictureUri, accountIcon, R.drawable.default_contact_avatar_big);
                }
            }
        };

        // This registration lives as long as the view; onDestroyView unregisters it.
        getActivity().registerReceiver(profilePictureReceiver, new IntentFilter("com.zalrebex.zangj.PROFILE_PICTURE_INTENT"));
        RelativeLayout faqLayout = (RelativeLayout) view.findViewById(R.id.faq_fild);
        faqLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Despite its name, the method called here opens the FAQ page in a browser.
                openPhotoCapture();
            }
        });

        View callForwardingLayout = view.findViewById(R.id.call_forwarding);
        if (FeatureFlags.CALL_FORWARDING_ENABLED) {
            callForwardingLayout.setVisibility(View.VISIBLE);
            callForwardingLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    getNavigator().openScreenInActivity(CallForwardingFragment.class, new Intent(ZangiMainApplication.getContext(), BaseFragmentActivity.class), MoreSettingsFragment.this.getActivity(), true);
                }
            });
        } else {
            callForwardingLayout.setVisibility(View.GONE);
        }

        dataTransferContainer = (RelativeLayout) view.findViewById(R.id.data_transfer_container);

        // The service listener writes both the view's clickability and the remembered flag, so a
        // later onCreateView can restore the state.
        P2PConnectionManager2.getInstance().setServiceListener(new P2PConnectionManager2.ServiceListener() {
            @Override
            public void onServiceChanged(boolean available) {
                dataTransferContainer.setClickable(available);
                dataTransferClickable = available;
            }
        });

        // The click listener is always attached; the row's clickability follows dataTransferClickable.
        dataTransferContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getNavigator().openScreen(DataTransferFragment.class);
            }
        });
        // setOnClickListener makes a view clickable, so this call must come after it, or the
        // stored availability would be overridden.
        dataTransferContainer.setClickable(dataTransferClickable);

        view.findViewById(R.id.chat_settings_container).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getNavigator().openScreen(ChatSettingsFragment.class);
            }
        });

        view.findViewById(R.id.privacy_container).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getNavigator().openScreen(PrivacySettingsFragment.class);
            }
        });

        view.findViewById(R.id.notification_container).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getNavigator().openScreen(NotificationSettingsFragment.class);
            }
        });

        view.findViewById(R.id.data_storage_settings).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), DataStorageActivity.class);
                getActivity().startActivity(intent);
            }
        });

        view.findViewById(R.id.font_scale_size).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showFontScaleDialog();
            }
        });

        // The language row is bound only when the flag is on; otherwise it is hidden with no
        // listener.
        View changeLanguageLayout = view.findViewById(R.id.change_language);
        if (FeatureFlags.LANGUAGE_CHANGE_ENABLED) {
            changeLanguageLayout.setVisibility(View.VISIBLE);
            changeLanguageLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getNavigator().openScreen(LanguageFragment.class);
                }
            });
        } else {
            changeLanguageLayout.setVisibility(View.GONE);
        }
        return view;
    }

    /**
     * Appends "/faq" to the application link string and opens the result with ACTION_VIEW.
     */
    private void openPhotoCapture() {
        Uri uri = Uri.parse(getString(R.string.application_link) + "/faq");
        startActivity(new Intent(Intent.ACTION_VIEW, uri));
    }

    /**
     * Shows a switch row only when its visibility flag allows it. When a row is hidden but its
     * mode is stored as on, the mode is switched off and persisted. For example, bypassVoipVisible
     * is false and the stored bypass flag is true, so the flag is reset to false.
     */
    private void updateSwitches() {
        if (bypassVoipVisible) {
            bypassVoipSwitch.setChecked(isBypassVoipOn());
            bypassVoipContainer.setVisibility(View.VISIBLE);
        } else {
            if (isBypassVoipOn()) setBypassVoipOn(false);
            bypassVoipContainer.setVisibility(View.GONE);
        }
        if (lowBandwidthVisible) {
            lowBandwidthContainer.setVisibility(View.VISIBLE);
            // openContacts returns the low-bandwidth flag, so the switch mirrors that mode.
            lowBandwidthSwitch.setChecked(openContacts());
        } else {
            if (openContacts()) setLowBandwidthOn(false);
            lowBandwidthContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the display name, or the your_name string as the fallback argument. The avatar comes
     * from PROFILE_DIR plus the user number plus "/avatar.png". A local file is loaded directly.
     * Without one, a download is started only for profile states 1, 5 or 2. With no profile, or an
     * empty image field, the default avatar is set.
     */
    private void refreshProfile() {
        Profile profile = getProfileManager().getMyProfile();
        if (profile != null) {
            accountIdText.setText(ProfileNameUtils.getDisplayName(profile, getString(R.string.your_name)));
            String path = StoragePaths.PROFILE_DIR + userNumber + "/avatar.png";
            if (profile.getImg() != null && !profile.getImg().isEmpty()) {
                if (getProfileManager().isAvatarAvailable(userNumber, true)) {
                    profilePictureUri = Uri.parse(path);
                    avatarLoader.loadImage(profilePictureUri, accountIcon, R.drawable.default_contact_avatar_big);
                } else if (profile.getState() == 1 || profile.getState() == 5 || profile.getState() == 2) {
                    getProfileManager().downloadAvatar(profile, userNumber, "avatar");
                }
            } else {
                accountIcon.setImageResource(R.drawable.default_contact_avatar_big);
            }
        } else {
            accountIcon.setImageResource(R.drawable.default_contact_avatar_big);
        }
    }

    /**
     * The null guard keeps onResume from registering a second receiver while one is active. The
     * receiver checks the action again even though the filter already restricts it.
     */
    private void registerRegistrationReceiver() {
        if (registrationReceiver == null) {
            registrationReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if ("com.zalrebex.zangj.ACTION_REGISTRATION_CHANGED".equals(intent.getAction())) {
                        ZangiRegistrationEventArgs stateArgs = intent.getParcelableExtra(ZangiEventArgs.EXTRA_ARGS);
                        // A broadcast without parsable event args is logged and ignored, leaving
                        // the balance unchanged.
                        if (stateArgs == null) {
                            Logger.error(logTag, "Invalid event args");
                            return;
                        }
                        Logger.debug(logTag, "Home Signal Receive " + stateArgs.getEventType() + "!!!!!!!!!!");
                        // Only a successful registration fetches the balance. Every in-progress,
                        // failed or unregistered state blanks the count and shows the spinner
                        // instead. Any other event type changes nothing.
                        switch (stateArgs.getEventType()) {
                            case REGISTRATION_OK:
                                loadBalance(balanceCount, balanceLoader);
                                break;
                            case REGISTRATION_INPROGRESS:
                            case REGISTRATION_NOK:
                            case UNREGISTRATION_INPROGRESS:
                            case UNREGISTRATION_OK:
                            case UNREGISTRATION_NOK:
                            case CONNECTION_NOK:
                                clearBalance(balanceCount, balanceLoader);
                                break;
                            default:
                                break;
                        }
                    }
                }
            };
            getActivity().registerReceiver(registrationReceiver, new IntentFilter("com.zalrebex.zangj.ACTION_REGISTRATION_CHANGED"));
        }
    }

    private void openStickers() {
        Intent intent = new Intent(getActivity(), StickersTabActivity.class);
        getActivity().startActivity(intent);
    }

    /**
     * Undoes both registrations from onResume. registrationReceiver is nulled so that
     * registerRegistrationReceiver builds a new one next time.
     */
    @Override
    public void onPause() {
        Logger.debug(logTag, "!!! onPause");
        super.onPause();
        getActivity().unregisterReceiver(balanceReceiver);
        getActivity().unregisterReceiver(registrationReceiver);
        registrationReceiver = null;
    }

    /**
     * Reloads the profile, the stored mode flags, the switches and the balance on every return to
     * the tab. The user number is re-read after refreshProfile and loadBalance have run. The
     * number is shown as "+" followed by the formatted number. The balance receiver registered
     * here is paired with the unregister in onPause.
     */
    @Override
    public void onResume() {
        super.onResume();
        refreshProfile();

        bypassVoipOn = getStorageService().getBoolean(FeatureFlags.VOIP_BLOCKING_KEY, false);
        lowBandwidthOn = getStorageService().getBoolean(FeatureFlags.LOW_BANDWIDTH_MODE_KEY, false);
        updateSwitches();
        loadBalance(balanceCount, balanceLoader);
        userNumber = ContactUtils.getUserNumber("");
        String number = "+" + DimensionUtils.formatNumber(userNumber);
        accountNumberText.setText(number);

        serverText.setText(getPreferences().getValue("RTMP_HOST_v330.com.beint.zangj.core.c.b", "stream.server.example"));
        getActivity().registerReceiver(balanceReceiver, new IntentFilter("com.zalrebex.zangj.GET_BALANCE_REQUEST"));

        registerRegistrationReceiver();
    }

    /**
     * Does nothing when balance display is disabled. When not registered, it only blanks the
     * count. Otherwise a new thread first posts a reset (empty text, visible spinner), then makes
     * the blocking HTTP request, then posts the formatted result. Each call starts its own thread,
     * so overlapping calls can finish in any order.
     */
    private void loadBalance(TextView balanceCount2, View balanceLoader2) {
        if (!FeatureFlags.BALANCE_ENABLED) {
            return;
        }
        if (ZangiEngine.getInstance().getRegistrationService().isRegistered()) {
            final TextView balanceCount = balanceCount2;
            final View balanceLoader = balanceLoader2;
            Thread getBalanceThread = new Thread("get balance thread") {
                public void run() {
                    super.run();
                    Logger.debug(logTag, "Balance request!!!!!!!!!!");
                    if (mainHandler != null) {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                balanceCount.setText("");
                                if (balanceLoader.getVisibility() != View.VISIBLE) {
                                    balanceLoader.setVisibility(View.VISIBLE);
                                }
                            }
                        });
                    }
                    ServiceResult<ZangiUserBalance> result = null;
                    try {
                        // Any exception is logged and leaves result null, which is handled like a
                        // failed response.
                        result = ZangiHttpClient.getInstance().getUserBalance(true);
                    } catch (Exception e) {
                        Logger.error(logTag, "Error" + e.getMessage());

                    }
                    final String finalBalance;
                    if (result != null) {
                        if (result.isOk() && result.getBody() != null && result.getBody().getBalance() != null) {
                            lastBalance = result.getBody().getBalance();
                            // The currency code is stored only when none is stored yet, so the
                            // first successful response fixes it.
                            if (getStorageService().getString(FeatureFlags.CURRENCY_CODE_VALUE, "").length() < 1) {
                                getStorageService().putString(FeatureFlags.CURRENCY_CODE_VALUE,
                                        result.getBody().getCurrencyCode());
                            }
                            // The balance gets two decimals in the default locale, followed by the
                            // currency code. For example, 12.5 with code USD gives "12.50 USD"
                            // under an English locale.
                            finalBalance = String.format(Locale.getDefault(), "%.2f %s", lastBalance,
                                    result.getBody().getCurrencyCode());
                        } else {
                            finalBalance = null;
                        }
                    } else {
                        finalBalance = null;
                    }
                    if (mainHandler != null) {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                Logger.info(logTag, "BALANCE = " + finalBalance);
                                // On failure finalBalance is null and nothing changes, so the
                                // count stays blank and the spinner stays visible from the earlier
                                // reset.
                                if (finalBalance != null) {
                                    balanceCount.setText(finalBalance);
                                    balanceLoader.setVisibility(View.INVISIBLE);
                                }
                            }
                        });
                    }
                }
            };
            getBalanceThread.start();
        } else {
            balanceCount2.setText("");
        }
    }

    /**
     * Blanks the count and shows the spinner through the fields. It does nothing when balance is
     * disabled or the views have not been looked up yet.
     */
    private void clearBalance(TextView balanceCount2, View balanceLoader2) {
        if (!FeatureFlags.BALANCE_ENABLED || balanceCount == null || balanceLoader == null) {
            return;
        }
        balanceCount.setText("");
        if (balanceLoader.getVisibility() != View.VISIBLE) {
            balanceLoader.setVisibility(View.VISIBLE);
        }
    }

    public boolean isBypassVoipOn() {
        return bypassVoipOn;
    }

    /**
     * Persists the mode as a string such as "true" and then updates the in-memory copy.
     */
    public void setBypassVoipOn(boolean on) {
        getStorageService().putString(FeatureFlags.VOIP_BLOCKING_KEY, String.valueOf(on));
        bypassVoipOn = on;
    }

    public boolean openContacts() {
        return lowBandwidthOn;
    }

    public void setLowBandwidthOn(boolean on) {
        getStorageService().putString(FeatureFlags.LOW_BANDWIDTH_MODE_KEY, String.valueOf(on));
        lowBandwidthOn = on;
    }

    /**
     * The listener is removed around setChecked so that the change does not re-enter this method.
     * After persisting, the current network state is passed to ZangiWrapper.onNetChange. Turning
     * the mode on switches bypass off. The nested call passes false, so the two handlers cannot
     * recurse indefinitely.
     */
    private void onLowBandwidthChanged(boolean checked) {
        lowBandwidthSwitch.setOnCheckedChangeListener(null);
        lowBandwidthSwitch.setChecked(checked);
        lowBandwidthSwitch.setOnCheckedChangeListener(lowBandwidthListener);
        setLowBandwidthOn(checked);
        ZangiWrapper.onNetChange(ReachabilityChecker.getReachability().getNetworkState());
        if (checked && isBypassVoipOn()) {
            onBypassVoipChanged(false);
        }
    }

    /**
     * This mirrors onLowBandwidthChanged. Enabling bypass turns low bandwidth off, so the two
     * modes are never stored as on together through these handlers.
     */
    private void onBypassVoipChanged(boolean checked) {
        bypassVoipSwitch.setOnCheckedChangeListener(null);
        bypassVoipSwitch.setChecked(checked);
        bypassVoipSwitch.setOnCheckedChangeListener(bypassVoipListener);
        setBypassVoipOn(checked);
        if (checked && openContacts()) {
            onLowBandwidthChanged(false);
        }
    }

    /**
     * Unregisters the profile picture receiver registered in onCreateView. That keeps a broadcast
     * from reaching views of a destroyed layout.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        getActivity().unregisterReceiver(profilePictureReceiver);
    }
}
