/*
 * Exercises the app's HTTP client and transfer queue against the server running in this JVM. The
 * tests cover verification and registration of one number, a profile edit applied in the
 * background and read back, a file upload and download, push registration, and a request relayed
 * through the engine. Before each test TestEngine installs the native library and puts the engine
 * in use. Every test that acts as a user first calls registered(), which takes the number through
 * code request, code check, password and registration and then stores the credentials in the
 * configuration service.
 */
package com.zalrebex.zangj;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zalrebex.zangj.core.manager.impl.ZangiHttpClient;
import com.zalrebex.zangj.core.model.http.ServiceResult;
import com.zalrebex.zangj.core.transfer.api.TransferListener;
import com.zalrebex.zangj.core.transfer2.BaseTransferHandler;
import com.zalrebex.zangj.core.transfer2.TransferInfo;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowLooper;

/**
 * The app's HTTP client and transfers against the server stand-in, which the test starts in its
 * JVM; the setting (hosts file, trust store, relay address) comes from surefire.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ZangiApplication.class)
@ConscryptMode(ConscryptMode.Mode.OFF) // the JDK's TLS serves the stand-in in this JVM
public class AppServerTest extends ServedTest {
    /**
     * The only phone number used; every test verifies and registers it, and it also prefixes the
     * avatar and file keys.
     */
    private static final String ME = "37455000101";

    @Before
    public void startEngine() throws Exception {
        TestEngine.installLibrary();
        TestEngine.useEngine();
    }

    /** Verifies ME with the code from the server's log, registers and stores the credentials. */
    private static ZangiHttpClient registered() {
        ZangiHttpClient client = ZangiHttpClient.getInstance();
        assertTrue(client.getVerifyCode(ME, "en", false).isOk());
        String code = TestServer.codeSentTo(ME);
        // The code is submitted twice, first with an empty password and then with the password
        // that register uses, and both submissions have to succeed.
        assertTrue(client.setVerifyCode(ME, "", code, false).isOk());
        assertTrue(client.setVerifyCode(ME, "secret", code, false).isOk());
        assertTrue(client.register(ME, "secret", "4.3.6").isOk());
        ZangiEngine2.instance.getConfigurationService().putString("IDENTITY_USERNAME.com.beint.zangj.core.c.b", ME, true);
        ZangiEngine2.instance.getConfigurationService().putString("IDENTITY_PASSWORD.com.beint.zangj.core.c.b", "secret", true);
        return client;
    }

    @Test
    public void aVerifiedNumberRegistersAndAWrongCodeIsRefused() {
        ZangiHttpClient client = ZangiHttpClient.getInstance();
        assertTrue(client.getVerifyCode(ME, "en", false).isOk());
        // A code of 0000 has to be refused with the server's exact message, and registering after
        // only requesting a code, with a different password, is refused as well.
        ServiceResult<String> wrong = client.setVerifyCode(ME, "", "0000", false);
        assertFalse(wrong.isOk());
        assertEquals("Pin code is not valid", wrong.getMessage());
        assertFalse(client.register(ME, "other", "4.3.6").isOk());
        // After the refusals the same number still completes the full flow, so neither the wrong
        // code nor the failed registration blocks it.
        registered();
    }

    @Test
    public void anEditedProfileIsTakenOnceTheServerAcceptsIt() throws Exception {
        registered();
        // A freshly registered profile has no first name yet, so the later "Ani" can only come
        // from the update.
        assertEquals(null, ZangiEngine2.instance.getProfileManager().getMyProfile().getFirstName());
        ZangiEngine2.instance.getProfileManager().sendProfileUpdate("Ani", "Barsegh", ME + "/avatar", false);
        // The update completes in the background, so the first name is polled up to 100 times at
        // 50 ms, about five seconds, before the last name is checked.
        for (int i = 0; i < 100 && !"Ani".equals(ZangiEngine2.instance.getProfileManager().getMyProfile().getFirstName()); i++) {
            Thread.sleep(50);
        }
        assertEquals("Barsegh", ZangiEngine2.instance.getProfileManager().getMyProfile().getLastName());
        assertTrue(ZangiHttpClient.getInstance().getProfile(ME, false).isOk());
    }

    /** One file per transfer, at the given key of the "files" bucket. */
    private static class FileTransfer extends BaseTransferHandler<File, String> {
        /**
         * The file name is the transfer key, so sent.bin and received.bin give different keys.
         */
        @Override
        public String getTransferKey(File file) {
            return file.getName();
        }

        @Override
        public List<TransferInfo> fetchTransferInfo(File file, boolean isDownload) {
            // Uploads and downloads both point at the same bucket and key, and isDownload is not
            // consulted; this is how the download reads back what the upload stored.
            TransferInfo info = new TransferInfo();
            info.setBucket("files");
            info.setKey(ME + "/m1");
            info.setFile(file);
            return Collections.singletonList(info);
        }
    }

    private static class Outcome implements TransferListener {
        /**
         * A capacity of 4 bounds the outcomes held; add throws IllegalStateException if a fifth
         * arrives before any is polled.
         */
        final BlockingQueue<String> results = new ArrayBlockingQueue<>(4);

        @Override
        public void onStart() {
        }

        @Override
        public void onBytesTransferred(int transferId, long bytes) {
        }

        @Override
        public void onProgress(int progress) {
        }

        @Override
        public void onComplete(int transferId, String key) {
            results.add("complete");
        }

        @Override
        public void onError(int transferId) {
            results.add("error");
        }

        String await() throws InterruptedException {
            // Each round runs the main looper's pending tasks, so callbacks posted there reach
            // this listener, then sleeps 50 ms; 200 rounds give about ten seconds. poll returns
            // null if nothing arrived, and the caller's assertEquals reports that as a failure.
            for (int i = 0; i < 200 && results.isEmpty(); i++) {
                ShadowLooper.idleMainLooper();
                Thread.sleep(50);
            }
            return results.poll();
        }
    }

    @Test
    public void aFileIsUploadedToASignedUrlAndDownloadedBack() throws Exception {
        registered();
        File sent = new File(RuntimeEnvironment.getApplication().getCacheDir(), "sent.bin");
        byte[] content = "a message's file".getBytes(StandardCharsets.UTF_8);
        Files.write(sent.toPath(), content);
        Outcome upload = new Outcome();
        // The upload goes in through enqueueWithPriority at priority 0 and the download through
        // plain enqueue; both must report complete before the bytes are compared.
        new FileTransfer().enqueueWithPriority(sent, upload, 0);
        assertEquals("complete", upload.await());

        File received = new File(RuntimeEnvironment.getApplication().getCacheDir(), "received.bin");
        Outcome download = new Outcome();
        new FileTransfer().enqueue(received, download);
        assertEquals("complete", download.await());
        assertArrayEquals(content, Files.readAllBytes(received.toPath()));
    }

    /** J4: a device is registered for the account's push notifications, and unregistered. */
    @Test
    public void aDeviceIsRegisteredForPushAndUnregistered() throws Exception {
        ZangiHttpClient client = registered();
        ServiceResult<String> push = client.registerPushNotification("device-1", "4.3.6", "15");
        assertTrue(push.isOk());
        // The server is expected to answer both registration and unregistration with the device id
        // as the body.
        assertEquals("device-1", push.getBody());
        assertEquals("device-1", client.unRegisterPushNotification("device-1", false).getBody());
    }

    @Test
    public void aRequestRelayedThroughTheEngineIsAnsweredForTheLoggedInUser() throws Exception {
        ZangiHttpClient client = registered();
        ServiceResult<Boolean> join = client.setUserJoin(false);
        assertTrue(join.isOk());
        assertFalse(join.getBody());
    }
}
