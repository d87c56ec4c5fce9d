package com.zalrebex.zangj;

import static org.junit.Assert.assertTrue;

import com.zalrebex.zangj.core.manager.impl.ZangiHttpClient;
import com.zalrebex.zangj.smiley.ZangiInitializer;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import example.voip.services.VoipServer;

/** The server stand-in for tests, with the codes that it "sends" read off its log. */
public final class TestServer {
    private static final StringBuilder log = new StringBuilder();

    private TestServer() {
    }

    public static VoipServer start() throws Exception {
        Logger.getLogger(VoipServer.class.getName()).addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                synchronized (log) {
                    log.append(record.getMessage()).append('\n');
                }
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        return VoipServer.start();
    }

    /** An account of number on the server, with the password "secret", made with the code it sent. */
    public static void signUp(String number) {
        assertTrue(ZangiHttpClient.getInstance().getVerifyCode(number, "en", false).isOk());
        assertTrue(ZangiHttpClient.getInstance().setVerifyCode(number, "secret", codeSentTo(number), false).isOk());
    }

    /**
     * Signed in as number, registered on the server with the password "secret": the credentials
     * stored, and the app's folders made as the app makes them on REGISTRATION_OK.
     */
    public static void signIn(String number) {
        signUp(number);
        ZangiEngine2.getInstance().getConfigurationService().putString("IDENTITY_USERNAME.com.beint.zangj.core.c.b", number, true);
        ZangiEngine2.getInstance().getConfigurationService().putString("IDENTITY_PASSWORD.com.beint.zangj.core.c.b", "secret", true);
        ZangiEngine2.getInstance().getConfigurationService().setBoolean("isRegistred", true, true);
        ZangiInitializer.initialize(ZangiApplication.getContext());
    }

    /**
     * The store's file at bucket/path through a signed URL, as a phone reaches it: put (when
     * content is given) or got; what came back, null when there is no such file.
     */
    public static byte[] file(String bucket, String path, byte[] content) throws IOException {
        String method = content != null ? "PUT" : "GET";
        HttpURLConnection connection = (HttpURLConnection) new URL(ZangiHttpClient.getInstance().getSignedUrl(bucket, method, path, false).getBody()).openConnection();
        connection.setRequestMethod(method);
        if (content != null) {
            connection.setDoOutput(true);
            connection.getOutputStream().write(content);
        }
        if (connection.getResponseCode() != 200) {
            return null;
        }
        try (InputStream in = connection.getInputStream()) {
            return in.readAllBytes();
        }
    }

    /** Whether the server's log holds the line. */
    public static boolean logged(String line) {
        synchronized (log) {
            return log.indexOf(line) >= 0;
        }
    }

    /** The last code that the server's log says it sent to number, null when none. */
    public static String codeSentTo(String number) {
        synchronized (log) {
            Matcher m = Pattern.compile("SMS to " + number + ": your code is (\\d+)").matcher(log);
            String code = null;
            while (m.find()) {
                code = m.group(1);
            }
            return code;
        }
    }
}
