/*
 * A TextView placed inside one tab of a TabLayout, drawn as white centred text in a red rounded
 * shape. It stays gone until show plays an entry animation and then a second one, and hide makes
 * it gone again.
 */
package com.zalrebex.zangj.extended;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.support.design.widget.TabLayout;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.TextView;

/**
 * A count shown on a tab of a TabLayout: white text in a red pill, hidden until show.
 */
public class BadgeView extends TextView {

    public BadgeView(Context context, TabLayout tabLayout, int tabIndex) {
        super(context);
        GradientDrawable background = new GradientDrawable();
        background.setColor(Color.RED);
        // A radius of 100 px makes the ends fully round for any badge under 200 px tall.
        background.setCornerRadius(100);
        setBackground(background);
        setTextColor(Color.WHITE);
        setGravity(Gravity.CENTER);
        setVisibility(View.GONE);
        ((ViewGroup) ((ViewGroup) tabLayout.getChildAt(0)).getChildAt(tabIndex)).addView(this);
    }

    /**
     * Shows the badge with the first animation, then the second.
     */
    public void show(Animation in, final Animation settle) {
        setVisibility(View.VISIBLE);
        // This replaces any listener already set on the entry animation. The second animation
        // starts only when the first one ends.
        in.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                startAnimation(settle);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        startAnimation(in);
    }

    public void hide() {
        setVisibility(View.GONE);
    }
}
