/*
 * Checks, under Robolectric with a plain Application, that every public int constant in
 * AppResources.StringIds and AppResources.DrawableIds is a resource id whose entry name equals the
 * constant's name and whose type is string or drawable. It also checks that each drawable loads,
 * that one string has its expected text, and that a fixed raw resource opens with content.
 */
package com.zalrebex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.res.Resources;
import java.io.InputStream;
import java.lang.reflect.Field;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The resource ids that the code uses as numbers resolve to the resources they are named after. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AppResourcesTest {

    private final Resources res = RuntimeEnvironment.getApplication().getResources();

    private void assertNamed(Class<?> ids, String type) throws Exception {
        for (Field field : ids.getFields()) {
            // getInt(null) reads a static field, and getFields covers each public field, so a
            // constant added to these classes is checked without changing the test.
            int id = field.getInt(null);
            assertEquals(field.getName(), res.getResourceEntryName(id));
            assertEquals(field.getName(), type, res.getResourceTypeName(id));
        }
    }

    @Test
    public void stringIdsNameTheirStrings() throws Exception {
        assertNamed(AppResources.StringIds.class, "string");
        assertEquals("Photo", res.getString(AppResources.StringIds.image_message));
    }

    @Test
    public void drawableIdsNameDrawablesThatLoad() throws Exception {
        assertNamed(AppResources.DrawableIds.class, "drawable");
        for (Field field : AppResources.DrawableIds.class.getFields()) {
            assertNotNull(field.getName(), res.getDrawable(field.getInt(null), null));
        }
    }

    @Test
    public void engineNotificationSoundIsARawResource() throws Exception {
        int id = 2131558414; // ZangiEngine's android.resource://com.zalrebex.zangj/2131558414
        assertEquals("raw", res.getResourceTypeName(id));
        try (InputStream in = res.openRawResource(id)) {
            // read() returns -1 on an empty stream, so a result of 0 or more shows that the raw
            // resource holds at least one byte.
            assertTrue(in.read() >= 0);
        }
    }
}
