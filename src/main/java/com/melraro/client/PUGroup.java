/*
 * Models a group node in the client tree whose children are refreshed from the server through
 * MCHelper. Each refresh first drops one kind of stale child under the group's monitor, then runs
 * the MCHelper query without holding that lock.
 */
package com.melraro.client;

import com.melraro.channel.MC;

import java.io.IOException;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public class PUGroup extends TSNode {

    protected int mIndex;
    protected String mRefreshInterval;
    protected String mRefreshTime;

    /**
     * A non-zero value marks this as a group node and makes it the id in place of mIndex.
     */
    protected int mNodeIndex;

    public boolean isPUGroupNode() {
        return mNodeIndex != 0;
    }

    /**
     * Example: mNodeIndex 0 with mIndex 7 gives "7"; mNodeIndex 3 gives "3" whatever mIndex is.
     */
    @Override
    public String id() {
        return String.valueOf(isPUGroupNode() ? mNodeIndex : mIndex);
    }

    /**
     * Removes only PUGroup children, leaving other children in place, then asks MCHelper for the
     * whole range from 0 to Integer.MAX_VALUE.
     */
    public int queryPUGroupNode(MC mc) throws InterruptedException, ParserConfigurationException, SAXException, IOException {
        synchronized (this) {
            Set<Map.Entry<String, TSNode>> entries = mID2Children.entrySet();
            Iterator<Map.Entry<String, TSNode>> it = entries.iterator();
            while (it.hasNext()) {
                Map.Entry<String, TSNode> node = it.next();
                if (node.getValue() instanceof PUGroup) {
                    // Removing through the iterator is what lets entries be dropped during
                    // iteration without a ConcurrentModificationException.
                    it.remove();
                }
            }
        }
        return MCHelper.queryPUGroupNode(mc, this, 0, Integer.MAX_VALUE);
    }

    /**
     * Removes only InputVideo children before requesting every resource of the group; other
     * resource types stay as they are.
     */
    public int queryPUGroupRes(MC mc) throws InterruptedException, ParserConfigurationException, SAXException, IOException {
        synchronized (this) {
            Set<Map.Entry<String, TSNode>> entries = mID2Children.entrySet();
            Iterator<Map.Entry<String, TSNode>> it = entries.iterator();
            while (it.hasNext()) {
                Map.Entry<String, TSNode> node = it.next();
                if (node.getValue() instanceof InputVideo) {
                    it.remove();
                }
            }
        }
        return MCHelper.queryPUGroupResource(mc, this, 0, Integer.MAX_VALUE);
    }

}
