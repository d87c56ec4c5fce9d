package com.zalrebex.zangj.screens.settings.roaming;

import android.support.v4.app.Fragment;

/**
 * Only BaseFragmentActivity's title chain names this screen; nothing in the app opens it.
 */
public class RoamingListFragment extends Fragment {
}
