package com.zalrebex.zangj.screens.settings;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * One page of the four-page carousels (argument SELECTION_TAB_INFO, 0 to 3). The page itself is
 * empty: the carousel's animation above it shows the page's content.
 */
public class WhyZangiPageFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new View(getContext());
    }
}
