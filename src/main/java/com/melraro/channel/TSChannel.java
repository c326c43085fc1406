/*
 * Declares the operations of a message channel: an endpoint id, a start/stop lifecycle for its
 * loop, request sending with or without a reply, a platform flag and a priority.
 */
package com.melraro.channel;

import java.io.IOException;

public interface TSChannel {
    String getEPID();
    void startLoop();
    void stopLoop() throws InterruptedException;
    int requestWithResponse(byte messageID, String params, String[] out) throws InterruptedException, IOException;
    int sendRequestNoResponse(byte messageID, String target, String content) throws IOException;
    boolean isPlatform();
    int getPriority();
}
