package com.zalrebex.zangj;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.os.Looper;

import com.zalrebex.zangj.core.contacts.FeatureFlags;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.util.List;

/** A3: the launcher badge counts unread messages and missed calls. */
@RunWith(RobolectricTestRunner.class)
public class AppBadgeTest {

    @Test
    public void badgeCountsMissedCalls() throws Exception {
        ZangiEngine.getInstance2().getConfigurationService().putInt(FeatureFlags.MISSED_CALLS_TITLE, 2, true);
        ZangiMainApplication.setAppIconBadge(RuntimeEnvironment.getApplication());
        ZangiApplication.getMainExecutorService().submit(() -> { }).get();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        List<Intent> sent = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        assertEquals(2, sent.get(sent.size() - 1).getIntExtra("badge_count", -1));
    }
}
