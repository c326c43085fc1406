package com.altelix.aikanbaobei;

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
}
