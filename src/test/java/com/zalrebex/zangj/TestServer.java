package com.zalrebex.zangj;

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
