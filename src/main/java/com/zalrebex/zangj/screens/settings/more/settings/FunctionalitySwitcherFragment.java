/*
 * Shows the current values of the static FeatureFlags as a list of titled, selectable rows.
 * onCreateView inflates the layout and wires the save button. onViewCreated then builds the rows
 * and hands them to the adapter, so the functionalities field is null until that second callback
 * has run. The save button stores nothing and only shows a restart prompt, so no FeatureFlags
 * value is assigned anywhere in this class.
 */
package com.zalrebex.zangj.screens.settings.more.settings;

import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.zalrebex.zangj.R;
import com.zalrebex.zangj.adapter.FunctionalitySwitchAdapter;
import com.zalrebex.zangj.core.contacts.FeatureFlags;
import com.zalrebex.zangj.model.SelectableItem;

import java.util.ArrayList;
import java.util.List;

public class FunctionalitySwitcherFragment extends ListFragment {

    /**
     * Built anew on every onViewCreated, and given this fragment as well as the context.
     */
    FunctionalitySwitchAdapter switchAdapter;
    /**
     * One row per flag, in the order they are added below. The click listener tolerates this being
     * null or empty, and it is null before onViewCreated runs.
     */
    List<SelectableItem> functionalities;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.app_functionality_switcher, container, false);
        View saveChanges = view.findViewById(R.id.save_configurations);
        // The listener reads functionalities when it is clicked, not when it is registered, so it
        // sees the list that onViewCreated builds later.
        saveChanges.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (functionalities != null && !functionalities.isEmpty()) {
                    // Nothing is stored here; the user is only asked to restart
                }
                // The toast is shown on every click, whether or not the list was built, and no
                // flag value is changed by this handler.
                Toast.makeText(getActivity(), "Please " +
                        "Restart Application", Toast.LENGTH_SHORT).show();
            }
        });
        return view;
    }
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Each pass through onViewCreated, for instance after the view is recreated, replaces both
        // the adapter and the list. Rows therefore always start from the current flag values
        // rather than from earlier taps.
        switchAdapter = new FunctionalitySwitchAdapter(this, getContext());
        functionalities = new ArrayList<>();
        // Every row follows the same pattern: its selected state is copied from a FeatureFlags
        // field and its title is that field's name as text. 24 rows are added in total.
        SelectableItem stickerMarket = new SelectableItem();
        stickerMarket.setSelected(FeatureFlags.IS_STICKER_MARKET_ENABLED);
        stickerMarket.setTitle("IS_STICKER_MARKET_ENABLED");
        functionalities.add(stickerMarket);

        SelectableItem callForwarding = new SelectableItem();
        callForwarding.setSelected(FeatureFlags.IS_CALL_FORWARDING_ENABLED);
        callForwarding.setTitle("IS_CALL_FORWARDING_ENABLED");
        functionalities.add(callForwarding);

        SelectableItem myFreeMinutes = new SelectableItem();
        myFreeMinutes.setSelected(FeatureFlags.IS_MY_FREE_MINUTES_ENABLED);
        myFreeMinutes.setTitle("IS_MY_FREE_MINUTES_ENABLED");
        functionalities.add(myFreeMinutes);

        SelectableItem getFreeSticker= new SelectableItem();
        getFreeSticker.setSelected(FeatureFlags.IS_GET_FREE_STICKERS);
        getFreeSticker.setTitle("IS_GET_FREE_STICKERS");
        functionalities.add(getFreeSticker);

        SelectableItem callHistory = new SelectableItem();
        callHistory.setSelected(FeatureFlags.IS_CALL_HISTORY_ON);
        callHistory.setTitle("IS_CALL_HISTORY_ON");
        functionalities.add(callHistory);

        SelectableItem videoCalls = new SelectableItem();
        videoCalls.setSelected(FeatureFlags.IS_VIDEO_ENABLED);
        videoCalls.setTitle("IS_VIDEO_ENABLED");
        functionalities.add(videoCalls);

        SelectableItem callBackNumber = new SelectableItem();
        callBackNumber.setSelected(FeatureFlags.IS_CALL_BACK_ENABLED);
        callBackNumber.setTitle("IS_CALL_BACK_ENABLED");
        functionalities.add(callBackNumber);

        SelectableItem callOutNumber = new SelectableItem();
        callOutNumber.setSelected(FeatureFlags.IS_CALL_OUT_ENABLED);
        callOutNumber.setTitle("IS_CALL_OUT_ENABLED");
        functionalities.add(callOutNumber);

        SelectableItem isLowDataUsageEnable = new SelectableItem();
        isLowDataUsageEnable.setSelected(FeatureFlags.IS_LOW_BANDWIDTH_ENABLED);
        isLowDataUsageEnable.setTitle("IS_LOW_BANDWIDTH_ENABLED");
        functionalities.add(isLowDataUsageEnable);

        // Unlike its neighbours, this row is not read from FeatureFlags, so it always starts
        // unselected.
        SelectableItem isVoipBlocking = new SelectableItem();
        isVoipBlocking.setSelected(false);
        isVoipBlocking.setTitle("IS_VOIP_BLOCKING_ENABLED");
        functionalities.add(isVoipBlocking);

        SelectableItem isGettingStartedEnabled = new SelectableItem();
        isGettingStartedEnabled.setSelected(FeatureFlags.IS_GETTING_STARTED_ENABLED);
        isGettingStartedEnabled.setTitle("IS_GETTING_STARTED_ENABLED");
        functionalities.add(isGettingStartedEnabled);

        SelectableItem isWhyAppEnabled = new SelectableItem();
        isWhyAppEnabled.setSelected(FeatureFlags.IS_WHY_APP_ENABLED);
        isWhyAppEnabled.setTitle("IS_WHY_APP_ENABLED");
        functionalities.add(isWhyAppEnabled);

        // The title text differs from the FeatureFlags field it reads (SEND_REQUEST_BY_APP_PATH),
        // so searching the code for the title will not find the field.
        SelectableItem isSendRequestByZangiPathEnabled = new SelectableItem();
        isSendRequestByZangiPathEnabled.setSelected(FeatureFlags.SEND_REQUEST_BY_APP_PATH);
        isSendRequestByZangiPathEnabled.setTitle("SEND_REQUEST_BY_ZANGI_PATH");
        functionalities.add(isSendRequestByZangiPathEnabled);

        SelectableItem isRatesInfoEnable = new SelectableItem();
        isRatesInfoEnable.setSelected(FeatureFlags.IS_RATES_INFO);
        isRatesInfoEnable.setTitle("IS_RATES_INFO");
        functionalities.add(isRatesInfoEnable);

        SelectableItem isRatesInfoActivityEnable = new SelectableItem();
        isRatesInfoActivityEnable.setSelected(FeatureFlags.IS_RATES_INFO_ACTIVITY);
        isRatesInfoActivityEnable.setTitle("IS_RATES_INFO_ACTIVITY");
        functionalities.add(isRatesInfoActivityEnable);

        SelectableItem isLanguageEnable = new SelectableItem();
        isLanguageEnable.setSelected(FeatureFlags.IS_LANGUAGE);
        isLanguageEnable.setTitle("IS_LANGUAGE");
        functionalities.add(isLanguageEnable);

        SelectableItem isAskForInviteEnabled = new SelectableItem();
        isAskForInviteEnabled.setSelected(FeatureFlags.IS_ASK_FOR_INVITE);
        isAskForInviteEnabled.setTitle("IS_ASK_FOR_INVITE");
        functionalities.add(isAskForInviteEnabled);

        SelectableItem isAudioEnabled = new SelectableItem();
        isAudioEnabled.setSelected(FeatureFlags.IS_AUDIO_PIN);
        isAudioEnabled.setTitle("IS_AUDIO_PIN");
        functionalities.add(isAudioEnabled);

        SelectableItem isFB = new SelectableItem();
        isFB.setSelected(FeatureFlags.IS_FB);
        isFB.setTitle("IS_FB");
        functionalities.add(isFB);

        SelectableItem canDelete = new SelectableItem();
        canDelete.setSelected(FeatureFlags.CAN_DELETE_REFERRAL);
        canDelete.setTitle("CAN_DELETE_REFERRAL");
        functionalities.add(canDelete);

        SelectableItem isReferral = new SelectableItem();
        // Like the VoIP row, this one is fixed to unselected instead of being read from
        // FeatureFlags.
        isReferral.setSelected(false);
        isReferral.setTitle("IS_REFERRAL");
        functionalities.add(isReferral);

        SelectableItem isPasswordEnable = new SelectableItem();
        isPasswordEnable.setSelected(FeatureFlags.IS_PASSWORD_ENABLE);
        isPasswordEnable.setTitle("IS_PASSWORD_ENABLE");
        functionalities.add(isPasswordEnable);

        SelectableItem isPromoCode = new SelectableItem();
        isPromoCode.setSelected(FeatureFlags.IS_PROMO_CODE);
        isPromoCode.setTitle("IS_PROMO_CODE");
        functionalities.add(isPromoCode);

        SelectableItem isNotifyWhoJoins = new SelectableItem();
        isNotifyWhoJoins.setSelected(FeatureFlags.IS_NOTIFY_WHO_JOINS);
        isNotifyWhoJoins.setTitle("IS_NOTIFY_WHO_JOINS");
        functionalities.add(isNotifyWhoJoins);

        // Items are set before the adapter is attached, so the first layout pass already has all
        // 24 rows.
        switchAdapter.setItems(functionalities);
        // getListView() needs the inflated layout to contain a ListView with the id
        // android.R.id.list, as ListFragment requires, and it throws otherwise.
        getListView().setAdapter(switchAdapter);
    }
}
