/*
 * Runs the four-page onboarding carousel shown during registration. A ViewPager holds the pages, a
 * TabHost of indicators mirrors them, and there is a Lottie animation plus previous and next
 * buttons. TabsPagerAdapter ties pager and tabs together and stores the current position. A button
 * click calls its onPageSelected, which switches the tab; the tab listener installed in setupTabs
 * then moves the pager, updates the buttons and swaps the animation. On the last page the next
 * button hands control back to the host through gettingStartedEnded.
 */
package com.zalrebex.zangj.screens.register;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;

import com.airbnb.lottie.LottieAnimationView;
import com.zalrebex.zangj.R;
import com.zalrebex.zangj.core.contacts.Logger;
import com.zalrebex.zangj.screens.BaseScreenFragment;
import com.zalrebex.zangj.screens.settings.TabsPagerAdapter;

public class GettingStartedFragment extends BaseScreenFragment {

    private final String TAG = GettingStartedFragment.class.getCanonicalName();
    private ViewPager viewPager;
    private TabHost tabHost;
    private TabsPagerAdapter pagerAdapter;
    /**
     * Number of pages. It must match the adapter's fixed count of 4 and the four tab tags the
     * listener switches on.
     */
    private final int pageCount = 4;
    private TextView nextButton;
    private TextView previewButton;

    private LottieAnimationView animationView;

    /**
     * Casts the activity, so this fragment only works inside RegistrationActivity; any other host
     * throws ClassCastException.
     */
    public RegistrationHost getRegistrationHost() {
        return (RegistrationActivity) getActivity();
    }

    public GettingStartedFragment() {
        Logger.d(TAG, "Constructor");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logger.d(TAG, "onCreateView");

        View rootView = inflater.inflate(R.layout.getting_started_screen, container, false);
        getRegistrationHost().setTitle(R.string.titel_zangi);
        getRegistrationHost().setToolbarVisibility(false);

        viewPager = (ViewPager) rootView.findViewById(R.id.view_pager);
        tabHost = (TabHost) rootView.findViewById(R.id.tab_host);

        previewButton = (TextView) rootView.findViewById(R.id.preview_button_id);
        // The first page has nothing before it, so the previous button starts hidden. It becomes
        // visible after a next click or on reaching page 3.
        previewButton.setVisibility(View.GONE);
        nextButton = (TextView) rootView.findViewById(R.id.next_button_id);
        animationView=(LottieAnimationView)rootView.findViewById(R.id.animation_view);
        // The first animation is started here because setupTabs selects tab 0 before installing
        // its listener, so no tab change event plays it.
        animationView.setAnimation("getting_started_animation_first.json");
        animationView.playAnimation();
        // The adapter's constructor makes itself the listener of both the tab host and the pager.
        // setupTabs later replaces the tab listener with one that forwards to the adapter.
        pagerAdapter = new TabsPagerAdapter(getChildFragmentManager(), getActivity(), tabHost, viewPager);
        viewPager.setAdapter(pagerAdapter);

        for (int index = 0; index < pagerAdapter.getCount(); index++) {
            pagerAdapter.getItem(index);
        }

        // A null container means the indicator views are inflated without a parent and attached by
        // the tab host.
        setupTabs(null);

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
                // Any forward step leaves page 0, so the previous button becomes visible.
                if (!previewButton.isShown()) {
                    previewButton.setVisibility(View.VISIBLE);
                }
                // On page 3 (pageCount - 1) the click finishes the carousel instead of advancing.
                // For example, position 2 moves to 3, while position 3 calls gettingStartedEnded.
                if (pagerAdapter.getCurrentPosition() == (pageCount - 1)) {
                    getRegistrationHost().gettingStartedEnded();
                } else {
                    pagerAdapter.onPageSelected(pagerAdapter.getCurrentPosition() + 1);
                }
            }
        });

        return rootView;
    }

    /**
     * Re-applies the button labels from resources for the new configuration and rebuilds the
     * adapter on the same pager and tab host. The next label follows the rule in updateNavigation:
     * it has text only on the last page. The new adapter's constructor registers itself as the tab
     * host's listener in place of the one set in setupTabs, and its stored position starts at 0.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        previewButton.setText(getString(R.string.prev_btn));
        nextButton.setText(pagerAdapter.getCurrentPosition() == (pageCount - 1) ? getString(R.string.next_btn) : "");
        pagerAdapter = new TabsPagerAdapter(getChildFragmentManager(), getActivity(), tabHost, viewPager);
        viewPager.setAdapter(pagerAdapter);
        for (int index = 0; index < pagerAdapter.getCount(); index++) {
            pagerAdapter.getItem(index);
        }
    }

    /**
     * Creates one tab per page with tags "0" to "3" and registers each with the adapter in order,
     * so tab and page indices line up. The listener parses the tags back to positions.
     */
    private void setupTabs(ViewGroup container) {
        tabHost.setup();

        for (int index = 0; index < pageCount; index++) {
            TabHost.TabSpec tabSpc = tabHost.newTabSpec(index + "");
            View indicatoView = getActivity().getLayoutInflater().inflate(R.layout.getting_starred_tab_indikator, container, false);
            tabSpc.setIndicator((RelativeLayout) indicatoView);
            pagerAdapter.addTab(tabSpc, pagerAdapter.getItem(index).getClass(), null);
        }

        // Tab 0 is selected before the listener below is installed, so this fires no animation or
        // navigation update.
        tabHost.setCurrentTab(0);

        tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(String tabId) {
                // The adapter first moves the pager to the tab's page; then the buttons and the
                // animation are updated for the same position.
                pagerAdapter.onTabChanged(tabId);

                int position = Integer.valueOf(tabId);
                updateNavigation(position);

                switch (Integer.valueOf(tabId)) {
                    case 0:
                        // A running animation is stopped and rewound to frame 0 so the next file
                        // starts from its beginning. Each case follows this pattern; for example,
                        // going from page 1 to page 2 cancels the second file and plays the third.
                        if (animationView.isAnimating()){
                            animationView.cancelAnimation();
                            animationView.setProgress(0);
                        }
                        animationView.setAnimation("getting_started_animation_first.json");
                        animationView.playAnimation();
                        break;
                    case 1:
                        if (animationView.isAnimating()){
                            animationView.cancelAnimation();
                            animationView.setProgress(0);
                        }
                        animationView.setAnimation("getting_started_animation_second.json");
                        animationView.playAnimation();
                        break;
                    case 2:
                        if (animationView.isAnimating()){
                            animationView.cancelAnimation();
                            animationView.setProgress(0);
                        }
                        animationView.setAnimation("getting_started_animation_third.json");
                        animationView.playAnimation();

                        break;
                    case 3:
                        if (animationView.isAnimating()){
                            animationView.cancelAnimation();
                            animationView.setProgress(0);
                        }
                        animationView.setAnimation("getting_started_animation_fourth.json");
                        animationView.playAnimation();
                        break;
                }

            }
        });
    }

    /**
     * Sets the button state for a page. The next button carries a label only on the last page (3),
     * where a click ends the carousel, and is blank on pages 0 to 2. The previous button is hidden
     * on page 0 and shown on page 3; on pages 1 and 2 it keeps whatever the next click set.
     */
    private void updateNavigation(int postion) {
        switch (postion) {
            case 0:
                previewButton.setVisibility(View.GONE);
                nextButton.setText("");
                break;
            case 1:
                nextButton.setText("");
                break;
            case 2:
                nextButton.setText("");
                break;
            case 3:
                previewButton.setVisibility(View.VISIBLE);
                nextButton.setText(R.string.next_btn);
                break;
            default:
                nextButton.setText("");
                previewButton.setVisibility(View.VISIBLE);
                break;
        }

    }


}
