/*
 * Stand-in for the Baidu map SDK's BitmapDescriptor (not served by any registry): names the
 * drawable resource a marker uses as its icon, which MapView draws.
 */
package com.baidu.mapapi.map;

public final class BitmapDescriptor {

    private final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }

    public int getResourceId() {
        return resourceId;
    }
}
