package com.zalrebex.zangj.core.model.settings;

/** A conversation's settings: whether and until when it is muted. */
public class ChatSettings {

    /** The mute choices, in the order of the mute_array string array (fromIndex reads that position). */
    public enum MuteState {
        NOT_MUTED,
        MUTED_15_MIN,
        MUTED_60_MIN,
        MUTED_8_HRS,
        MUTED_24_HRS,
        MUTED_FOREVER;

        public static MuteState fromIndex(int index) {
            return values()[index];
        }
    }

    /** What a mute-changed broadcast reports. */
    public enum MuteChangedType {
        MUTED,
        UNMUTED
    }

    private final MuteState muteState;
    private final long mutedUntil;

    public ChatSettings(MuteState muteState, long mutedUntil) {
        this.muteState = muteState;
        this.mutedUntil = mutedUntil;
    }

    /** Muted forever, or muted for a time that has not run out yet. */
    public boolean isMuted() {
        return muteState == MuteState.MUTED_FOREVER
                || muteState != null && muteState != MuteState.NOT_MUTED && System.currentTimeMillis() < mutedUntil;
    }
}
