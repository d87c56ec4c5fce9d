package com.zalrebex.zangj.interfaces;

/**
 * An activity whose menu panel drives the multi-selection of the lists it shows (HomeActivity).
 */
public interface MainMenuHost {
    void setVisibilityMenu();

    void setVisibilityToolbar();

    MenuListener getMenuListener();
}
