/*
 * Runs a four-page introduction screen. A ViewPager holds the pages, matching TabHost indicators
 * mirror them, each page plays its own Lottie animation, and there are previous, next and close
 * buttons. TabsPagerAdapter links pager and tabs and stores the current position. A button click
 * goes through its onPageSelected, which switches the tab; the listener installed in setupTabs
 * then moves the pager, sets the buttons' visibility and plays the page's animation. Close
 * finishes the activity.
 */
package com.zalrebex.zangj.screens.settings;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.airbnb.lottie.LottieAnimationView;
import com.zalrebex.zangj.R;
import com.zalrebex.zangj.screens.BaseScreenFragment;

public class WhyZangiFragment extends BaseScreenFragment {
    private static String TAG = WhyZangiFragment.class.getCanonicalName();
    private ViewPager viewPager;
   private TabHost tabHost;
   private TabWidget tabWidget;

   private TabsPagerAdapter pagerAdapter;

   private ImageView closeButton;
   private TextView nextButton;
    private TextView previewButton;
    /**
     * Mirrors the selected tab and is set in the tab listener; the navigation buttons read the
     * adapter's position instead.
     */
    int currentPosition;
    View rootView;
    LottieAnimationView animationView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.why_zangi_fragment, parent, false);
        closeButton = (ImageView) rootView.findViewById(R.id.close_button);
        viewPager = (ViewPager) rootView.findViewById(R.id.view_pager);
        tabHost = (TabHost) rootView.findViewById(R.id.tab_host);
        tabWidget = (TabWidget) rootView.findViewById(android.R.id.tabs);
        previewButton = (TextView) rootView.findViewById(R.id.preview_button_id);
        nextButton = (TextView) rootView.findViewById(R.id.next_button_id);
        animationView=(LottieAnimationView)rootView.findViewById(R.id.animation_view);
        // Page 0's animation is started here because tab 0 is selected before the tab listener
        // exists.
        animationView.setAnimation("getting_started_animation_first.json");
        animationView.playAnimation();
        pagerAdapter = new TabsPagerAdapter(getChildFragmentManager(), getActivity(), tabHost, viewPager);
        viewPager.setAdapter(pagerAdapter);
        // Must follow the adapter's creation. setupTabs registers the tabs with the adapter, then
        // replaces the adapter's own tab listener with one that forwards to it.
        setupTabs();
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().finish();
            }
        });
        previewButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The guard keeps the position from going below 0.
                if (pagerAdapter.getCurrentPosition() > 0) {
                    pagerAdapter.onPageSelected(pagerAdapter.getCurrentPosition() - 1);
                }
            }
        });
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is compared against getCount, which is 4; updateNavigation hides
                // this button on page 3.
                if (pagerAdapter.getCurrentPosition() < pagerAdapter.getCount()) {
                    pagerAdapter.onPageSelected(pagerAdapter.getCurrentPosition() + 1);
                }
            }
        });
        return rootView;
    }

    /**
     * Hides previous on the first page and next on the last page (3), and shows both elsewhere.
     * Until the first tab change, the buttons keep the visibility they have in the layout.
     */
    private void updateNavigation(int postion) {
        switch (postion) {
            case 0:
                previewButton.setVisibility(View.GONE);
                nextButton.setVisibility(View.VISIBLE);
                break;
            case 3:
                previewButton.setVisibility(View.VISIBLE);
                nextButton.setVisibility(View.GONE);
                break;
            default:
                nextButton.setVisibility(View.VISIBLE);
                previewButton.setVisibility(View.VISIBLE);
                break;
        }
    }

    private void setupTabs() {
        tabHost.setup();
        int pageCount = 4;
        for (int index = 0; index < pageCount; index++) {
            // Tags "0" to "3" are parsed back to page positions in the listener below.
            TabHost.TabSpec tabSpc = tabHost.newTabSpec(index + "");
            // Inflated without a parent; the tab host attaches it as the tab's indicator.
            View indicatoryView = getActivity().getLayoutInflater().inflate(R.layout.getting_starred_tab_indikator, null);
            tabSpc.setIndicator((RelativeLayout) indicatoryView);
            pagerAdapter.addTab(tabSpc, pagerAdapter.getItem(index).getClass(), null);
        }

        // Tab 0 is selected before the listener is installed, so this fires no change event.
        tabHost.setCurrentTab(0);

        tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(String tabId) {
                // The adapter moves the pager first; the navigation, animation and currentPosition
                // then follow for the same page.
                pagerAdapter.onTabChanged(tabId);
                int position = Integer.valueOf(tabId);
                updateNavigation(position);

                switch (Integer.valueOf(tabId)) {
                    case 0:
                        // A running animation is stopped and rewound to frame 0 before the next
                        // file is loaded, so each page plays from the beginning. For example,
                        // moving from page 1 to page 2 cancels the second file and plays the
                        // third.
                        if (animationView.isAnimating()){
                            animationView.cancelAnimation();
                            animationView.setProgress(0);
                        }
                        animationView.setAnimation("getting_started_animation_first.json");
                        animationView.playAnimation();
                        currentPosition = 0;
                        break;
                    case 1:
                        if (animationView.isAnimating()){
                            animationView.cancelAnimation();
                            animationView.setProgress(0);
                        }
                        animationView.setAnimation("getting_started_animation_second.json");
                        animationView.playAnimation();
                        currentPosition = 1;
                        break;
                    case 2:
                        if (animationView.isAnimating()){
                            animationView.cancelAnimation();
                            animationView.setProgress(0);
                        }
                        animationView.setAnimation("getting_started_animation_third.json");
                        animationView.playAnimation();
                        currentPosition = 2;
                        break;
                    case 3:
                        if (animationView.isAnimating()){
                            animationView.cancelAnimation();
                            animationView.setProgress(0);
                        }
                        animationView.setAnimation("getting_started_animation_fourth.json");
                        animationView.playAnimation();
                        currentPosition = 3;
                        break;
                }
            }
        });
    }
}
