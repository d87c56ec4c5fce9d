/*
 * Checks that the application hands back the same Tracker object for repeated requests of one
 * TrackerType, and that the app and global trackers each name, in their toString, the XML
 * configuration resource they were built from.
 */
package com.zalrebex.zangj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.google.android.gms.analytics.Tracker;
import com.zalrebex.zangj.ZangiMainApplication.TrackerType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A2: the app keeps one tracker per type, each set up from its own configuration. */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsTrackerTest {

    @Test
    public void eachTrackerTypeKeepsOneTrackerOfItsOwnConfiguration() {
        ZangiMainApplication app = (ZangiMainApplication) RuntimeEnvironment.getApplication();
        Tracker appTracker = app.getTracker(TrackerType.APP_TRACKER);
        // assertSame checks identity, not equality, so a second tracker built for the same type
        // fails here.
        assertSame(appTracker, app.getTracker(TrackerType.APP_TRACKER));
        assertEquals("Tracker(" + R.xml.app_tracker + ")", appTracker.toString());
        assertEquals("Tracker(" + R.xml.global_tracker + ")", app.getTracker(TrackerType.GLOBAL_TRACKER).toString());
    }
}
