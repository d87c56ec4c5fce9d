package com.zalrebex.zangj;

import example.voip.services.VoipServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;

/**
 * A test class on the server stand-in, which serves it from its first test to its last. Robolectric
 * runs these in the test's sandbox, where TestServer's log is read.
 */
public abstract class ServedTest {
    private static VoipServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = TestServer.start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }
}
