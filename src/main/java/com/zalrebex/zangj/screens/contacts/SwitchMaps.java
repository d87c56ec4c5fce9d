/*
 * Holds two static lookup arrays, one per enum, indexed by a constant's ordinal and sized by
 * values().length so every ordinal fits. The static block fills them with small case numbers:
 * REGISTRATION_OK maps to 1 in the first array, and the nine listed ContactActionType constants
 * map to 1 through 9 in the order they are assigned, from FREE_CALL as 1 up to CREATE_GROUP as 9.
 * Any constant not assigned keeps the array default of 0, which sets it apart from every listed
 * case.
 */
package com.zalrebex.zangj.screens.contacts;

import com.zalrebex.zangj.core.events.RegistrationEventType;
import com.zalrebex.zangj.types.ContactActionType;

import d.j_2;

@j_2
public final class SwitchMaps {
    public static final int[] $SwitchMap$com$beint$zangj$core$events$RegistrationEventType = new int[RegistrationEventType.values().length];
    public static final int[] $SwitchMap$com$beint$zangj$types$ContactActionType;

    static {
        $SwitchMap$com$beint$zangj$core$events$RegistrationEventType[RegistrationEventType.REGISTRATION_OK.ordinal()] = 1;
        $SwitchMap$com$beint$zangj$types$ContactActionType = new int[ContactActionType.values().length];
        $SwitchMap$com$beint$zangj$types$ContactActionType[ContactActionType.FREE_CALL.ordinal()] = 1;
        $SwitchMap$com$beint$zangj$types$ContactActionType[ContactActionType.FREE_VIDEO_CALL.ordinal()] = 2;
        $SwitchMap$com$beint$zangj$types$ContactActionType[ContactActionType.MESSAGE.ordinal()] = 3;
        $SwitchMap$com$beint$zangj$types$ContactActionType[ContactActionType.CALL_OUT.ordinal()] = 4;
        $SwitchMap$com$beint$zangj$types$ContactActionType[ContactActionType.CALL_BACK.ordinal()] = 5;
        $SwitchMap$com$beint$zangj$types$ContactActionType[ContactActionType.CHAT_BACKGROUND.ordinal()] = 6;
        $SwitchMap$com$beint$zangj$types$ContactActionType[ContactActionType.ADD_TO_FAVORITE.ordinal()] = 7;
        $SwitchMap$com$beint$zangj$types$ContactActionType[ContactActionType.INVITE.ordinal()] = 8;
        $SwitchMap$com$beint$zangj$types$ContactActionType[ContactActionType.CREATE_GROUP.ordinal()] = 9;
    }
}
