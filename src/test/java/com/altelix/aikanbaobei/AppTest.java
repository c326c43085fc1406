package com.altelix.aikanbaobei;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;

import schoolserver.SchoolServer;

/**
 * Base of the app's tests: the stand-in server runs, holding only its seed data at the start of each test.
 */
@RunWith(AppTestRunner.class)
public abstract class AppTest {

    protected SchoolServer server;

    @Before
    public void resetServer() {
        server = AppDriver.server();
        server.reset();
    }

    /** The app makes a request queue (with its threads) per request; stop them with the test. */
    @After
    public void stopRequestThreads() throws Exception {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            String name = thread.getClass().getName();
            if (name.equals("com.android.volley.NetworkDispatcher") || name.equals("com.android.volley.CacheDispatcher")) {
                thread.getClass().getMethod("quit").invoke(thread);
            }
        }
    }
}
