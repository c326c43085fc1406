/*
 * Stand-in for the Baidu map SDK's Overlay (not served by any registry): the common type of
 * what BaiduMap.addOverlay returns. Marker is the only kind this stand-in has.
 */
package com.baidu.mapapi.map;

public abstract class Overlay {

    Overlay() {
    }
}
