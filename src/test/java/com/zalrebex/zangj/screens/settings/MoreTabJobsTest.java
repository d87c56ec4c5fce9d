/*
 * Tests rows of the More tab against ServedTest's server, using open and next from
 * SettingsScreensTest and idleUntil from ChatJobsTest. A row tap makes the fragment start an
 * activity, and started builds that activity from the intent next returns, so each test follows
 * the screens one at a time. The two P2P tests use Device, linked to the transfer screen by
 * b.a.a.a.a.b_2.link. Its send hands data to the registered listener, and its received list keeps
 * every buffer written to it. One test plays the sender and the other the receiver.
 */
package com.zalrebex.zangj.screens.settings;

import static com.zalrebex.zangj.screens.settings.SettingsScreensTest.next;
import static com.zalrebex.zangj.screens.settings.SettingsScreensTest.open;
import static com.zalrebex.zangj.screens.sms.ChatJobsTest.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Process;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.zalrebex.zangj.R;
import com.zalrebex.zangj.ServedTest;
import com.zalrebex.zangj.TestEngine;
import com.zalrebex.zangj.TestServer;
import com.zalrebex.zangj.ZangiEngine2;
import com.zalrebex.zangj.adapter.TabsPagerAdapter;
import com.zalrebex.zangj.core.model.sms.ZangiMessage;
import com.zalrebex.zangj.core.signal.CallFlowTest;
import com.zalrebex.zangj.screens.BaseFragmentActivity;
import com.zalrebex.zangj.screens.CaptureCameraActivity;
import com.zalrebex.zangj.screens.HomeActivity;
import com.zalrebex.zangj.screens.settings.more.settings.MoreSettingsFragment;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;

/** The More tab's rows of issue 17: font size, Web Desk, call forwarding, P2P history transfer. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF) // the JDK's TLS serves the stand-in server in this JVM
public class MoreTabJobsTest extends ServedTest {

    /** The screen that a tap on a row of from started. */
    private static ActivityController<BaseFragmentActivity> started(Fragment from) {
        // next(from) gives the intent that the last row tap started; setup runs the new activity
        // through resume.
        return Robolectric.buildActivity(BaseFragmentActivity.class, next(from)).setup();
    }

    /**
     * Clicks a row of the latest AlertDialog's list by position.
     */
    private static void tapDialogRow(int row) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, row, row);
    }

    /** A device nearby, linked over the radio: what it sends is handed in, what it gets is kept. */
    private static class Device implements b.a.a.a.a.c_2, b.a.a.a.a.a_2, b.a.a.a.a.a.c_2, b.a.a.a.a.a.g {
        /**
         * Each buffer written to the device is added as a UTF-8 string, in order of arrival, and
         * the tests read the list while the transfer may still be adding to it.
         */
        final List<String> received = new CopyOnWriteArrayList<>();
        /**
         * Set by the registration method below; send reads it, so send before registration throws
         * NullPointerException.
         */
        private b.a.a.a.a.a.c_2.a_2 listener;

        @Override public String a() { return "device-37455000002"; }
        @Override public b.a.a.a.a.a_2 b() { return this; }
        /**
         * Calls the given object back at once, with this device in both arguments.
         */
        @Override public void a(b.a.a.a.a.a_2.f opened) { opened.a(this, this); }
        @Override public void a(b.a.a.a.a.a.c_2.a_2 listener) { this.listener = listener; }
        /**
         * Calls the given object back at once with this device.
         */
        @Override public void a(b.a.a.a.a.a.g.b_2 sent) { sent.a(this); }

        @Override
        public b.a.a.a.a.a.g a(ByteBuffer data) {
            // The rest of the buffer is decoded as UTF-8 and stored; the method returns this same
            // object.
            received.add(StandardCharsets.UTF_8.decode(data).toString());
            return this;
        }

        void send(String data) {
            // Hands the UTF-8 bytes to the listener with this device as the source, as if the
            // device had sent them.
            listener.a(this, ByteBuffer.wrap(data.getBytes(StandardCharsets.UTF_8)));
        }
    }

    /** The data transfer screen as the More tab's row opens it, with a device linked to it. */
    private static ActivityController<BaseFragmentActivity> transferWith(Device device, Fragment more) throws Exception {
        // The row's click starts the transfer screen, and its background work runs before the
        // device is linked.
        more.getView().findViewById(R.id.data_transfer_container).performClick();
        ActivityController<BaseFragmentActivity> transfer = started(more);
        TestEngine.finishBackgroundWork();
        b.a.a.a.a.b_2.link(device, device);
        return transfer;
    }

    /** The font size row's dialog stores the size and ends the process; the next start shows it. */
    @Test
    public void chosenFontSizeAppliesAfterTheRestart() {
        Fragment more = open(MoreSettingsFragment.class);
        more.getView().findViewById(R.id.font_scale_size).performClick();
        // The fourth row of the font size dialog is picked; after the restart the test expects a
        // scale of 1.3.
        tapDialogRow(3);
        // Picking a size kills the app's own process rather than changing the running screens.
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        ShadowProcess.clearKilledProcesses();
        // The scale is reset to 1.0, so a scale of 1.3 afterwards must come from what the app
        // stored.
        RuntimeEnvironment.setFontScale(1.0f); // the new process starts with the system's scale
        assertEquals(1.3f, open(MoreSettingsFragment.class).getResources().getConfiguration().fontScale, 0.001f);
    }

    /** The Web Desk's typed code signs the desk in as the account; an empty code is refused. */
    @Test
    public void webDeskCodeIsLinkedAndAnEmptyOneRefused() {
        // CallFlowTest.signIn signs the app in; the server later logs the desk as signed in as
        // 37455000001.
        CallFlowTest.signIn();
        Fragment more = open(MoreSettingsFragment.class);
        more.getView().findViewById(R.id.web_desc).performClick();
        BaseFragmentActivity webDesk = started(more).get();
        webDesk.findViewById(R.id.scan_code_container).performClick();
        CaptureCameraActivity scanner = Robolectric.buildActivity(CaptureCameraActivity.class, shadowOf(webDesk).getNextStartedActivity()).setup().get();
        ViewGroup entry = (ViewGroup) scanner.getSupportFragmentManager().findFragmentById(R.id.main_layout_general).getView();
        // Child 1 of the entry view is clicked with child 0, the code field, still empty, and the
        // scanner must stay open.
        entry.getChildAt(1).performClick();
        TestEngine.finishBackgroundWork();
        assertFalse(scanner.isFinishing());
        ((EditText) entry.getChildAt(0)).setText("desk-4711");
        // With desk-4711 typed into the field, the same click links the desk and finishes the
        // scanner.
        entry.getChildAt(1).performClick();
        TestEngine.finishBackgroundWork();
        assertTrue(scanner.isFinishing());
        assertTrue(TestServer.logged("web desk desk-4711 signed in as 37455000001"));
    }

    /** Call forwarding: a roaming number added for the own country, made active, then deleted. */
    @Test
    public void roamingNumberAddedSetActiveAndDeleted() {
        CallFlowTest.signIn();
        Fragment more = open(MoreSettingsFragment.class);
        more.getView().findViewById(R.id.call_forwarding).performClick();
        BaseFragmentActivity screen = started(more).get();
        TestEngine.finishBackgroundWork();
        // The forwarding numbers are listed in android.R.id.list, and a new account has none.
        ListView numbers = screen.findViewById(android.R.id.list);
        assertEquals(0, numbers.getCount());

        screen.findViewById(android.R.id.button1).performClick();
        // The add screen is started for a result, which is handed back to this screen below.
        Intent addNumber = shadowOf(screen).getNextStartedActivityForResult().intent;
        BaseFragmentActivity add = Robolectric.buildActivity(BaseFragmentActivity.class, addNumber).setup().get();
        // The title shows the add screen is in roaming mode.
        assertEquals(add.getString(R.string.add_new_number_roaming), add.getSupportActionBar().getTitle());
        ((EditText) add.findViewById(R.id.number)).setText("37455123456");
        add.findViewById(android.R.id.button1).performClick();
        TestEngine.finishBackgroundWork();
        assertTrue(add.isFinishing());
        shadowOf(screen).receiveResult(addNumber, shadowOf(add).getResultCode(), shadowOf(add).getResultIntent());
        TestEngine.finishBackgroundWork();
        // A row reads the country name, three spaces and the number.
        assertEquals("Armenia   37455123456", numbers.getAdapter().getItem(0));
        // A newly added number is not the active one.
        assertFalse(numbers.isItemChecked(0));

        numbers.performItemClick(null, 0, 0);
        // In the row's dialog, row 0 makes the number active, and row 1 deletes it below.
        tapDialogRow(0);
        TestEngine.finishBackgroundWork();
        assertTrue(numbers.isItemChecked(0));

        numbers.performItemClick(null, 0, 0);
        tapDialogRow(1);
        TestEngine.finishBackgroundWork();
        assertEquals(0, numbers.getCount());
    }

    /** The sender, asked by the device that it picked, sends the history and then "finish". */
    @Test
    public void p2pTransferSendsTheMessagesThenFinish() throws Exception {
        // Stores 37455000001 as the account, so the message below is one the user sent.
        ZangiEngine2.getInstance().getConfigurationService().putString("IDENTITY_USERNAME.com.beint.zangj.core.c.b", "37455000001", true);
        ZangiMessage message = new ZangiMessage();
        message.setMsgId("p2p-sent-1");
        message.setChat("37455000003");
        message.setFrom("37455000001");
        message.setTo("37455000003");
        message.setMsg("history to move");
        message.setMsgTypeByInt(0);
        message.setTime(System.currentTimeMillis());
        ZangiEngine2.getInstance().getAccountService().insertMessageForConversation(message);
        Device device = new Device();
        ActivityController<BaseFragmentActivity> transfer = transferWith(device, open(MoreSettingsFragment.class));
        // After this first message from the device, one entry appears in the screen's list, and
        // picking it starts the send.
        device.send("37455000002/1");
        idleUntil(() -> ((ListView) transfer.get().findViewById(R.id.recyclerViewForSearch)).getCount() == 1);
        ((ListView) transfer.get().findViewById(R.id.recyclerViewForSearch)).performItemClick(null, 0, 0);
        // The sender writes 2 first; the device then answers 1, and the history follows with
        // finish last.
        idleUntil(() -> device.received.contains("2"));
        device.send("1");
        idleUntil(() -> device.received.contains("finish"));
        transfer.destroy();
        // The order is checked: 2 first, then the history with the message text, finish last.
        assertEquals("2", device.received.get(0));
        assertTrue(device.received.get(1).contains("history to move"));
        assertEquals("finish", device.received.get(device.received.size() - 1));
    }

    /** The receiver stores the history that comes, and on "finish" the chats list reloads. */
    @Test
    public void p2pReceiverReloadsTheChatsOnFinish() throws Exception {
        // The home activity is built first, so its chats list is loaded and counted before the
        // transfer.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        TestEngine.finishBackgroundWork();
        RecyclerView chats = home.findViewById(R.id.tab_sms_recycler_view);
        Device device = new Device();
        TabsPagerAdapter tabs = (TabsPagerAdapter) ((ViewPager) home.findViewById(R.id.pager)).getAdapter();
        int listed = chats.getAdapter().getItemCount();
        // Tab 3 is the More fragment, so the transfer screen is opened from the home activity's
        // own tab.
        ActivityController<BaseFragmentActivity> transfer = transferWith(device, tabs.getFragment(3));
        // One message from a chat not yet listed, sent as JSON with messageCount 1.
        device.send("{\"conversations\":[],\"messageCount\":1,\"messages\":[{\"chat\":\"37455000004\",\"from\":\"37455000004\","
                + "\"to\":\"37455000001\",\"msg\":\"moved here\",\"msgId\":\"p2p-came-1\",\"msgType\":\"TXT\",\"isRecived\":1,"
                + "\"seen\":\"1\",\"delivery\":\"1\",\"time\":1700000000000}]}");
        TestEngine.finishBackgroundWork();
        // Storing the history alone leaves the list unchanged.
        assertEquals(listed, chats.getAdapter().getItemCount());
        device.send("finish");
        // On finish the list reloads and gains the new chat, and the transfer screen finishes.
        idleUntil(() -> chats.getAdapter().getItemCount() == listed + 1);
        assertTrue(transfer.get().isFinishing());
        transfer.destroy();
        assertEquals(listed + 1, chats.getAdapter().getItemCount());
    }
}
