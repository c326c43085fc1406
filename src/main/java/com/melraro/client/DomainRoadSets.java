/*
 * Holds a named, described set of domain roads and turns it into DomainNode children of a given
 * parent node.
 */
package com.melraro.client;

import java.util.ArrayList;
import java.util.Map;

public class DomainRoadSets {
    public String mName;
    public String mDesc;

    /**
     * Each entry becomes one child DomainNode when format runs.
     */
    public ArrayList<String> mDomainRoads;

    public DomainRoadSets() {
        mDomainRoads = new ArrayList<>();
    }

    /**
     * Copies name and description onto parent, then adds one DomainNode per road under parent's
     * monitor, keyed by the road, so repeated roads leave a single child.
     */
    public final void format(DomainNode parent) {
        parent.mName = mName;
        parent.mDesc = mDesc;

        Map<String, TSNode> children = parent.mID2Children;
        synchronized (parent) {
            for (String domainRoad : mDomainRoads) {
                if (!domainRoad.contains("")) {

                }
                DomainNode node = new DomainNode(domainRoad);
                children.put(node.id(), node);
            }
        }
    }
}
