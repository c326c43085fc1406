package schoolserver;

import java.io.File;
import java.io.IOException;

/**
 * The one stand-in server of a test run (tests and the start): started on a free loopback port, its log
 * written to target/schoolserver.log, and the app pointed at it through the aikanbaobei.baseUrl setting.
 * Robolectric is told not to load this package in its sandboxes, so all of them share this server.
 */
public final class SharedServer {

    public static final File LOG = new File("target/schoolserver.log");
    private static SchoolServer server;

    private SharedServer() {
    }

    public static synchronized SchoolServer get() {
        if (server == null) {
            try {
                LOG.delete();
                System.setProperty("schoolserver.log", LOG.getAbsolutePath());
                server = new SchoolServer(0);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            server.start();
            System.setProperty("aikanbaobei.baseUrl", server.getBaseUrl());
        }
        return server;
    }
}
