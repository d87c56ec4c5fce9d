package com.zalrebex.zangj.screens.settings.free.minutes;

import android.support.v4.app.Fragment;

/**
 * Only BaseFragmentActivity's title chain names this screen; nothing in the app opens it.
 */
public class MinutesInfoFragment extends Fragment {
}
