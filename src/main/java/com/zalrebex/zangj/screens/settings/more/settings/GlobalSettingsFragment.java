/*
 * Builds the settings menu, where each row opens a sub-screen through the navigator or, for data
 * storage, starts its own activity. The call forwarding and language rows are shown only when
 * their feature flags are on. The referral row stays hidden because referralEnabled is set to
 * false just before it is checked. The data transfer row's clickability follows the P2P service
 * state, which a listener on the shared connection manager reports.
 */
package com.zalrebex.zangj.screens.settings.more.settings;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.zalrebex.zangj.R;
import com.zalrebex.zangj.ZangiMainApplication;
import com.zalrebex.zangj.core.contacts.FeatureFlags;
import com.zalrebex.zangj.screens.BaseFragmentActivity;
import com.zalrebex.zangj.screens.BaseScreenFragment;
import com.zalrebex.zangj.screens.P2PConnection.DataTransferFragment;
import com.zalrebex.zangj.screens.P2PConnection.P2PConnectionManager2;
import com.zalrebex.zangj.screens.settings.callforwarding.CallForwardingFragment;

public class GlobalSettingsFragment extends BaseScreenFragment {
    /**
     * It is set to false in onCreateView right before the referral row's visibility is decided.
     */
    private boolean referralEnabled;
    /**
     * It starts true so the row is clickable until the service listener reports otherwise, and it
     * keeps the last reported state for the next view creation.
     */
    private boolean dataTransferClickable = true;
    private RelativeLayout dataTransferContainer;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.global_settings_layout, container, false);
        View callForwarding = view.findViewById(R.id.call_forwarding);

        if (FeatureFlags.CALL_FORWARDING_ENABLED) {
            callForwarding.setVisibility(View.VISIBLE);
            // Call forwarding opens through an intent for BaseFragmentActivity instead of the
            // plain openScreen that the other rows use.
            callForwarding.setOnClickListener(v -> getNavigator().openScreenInActivity(CallForwardingFragment.class, new Intent(ZangiMainApplication.getContext(), BaseFragmentActivity.class), GlobalSettingsFragment.this.getActivity(), true));
        } else {
            callForwarding.setVisibility(View.GONE);
        }
        dataTransferContainer = (RelativeLayout) view.findViewById(R.id.data_transfer_container);
        // The listener is set on a shared singleton again on each view creation, and it updates
        // both the view's clickable flag and the field.
        P2PConnectionManager2.getInstance().setServiceListener(new P2PConnectionManager2.ServiceListener() {
            @Override
            public void onServiceChanged(boolean isServiceRuning) {
                dataTransferContainer.setClickable(isServiceRuning);
                dataTransferClickable = isServiceRuning;
            }
        });
        // The click listener is always attached; the row's clickability follows dataTransferClickable.
        dataTransferContainer.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                getNavigator().openScreen(DataTransferFragment.class);
            }
        });
        // setOnClickListener makes a view clickable, so the tracked state has to be applied again
        // after it.
        dataTransferContainer.setClickable(dataTransferClickable);
        referralEnabled = false;
        view.findViewById(R.id.chat_settings_container).setOnClickListener(v -> getNavigator().openScreen(ChatSettingsFragment.class));
        view.findViewById(R.id.privacy_container).setOnClickListener(v -> getNavigator().openScreen(PrivacySettingsFragment.class));
        view.findViewById(R.id.notification_container).setOnClickListener(v -> getNavigator().openScreen(NotificationSettingsFragment.class));
        // Data storage opens as a separate activity rather than as a screen in the navigator.
        view.findViewById(R.id.data_storage_settings).setOnClickListener(v -> {
            Intent intent = new Intent(getActivity(), DataStorageActivity.class);
            getActivity().startActivity(intent);
        });
        view.findViewById(R.id.font_scale_size).setOnClickListener(v -> showFontScaleDialog());

        View changeLanguage = view.findViewById(R.id.change_language);

        if(FeatureFlags.CHANGE_LANGUAGE_ENABLED) {
            changeLanguage.setVisibility(View.VISIBLE);
            changeLanguage.setOnClickListener(v -> getNavigator().openScreen(LanguageFragment.class));
        }else{
            changeLanguage.setVisibility(View.GONE);
        }

        RelativeLayout layout = (RelativeLayout) view.findViewById(R.id.referral_code_container);

        if(referralEnabled) {
            layout.setVisibility(View.VISIBLE);
            layout.setOnClickListener(v -> getNavigator().openScreen(ReferralFragment.class));
        }else{
            layout.setVisibility(View.GONE);
        }

        return view;
    }
}
