package com.zalrebex.zangj.navigation;

/**
 * Where HomeActivity goes after it opens: carried in the extra "com.zalrebex.zangj.NAVIGATION_TYPE"
 * and in the registration result "BUNDLE_REGISTRATION_FINISH_RESULT_KEY".
 */
public enum NavigationType {
    SHOW_CONTACT,
    SHOW_CHAT,
    SHOW_HOME_SCREEN
}
