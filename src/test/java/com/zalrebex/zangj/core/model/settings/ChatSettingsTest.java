/*
 * Checks isMuted against the mute state and expiry time: a timed mute holds only before its end
 * time, a forever mute ignores the time, and so does not-muted.
 */
package com.zalrebex.zangj.core.model.settings;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zalrebex.zangj.core.model.settings.ChatSettings.MuteState;

import org.junit.Test;

public class ChatSettingsTest {

    @Test
    public void mutedUntilTheTimeRunsOutOrForever() {
        long now = System.currentTimeMillis();
        assertTrue(new ChatSettings(MuteState.MUTED_15_MIN, now + 60_000).isMuted());
        assertFalse(new ChatSettings(MuteState.MUTED_15_MIN, now - 1).isMuted());
        assertTrue(new ChatSettings(MuteState.MUTED_FOREVER, 0).isMuted());
        assertFalse(new ChatSettings(MuteState.NOT_MUTED, now + 60_000).isMuted());
    }
}
