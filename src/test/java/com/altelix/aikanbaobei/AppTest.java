package com.altelix.aikanbaobei;

import com.altelix.aikanbaobei.network.NetRequest;
import com.android.volley.RequestQueue;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;

import java.lang.reflect.Field;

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

    /** The app keeps its request queues (with their threads) for its life; each test's app gets new ones. */
    @After
    public void stopRequestQueues() throws Exception {
        for (String name : new String[] {"queue", "uploadQueue"}) {
            Field field = NetRequest.class.getDeclaredField(name);
            field.setAccessible(true);
            RequestQueue queue = (RequestQueue) field.get(null);
            if (queue != null) {
                queue.stop();
                field.set(null, null);
            }
        }
    }
}
