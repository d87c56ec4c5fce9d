package com.zalrebex.zangj;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;

import com.zalrebex.zangj.core.contacts.FeatureFlags;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/** A3: the launcher badge counts unread messages and missed calls. */
@RunWith(RobolectricTestRunner.class)
public class AppBadgeTest {

    @Test
    public void badgeCountsMissedCalls() throws Exception {
        // A launcher that shows badges: ShortcutBadger sends the count only to a receiver that resolves.
        ResolveInfo launcher = new ResolveInfo();
        launcher.activityInfo = new ActivityInfo();
        launcher.activityInfo.packageName = launcher.resolvePackageName = "com.example.launcher";
        launcher.activityInfo.name = "com.example.launcher.BadgeReceiver";
        Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent("android.intent.action.BADGE_COUNT_UPDATE"), launcher);
        ZangiEngine.getInstance2().getConfigurationService().putInt(FeatureFlags.MISSED_CALLS_TITLE, 2, true);
        ZangiMainApplication.setAppIconBadge(RuntimeEnvironment.getApplication());
        // The badge is counted on the app's cached thread pool: wait for its broadcast.
        Intent badge = null;
        for (long end = System.currentTimeMillis() + 5000; badge == null && System.currentTimeMillis() < end; Thread.sleep(20)) {
            for (Intent sent : Shadows.shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
                badge = sent.hasExtra("badge_count") ? sent : badge;
            }
        }
        // Unread messages that an earlier test of this sandbox stored count too.
        assertEquals(ZangiEngine.getInstance2().getAccountService().getUnreadCount() + 2, badge.getIntExtra("badge_count", -1));
    }
}
