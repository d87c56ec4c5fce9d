package com.zalrebex.zangj.screens.settings.more.settings;

/**
 * The chat settings (background, bubble side, quick chat) are SettingsFragment's rows, under the
 * chat settings title.
 */
public class ChatSettingsFragment extends SettingsFragment {
}
