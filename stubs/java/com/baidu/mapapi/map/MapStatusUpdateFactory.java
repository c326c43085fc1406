/*
 * Stand-in for the Baidu map SDK's MapStatusUpdateFactory (not served by any registry): wraps a
 * MapStatus into the update that BaiduMap.animateMapStatus applies.
 */
package com.baidu.mapapi.map;

public final class MapStatusUpdateFactory {

    private MapStatusUpdateFactory() {
    }

    public static MapStatusUpdate newMapStatus(MapStatus status) {
        if (status == null) {
            throw new IllegalArgumentException("status must not be null");
        }
        return new MapStatusUpdate(status);
    }
}
