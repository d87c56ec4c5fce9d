package com.zalrebex.zangj.screens.settings.callforwarding;

import android.support.v4.app.Fragment;

/**
 * The roaming numbers screen that the call-forwarding rows open (title my_free_Roamings). The
 * roaming number model carries no fields, so the screen has nothing to list.
 */
public class CallForwardingFragment extends Fragment {
}
