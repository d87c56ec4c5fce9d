/*
 * Tests the data and storage settings against ServedTest's server. Photo messages are stored with
 * real files in the cache folder and a LiveDuration set some days back. The keep-media dialog or
 * the cache usage list is then used, and the test waits for the file to be deleted by work on the
 * app's executor. clearPhotos drives the cache list to its confirm dialog for both a sent and a
 * received photo. The last two tests check the log share intent and that a store purchase leaves
 * credit unpaid.
 */
package com.zalrebex.zangj.screens.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.zalrebex.zangj.BuyCreditActivity;
import com.zalrebex.zangj.R;
import com.zalrebex.zangj.ServedTest;
import com.zalrebex.zangj.TestServer;
import com.zalrebex.zangj.ZangiEngine2;
import com.zalrebex.zangj.billing.utils.IabHelper;
import com.zalrebex.zangj.billing.utils.Purchase;
import com.zalrebex.zangj.billing.utils.SkuDetails;
import com.zalrebex.zangj.core.MessageEvent;
import com.zalrebex.zangj.core.contacts.Logger;
import com.zalrebex.zangj.core.manager.impl.MessagingService;
import com.zalrebex.zangj.core.model.sms.LiveDuration;
import com.zalrebex.zangj.core.model.sms.ZangiMessage;
import com.zalrebex.zangj.screens.BaseFragmentActivity;
import com.zalrebex.zangj.screens.settings.more.settings.DataStorageActivity;
import com.zalrebex.zangj.screens.settings.more.settings.MoreSettingsFragment;
import com.zalrebex.zangj.smiley.DialogHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

/**
 * Data & storage (G7): the keep-media period and the cache usage screen; sending the log (G10);
 * buying credit from the store stand-in (H2).
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF) // the JDK's TLS serves the stand-in server in this JVM
public class DataStorageTest extends ServedTest {
    /** An outgoing photo of the chat with "37410", its file written, its live duration days old. */
    private static File photo(String msgId, int daysOld) throws Exception {
        // Each photo has its own file named after msgId, filled with 2048 zero bytes, so its size
        // is not zero.
        File file = new File(org.robolectric.RuntimeEnvironment.getApplication().getCacheDir(), msgId + ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[2048]);
        }
        ZangiMessage message = new ZangiMessage();
        message.setMsgId(msgId);
        message.setChat("37410");
        message.setFrom("me");
        message.setTo("37410");
        message.setTime(System.currentTimeMillis());
        message.setMsgTypeByInt(ZangiMessage.MessageType.IMAGE.ordinal());
        message.setExtra(file.getPath());
        message.setFileSize(file.length());
        // The duration's time is in seconds: now minus daysOld days; e.g. daysOld 4 gives now
        // minus 345600 seconds.
        LiveDuration duration = new LiveDuration(TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis()) - TimeUnit.DAYS.toSeconds(daysOld), msgId);
        // The duration is inserted on its own and also set on the message before the message is
        // stored.
        ZangiEngine2.getInstance().getAccountService().insertLiveDuration(duration);
        message.setLiveDuration(duration);
        ZangiEngine2.getInstance().getAccountService().insertMessageForConversation(message);
        return file;
    }

    /** Background work (the app's executor) until the file is gone, at most five seconds. */
    private static void awaitDeleted(File file) throws InterruptedException {
        // Up to 100 passes of 50 ms, about five seconds; it never fails itself, the caller asserts
        // on the file.
        for (int i = 0; i < 100 && file.exists(); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        // One more idle delivers main-thread work posted after the delete.
        ShadowLooper.idleMainLooper();
    }

    private static View dialogRow(String text) {
        ArrayList<View> rows = new ArrayList<>();
        // Searches the current dialog's window by visible text; get(0) throws
        // IndexOutOfBoundsException if no row shows that text.
        DialogHelper.getCurrentDialog().getWindow().getDecorView().findViewsWithText(rows, text, View.FIND_VIEWS_WITH_TEXT);
        return rows.get(0);
    }

    @Test
    public void keepMediaPeriodRemovesOlderMedia() throws Exception {
        // Four days is past the three-day period and one day is within it, so only the old file
        // should be deleted.
        File old = photo("old", 4);
        File recent = photo("recent", 1);
        DataStorageActivity activity = Robolectric.buildActivity(DataStorageActivity.class).setup().get();
        activity.findViewById(R.id.keep_media_container).performClick();
        ShadowLooper.idleMainLooper();
        dialogRow(activity.getString(R.string.three_days)).performClick();
        ShadowLooper.idleMainLooper();
        awaitDeleted(old);

        assertFalse(old.exists());
        assertTrue(recent.exists());
        // The chosen period is stored as a long under LIVE_DURATION_SETTINGS in the connection
        // service.
        assertEquals((long) LiveDuration.KeepMediaEnums.THREE_DAY.getValue(), ZangiEngine2.getInstance().getConnectionService().getLong("LIVE_DURATION_SETTINGS", 0));
        assertEquals(activity.getString(R.string.three_days), ((android.widget.TextView) activity.findViewById(R.id.keep_media_current_mode)).getText().toString());
    }

    /**
     * Cache usage (heading, the chats, the total) once read: the photos of the first chat, or of
     * every chat on the total's row, cleared. The rows that were shown.
     */
    private static int clearPhotos(boolean everyChat) throws Exception {
        DataStorageActivity activity = Robolectric.buildActivity(DataStorageActivity.class).setup().get();
        activity.findViewById(R.id.cache_container).performClick();
        // The cache fragment's view exists only some time after the click, so it is polled for up
        // to about five seconds.
        for (int i = 0; i < 100 && activity.getCacheFragment().getView() == null; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        RecyclerView list = (RecyclerView) activity.getCacheFragment().getView();
        // Waits for at least three rows: the heading, one chat or more, and the total.
        for (int i = 0; i < 100 && list.getAdapter().getItemCount() < 3; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        int rows = list.getAdapter().getItemCount();
        // A measure and layout pass makes the RecyclerView create and bind its view holders, so
        // findViewHolderForAdapterPosition finds the row.
        list.measure(480, 800);
        list.layout(0, 0, 480, 800);
        // Position 1 is the first chat under the heading; rows - 1 is the total's row, which
        // clears every chat, e.g. position 2 of 3 rows.
        list.findViewHolderForAdapterPosition(everyChat ? rows - 1 : 1).itemView.performClick();
        ShadowLooper.idleMainLooper();
        // The dialog's checkbox is ticked before the positive button confirms the clear.
        DialogHelper.getCurrentDialog().findViewById(R.id.dialog_check_box).performClick();
        ShadowLooper.idleMainLooper();
        DialogHelper.getCurrentDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return rows;
    }

    @Test
    public void cacheUsageListsTheChatAndClearsItsPhotos() throws Exception {
        File file = photo("p1", 0);
        // heading, the chat, the total
        assertEquals(3, clearPhotos(false));
        awaitDeleted(file);

        assertFalse(file.exists());
        // The chat's image size is 0 once its photo has been cleared.
        assertEquals(0, ZangiEngine2.getInstance().getStorageService().getConversationSize("37410").getImagesSize());
    }

    /** A photo that arrived in a chat, downloaded as the app downloads it, is cleared too. */
    @Test
    public void clearRemovesAReceivedPhoto() throws Exception {
        // Signs in and puts a 2048-byte file on the server under zangifiletransfer and
        // 37420/photo-in, which the incoming message names.
        TestServer.signIn("37455000001");
        TestServer.file("zangifiletransfer", "37420/photo-in", new byte[2048]);
        // The JSON is an incoming IMAGE message from 37420 with msgId photo-in; the messaging
        // service stores it and fetches the file from the server.
        MessagingService.getInstance().handleEvent(new MessageEvent("RTMP_CHAT_EVENT_TYPE_TXT_MESSAGE", null, ("{\"msgId\":\"photo-in\",\"from\":\"37420\","
                + "\"msgInfo\":\"\",\"msgType\":\"IMAGE\",\"baseType\":\"SINGLE_CHAT\",\"fileSize\":2048}").getBytes(StandardCharsets.UTF_8), null));
        // Polls the stored message until its status is 3, up to 400 passes of 50 ms, about twenty
        // seconds.
        for (int i = 0; i < 400 && ZangiEngine2.getInstance().getAccountService().getMessage("photo-in").getMsgStatus() != 3; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        File file = new File(ZangiEngine2.getInstance().getAccountService().getMessage("photo-in").getFilePath());
        // The downloaded file must be full size before the clear starts.
        assertEquals(2048, file.length());
        // Clears through the total's row, so the photos of every chat go, the received one
        // included.
        clearPhotos(true);
        awaitDeleted(file);

        assertFalse(file.exists());
    }

    @Test
    public void sendLogAttachesTheLogThroughTheFileProvider() {
        // on Android java.io.tmpdir is the app's cache folder
        System.setProperty("java.io.tmpdir", org.robolectric.RuntimeEnvironment.getApplication().getCacheDir().getPath());
        // Writes a line through the app's Logger before the send row is tapped.
        Logger.error("DataStorageTest", "a line for the log");
        Intent intent = new Intent().putExtra("com.zalrebex.zangj.FragmentName", MoreSettingsFragment.class);
        BaseFragmentActivity activity = Robolectric.buildActivity(BaseFragmentActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        Fragment more = activity.getSupportFragmentManager().findFragmentById(R.id.main_layout_general);
        // The tap starts the share activity at once; no dialog comes before it.
        more.getView().findViewById(R.id.send_log_layout).performClick();

        Intent sent = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        Uri log = sent.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", log.getScheme());
        assertEquals("com.zalrebex.zangj.provider", log.getAuthority());
        // Only the file name is compared, because the content URI's path is the provider's
        // mapping, not the file's absolute path.
        assertTrue(log.getPath().endsWith(new File(Logger.getLogFilePath()).getName()));
    }

    @Test
    public void storeLeavesCreditUnpaidEvenWithAnOwnedPurchase() {
        // The store helper is given an owned purchase for the same product id before the screen
        // starts.
        IabHelper.setPurchase(new Purchase("zangi.inapp.consumable_0", "token"));
        BuyCreditActivity activity = Robolectric.buildActivity(BuyCreditActivity.class).setup().get();
        // Buying that product must still fail: a failure toast, the screen staying open and no
        // broadcast sent.
        activity.onButtonClick(new SkuDetails("zangi.inapp.consumable_0", "$0.99", "USD"));

        assertEquals(activity.getString(R.string.iab_purchase_failed), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        assertTrue(Shadows.shadowOf(activity.getApplication()).getBroadcastIntents().isEmpty());
    }
}
