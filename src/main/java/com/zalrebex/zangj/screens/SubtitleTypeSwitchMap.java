/*
 * Lookup table that turns an OnlineStatusType into a case number from 1 to 8, so a switch over
 * plain ints can branch on the status.
 */
package com.zalrebex.zangj.screens;

import com.zalrebex.zangj.screens.sms.ConversationFragment;

// Maps ConversationFragment.OnlineStatusType ordinals to switch case indices
@d.j_2
public final class SubtitleTypeSwitchMap {
    /**
     * The array is sized to the enum's constant count, so every ordinal is a valid index, and any
     * constant not set below keeps 0. For example, TYPING.ordinal() indexes the slot holding 6.
     */
    public static final int[] $SwitchMap$com$beint$zangj$screens$sms$i$h = new int[ConversationFragment.OnlineStatusType.values().length];

    static {
        $SwitchMap$com$beint$zangj$screens$sms$i$h[ConversationFragment.OnlineStatusType.TAB_FOR_INFO.ordinal()] = 1;
        $SwitchMap$com$beint$zangj$screens$sms$i$h[ConversationFragment.OnlineStatusType.LAST_VISIT.ordinal()] = 2;
        $SwitchMap$com$beint$zangj$screens$sms$i$h[ConversationFragment.OnlineStatusType.ONLINE.ordinal()] = 3;
        $SwitchMap$com$beint$zangj$screens$sms$i$h[ConversationFragment.OnlineStatusType.GROUP.ordinal()] = 4;
        $SwitchMap$com$beint$zangj$screens$sms$i$h[ConversationFragment.OnlineStatusType.SYSTEM_MESSAGE.ordinal()] = 5;
        $SwitchMap$com$beint$zangj$screens$sms$i$h[ConversationFragment.OnlineStatusType.TYPING.ordinal()] = 6;
        $SwitchMap$com$beint$zangj$screens$sms$i$h[ConversationFragment.OnlineStatusType.PREV.ordinal()] = 7;
        $SwitchMap$com$beint$zangj$screens$sms$i$h[ConversationFragment.OnlineStatusType.PERSONAL.ordinal()] = 8;
    }
}
