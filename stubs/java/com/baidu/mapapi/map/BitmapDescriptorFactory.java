/*
 * Stand-in for the Baidu map SDK's BitmapDescriptorFactory (not served by any registry): makes
 * a BitmapDescriptor that remembers the resource id it was given.
 */
package com.baidu.mapapi.map;

public final class BitmapDescriptorFactory {

    private BitmapDescriptorFactory() {
    }

    public static BitmapDescriptor fromResource(int resourceId) {
        return new BitmapDescriptor(resourceId);
    }
}
