/*
 * Runs the engine's contact, block and mute services against a fake device contacts provider and
 * against Robolectric's shadow of the application, which records granted permissions and sent
 * broadcasts. The provider is registered in setup so that every contact query the engine makes
 * reaches DeviceContacts. The contact test checks that a lookup succeeds only once READ_CONTACTS
 * is granted. The block test checks that one stored number is found however it is written. The
 * mute test checks that each state change is announced by a broadcast and that a mute whose time
 * has passed is cleared once the manager is started.
 */
package com.zalrebex.zangj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;

import com.zalrebex.zangj.core.database.DatabaseHelper;
import com.zalrebex.zangj.core.model.contact.ZangiContact;
import com.zalrebex.zangj.core.model.settings.ChatSettings.MuteChangedType;
import com.zalrebex.zangj.core.model.settings.ChatSettings.MuteState;
import com.zalrebex.zangj.core.model.sms.Conversation;
import com.zalrebex.zangj.core.transfer.BlockService;
import com.zalrebex.zangj.core.transfer.MuteManager;

import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The device's contacts, blocked numbers and muted conversations, through the engine's services. */
@RunWith(RobolectricTestRunner.class)
@Config(application = ZangiApplication.class)
public class ContactServicesTest {

    /** The device's contacts as the test fills them: {id, display name, number as typed}. */
    public static class DeviceContacts extends ContentProvider {
        /**
         * Each row is {id, display name, number}. The id string is parsed to a Long for the _ID
         * column, so the first row reads back with extId 7. The number keeps its spaces, brackets
         * and dashes, so any match has to strip them.
         */
        static final String[][] CONTACTS = {{"7", "Anna Lopez", "+1 (555) 010-2000"}, {"8", "Ben Ode", "+374 55 123456"}};

        /**
         * Maps one requested column name to this contact's value. The type is always mobile and
         * starred is always 0. Any column not handled here comes back as null, so a projection
         * with extra columns still fills its row.
         */
        private static Object column(String[] contact, String name) {
            switch (name) {
                case ContactsContract.PhoneLookup._ID: return Long.valueOf(contact[0]);
                case ContactsContract.PhoneLookup.DISPLAY_NAME: return contact[1];
                case ContactsContract.CommonDataKinds.Phone.NUMBER: return contact[2];
                case ContactsContract.CommonDataKinds.Phone.TYPE: return ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE;
                case ContactsContract.CommonDataKinds.Phone.STARRED: return 0;
                default: return null;
            }
        }

        /** Phone lookups match on the digits; phone rows are selected by contact id. */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(projection);
            // A phone-lookup URI carries the searched number as its last path segment. Any other
            // URI is treated as a phone-rows query whose first selection argument is the contact
            // id.
            boolean lookup = uri.getPath().startsWith("/phone_lookup/");
            for (String[] contact : CONTACTS) {
                // Both sides are reduced to digits before comparing: "+1 (555) 010-2000" and
                // "+15550102000" both become 15550102000 and match, while "+4930123456" matches no
                // row. A non-lookup query with no arguments matches nothing.
                boolean match = lookup ? contact[2].replaceAll("[^0-9]", "").equals(uri.getLastPathSegment().replaceAll("[^0-9]", ""))
                        : args != null && contact[0].equals(args[0]);
                if (match) {
                    // Values come out in the caller's projection order, one per requested column
                    // name.
                    Object[] row = new Object[projection.length];
                    for (int i = 0; i < projection.length; i++) {
                        row[i] = column(contact, projection[i]);
                    }
                    cursor.addRow(row);
                }
            }
            return cursor;
        }

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /**
     * Robolectric's application, whose shadow grants permissions and records broadcasts for the
     * tests below.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void startEngine() {
        TestEngine.useEngine();
        // Registers the fake provider under the contacts authority, so the engine's contact
        // queries land in DeviceContacts.
        Robolectric.buildContentProvider(DeviceContacts.class).create(ContactsContract.AUTHORITY);
    }

    @Test
    public void findsADeviceContactByItsNumberOnlyWithThePermission() {
        // No permission has been granted yet, so the lookup is expected to find nothing even
        // though the number is on the device.
        assertNull("contacts permission refused", ZangiEngine2.getInstance().getMessageService().findContact("+15550102000"));

        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        ZangiContact contact = ZangiEngine2.getInstance().getMessageService().findContact("+15550102000");
        assertEquals("Anna Lopez", contact.getName());
        // The first name is expected to be the first word of the display name.
        assertEquals("Anna", contact.getFirstName());
        assertEquals(Long.valueOf(7), contact.getExtId());
        // The number is expected back in the compact form used for the lookup, not as the device's
        // formatted "+1 (555) 010-2000".
        assertEquals("+15550102000", contact.getNumbers().get(0).getNumber());

        assertNull("no contact has it", ZangiEngine2.getInstance().getContactService().findContact("+4930123456"));
        assertNull("empty number", ZangiEngine2.getInstance().getContactService().findContact(""));
    }

    @Test
    public void blocksAndUnblocksANumberInAnyWriting() {
        BlockService blocks = ZangiEngine2.getInstance().getBlockService();
        List<String> numbers = Arrays.asList("+37455123456");
        assertNull(blocks.findBlocked("+37455123456"));

        // Blocking the same number twice is allowed. The assertions below show that it still
        // counts as a single block.
        blocks.blockContacts(numbers, "AM");
        blocks.blockContacts(numbers, "AM");
        // Lookups are expected to ignore a missing plus sign and spaces, while a number that
        // differs in its last digit is not found.
        assertNotNull(blocks.findBlocked("37455123456"));
        assertNotNull(blocks.findBlockedNumber("+374 55 123456"));
        assertNull("another number", blocks.findBlocked("+37455123457"));
        assertNull("no number", blocks.findBlocked(null));

        blocks.unblock(numbers, "AM");
        assertNull("one unblock undoes a double block", blocks.findBlocked("+37455123456"));
    }

    /**
     * Returns the latest broadcast sent through the application, or null when none has been sent.
     */
    private Intent lastMuteBroadcast() {
        List<Intent> intents = shadowOf(app).getBroadcastIntents();
        return intents.isEmpty() ? null : intents.get(intents.size() - 1);
    }

    @Test
    public void mutesAConversationUntilUnmutedOrItsTimeRunsOut() throws Exception {
        MuteManager mutes = ZangiEngine2.getInstance().getMuteManager();
        Conversation conversation = new Conversation();
        conversation.setConversationJid("37455123456");
        assertEquals(MuteState.NOT_MUTED, mutes.getMuteState(conversation));

        mutes.mute(conversation, MuteState.MUTED_8_HRS);
        assertEquals(MuteState.MUTED_8_HRS, mutes.getMuteState(conversation));
        Intent muted = lastMuteBroadcast();
        assertEquals("com.zalrebex.zangj.MUTE_CHANGED", muted.getAction());
        // The change type travels as a serializable extra alongside the MUTE_CHANGED action.
        assertEquals(MuteChangedType.MUTED, muted.getSerializableExtra("com.zalrebex.zangj.MUTE_CHANGED_TYPE"));

        // Muting a conversation that is already muted replaces its state rather than keeping the
        // earlier eight-hour mute.
        mutes.mute(conversation, MuteState.MUTED_FOREVER);
        assertEquals(MuteState.MUTED_FOREVER, mutes.getMuteState(conversation));

        mutes.unmute(conversation);
        assertEquals(MuteState.NOT_MUTED, mutes.getMuteState(conversation));
        assertEquals(MuteChangedType.UNMUTED, lastMuteBroadcast().getSerializableExtra("com.zalrebex.zangj.MUTE_CHANGED_TYPE"));

        // A 15 minutes' mute that ended a minute ago: read as not muted, and removed with a
        // broadcast once the manager runs.
        mutes.mute(conversation, MuteState.MUTED_15_MIN);
        ContentValues ended = new ContentValues();
        // Sets the end time of every mute row to one minute before now. The update has no where
        // clause, which is enough here because only this conversation is muted.
        ended.put("mute_time", System.currentTimeMillis() - 60 * 1000L);
        DatabaseHelper.getWritableDatabase(app).update("mute_items", ended, null, null);
        assertEquals(MuteState.NOT_MUTED, mutes.getMuteState(conversation));
        // Takes the broadcast count before starting the manager, so the loop below can tell when a
        // new broadcast arrives.
        int before = shadowOf(app).getBroadcastIntents().size();
        mutes.start();
        // Polls at most 50 times, 40 ms apart, so the test waits up to about two seconds for the
        // manager's broadcast and moves on as soon as the count grows.
        for (int i = 0; i < 50 && shadowOf(app).getBroadcastIntents().size() == before; i++) {
            Thread.sleep(40);
        }
        // The manager is stopped once the wait ends, whether or not a broadcast came, and the
        // assertion then reads the newest broadcast.
        mutes.stop();
        assertEquals(MuteChangedType.UNMUTED, lastMuteBroadcast().getSerializableExtra("com.zalrebex.zangj.MUTE_CHANGED_TYPE"));
    }
}
