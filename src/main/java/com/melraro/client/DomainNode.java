/*
 * Represents a domain in the client's node tree, keyed by its domain road string, whose children
 * include peer units. It adds the road to the Parcel layout inherited from TSNode. queryPUIDRes
 * pages through the peer-unit children under the node's own monitor, then hands the collected
 * puids to MCHelper outside that lock. addAllPUs fills the same child map, so callers that read or
 * write mID2Children synchronize on this node.
 */
package com.melraro.client;

import android.os.Parcel;

import com.melraro.channel.MC;

import java.io.IOException;
import java.util.Collection;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public class DomainNode extends TSNode {

    /**
     * Doubles as the node's id, so two DomainNodes with the same road collide as keys in a
     * parent's child map.
     */
    private final String mDomainRoad;

    /**
     * The road is written after all TSNode fields, and the Parcel constructor reads it back in
     * that same position; the two must change together.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(mDomainRoad);
    }

    protected DomainNode(Parcel in) {
        super(in);
        mDomainRoad = in.readString();
    }

    public DomainNode(String domainRoad) {
        mDomainRoad = domainRoad;
        int index = domainRoad.indexOf("");
        if (index == -1) {
            mName = domainRoad;
        } else {
            mName = domainRoad.substring(0, index);
        }
    }

    public DomainNode() {
        this("");
    }

    /**
     * Keyed by the full road string rather than by mName.
     */
    @Override
    public String id() {
        return mDomainRoad;
    }

    /**
     * Delegates to MCHelper, passing this node and the caller's index, count array and output
     * array unchanged.
     */
    public int queryPUIDSets(MC mc, int index, int[] count, PeerUnit[] peerunits) throws InterruptedException, ParserConfigurationException, SAXException, IOException {
        return MCHelper.queryPUIDSets(mc, this, index, count, peerunits);
    }

    /**
     * Skips the first index peer-unit children, collects the puids of up to count[0] more, and
     * queries their resources through MCHelper. On success count[0] becomes the number collected.
     * Example: with six peer units, index 2 and count[0] 3, units 0-1 are skipped, 2-4 are
     * collected, the loop breaks at curIdx 5, and count[0] ends as 3.
     */
    public int queryPUIDRes(MC mc, int index, int[] count) throws InterruptedException, ParserConfigurationException, SAXException, IOException {
        String puids[] = new String[count[0]];
        int endIdx;
        synchronized (this) {
            // Only PeerUnit children count toward index; other child types are passed over without
            // advancing curIdx.
            Collection<TSNode> values = mID2Children.values();
            int curIdx = 0;
            for (TSNode node : values) {
                if (node instanceof PeerUnit) {
                    if (curIdx < index) {
                        ++curIdx;
                    } else {
                        puids[curIdx - index] = ((PeerUnit) node).getPuid();
                        ++curIdx;
                        // Stops once count[0] puids are taken; with fewer units left the loop just
                        // ends, and the unfilled tail of puids stays null.
                        if (curIdx == count[0] + index)
                            break;
                    }
                }
            }
            // number of peer units walked, including the skipped ones
            endIdx = curIdx;
        }
        // No peer unit lies past index, so MCHelper is never called and count[0] is set to 0.
        if (endIdx <= index) {
            count[0] = 0;
            return 0;
        }

        // Runs outside the synchronized block, so the network query does not hold this node's
        // lock.
        int res = MCHelper.queryPUIDRes(mc, this, puids);
        if (res == 0) {
            // count[0] is only rewritten when the query returns 0; on any other result it keeps
            // the caller's value.
            count[0] = endIdx - index;
        }
        return res;
    }

    /**
     * Copies peerunits[start] up to but not including peerunits[end] into the child map and points
     * each one's mParent at this node. A unit whose id already exists replaces the old entry.
     */
    public void addAllPUs(PeerUnit[] peerunits, int start, int end) {
        synchronized (this) {
            Map<String, TSNode> children = mID2Children;
            for (int i = start; i < end; ++i) {
                children.put(peerunits[i].id(), peerunits[i]);
                peerunits[i].mParent = this;
            }
        }
    }

    public String getDomainRoad() {
        return mDomainRoad;
    }
}
