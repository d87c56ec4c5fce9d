package com.zalrebex.zangj.screens.contacts;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalrebex.zangj.ContactsManager;
import com.zalrebex.zangj.calls.CallUtils;
import com.zalrebex.zangj.core.contacts.FeatureFlags;
import com.zalrebex.zangj.core.model.contact.ZangiContact;
import com.zalrebex.zangj.core.model.contact.ZangiNumber;
import com.zalrebex.zangj.core.model.recent.RecentConversation;
import com.zalrebex.zangj.screens.BaseScreenFragment;
import com.zalrebex.zangj.screens.a.ContactInfoFragmentInt;
import com.zalrebex.zangj.screens.b.ContactInfoFragmentPr;

/**
 * The selected contact (or the recent entry's number): its name and numbers; a number opens the
 * contact menu (call, video call, message, call-out, callback, copy).
 */
public class ChatFragment extends BaseScreenFragment implements ContactInfoFragmentInt {

    private LinearLayout layout;
    private ContactInfoFragmentPr presenter;

    /** The menu's callback (CallUtils.callBack's broadcast) is requested as the dialer requests one. */
    private final BroadcastReceiver callBackReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            makeCallBack(intent.getStringExtra("com.zalrebex.zangj.CALL_PHONE_NUMBER"), null, null);
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        getActivity().registerReceiver(callBackReceiver, new IntentFilter(FeatureFlags.CALL_BACK_CALL_OUT_RECEIVER));
    }

    @Override
    public void onPause() {
        getActivity().unregisterReceiver(callBackReceiver);
        super.onPause();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        layout = new LinearLayout(getActivity());
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setClickable(true);
        layout.setBackgroundColor(0xFFFFFFFF);
        presenter = new ContactInfoFragmentPr(this);
        return layout;
    }

    @Override
    public void updateView(boolean isUpdateAvatar) {
        if (layout == null || getActivity() == null) {
            return;
        }
        layout.removeAllViews();
        ZangiContact contact = ContactsManager.Instance.getContact();
        if (contact != null) {
            addRow(contact.getName(), null);
            if (contact.getNumbers() != null) {
                for (ZangiNumber number : contact.getNumbers()) {
                    addRow(number.getNumber(), number.getNumber());
                }
            }
        } else {
            RecentConversation recent = ContactsManager.Instance.getRecentConversation();
            if (recent != null) {
                addRow(recent.getDisplayNumber(), recent.getNumber());
            }
        }
    }

    private void addRow(String text, final String number) {
        TextView row = new TextView(getActivity());
        row.setText(text);
        row.setPadding(32, 32, 32, 32);
        if (number != null) {
            row.setOnClickListener(v -> CallUtils.showContactMenu(number, getActivity()));
        }
        layout.addView(row);
    }
}
