package com.zalrebex.zangj.extended;

import android.support.design.widget.FloatingActionButton;
import android.view.ViewGroup;

/**
 * Moves the floating action button with the list's scrolling.
 */
public class ScrollingFABBehavior {

    /**
     * Slides the button back in when dy is negative (scrolling up), out below its place otherwise.
     */
    public static void animateFab(FloatingActionButton fab, int dy) {
        float y = dy < 0 ? 0 : fab.getHeight() + ((ViewGroup.MarginLayoutParams) fab.getLayoutParams()).bottomMargin;
        fab.animate().translationY(y).start();
    }
}
