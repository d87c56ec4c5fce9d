/*
 * Invite screen that inflates its layout and reports each button choice through a StateSaver
 * before finishing the host activity. The constructor tags the fragment with its class name and a
 * screen id. setStateSaver must be called before any button can be tapped, because all four click
 * handlers call the saver without a null check. The functional button and no_tanks record state 3
 * with showAgain false, while the close button and btn_later record state 2 with showAgain true.
 * Only the functional button also starts an SMS invite.
 */
package com.zalrebex.zangj.screens;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zalrebex.zangj.R;

public class InviteFragment extends BaseScreenFragment {


    private StateSaver stateSaver;
    private String tag = InviteFragment.class.getCanonicalName();

    public InviteFragment() {
        setNumber(tag);
        setCurrentScreen(BaseScreenFragment.ScreenId.R_SH_IN_INVITE);
    }

    public void setStateSaver(StateSaver stateSaver) {
        this.stateSaver = stateSaver;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.screen_invite_fragment, container, false);
        // The timestamp is taken at click time, and the order is fixed: save the state first, then
        // start the invite, then finish the host activity.
        view.findViewById(R.id.btn_functional).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InviteFragment.this.stateSaver.saveState(3, System.currentTimeMillis(), false);
                InviteFragment.this.inviteBySms("");
                InviteFragment.this.getActivity().finish();
            }
        });
        view.findViewById(R.id.close_rate_share_invite_screen).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InviteFragment.this.stateSaver.saveState(2, System.currentTimeMillis(), true);
                InviteFragment.this.getActivity().finish();
            }
        });
        view.findViewById(R.id.btn_later).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InviteFragment.this.stateSaver.saveState(2, System.currentTimeMillis(), true);
                InviteFragment.this.getActivity().finish();
            }
        });
        view.findViewById(R.id.no_tanks).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InviteFragment.this.stateSaver.saveState(3, System.currentTimeMillis(), false);
                InviteFragment.this.getActivity().finish();
            }
        });
        return view;
    }


}
