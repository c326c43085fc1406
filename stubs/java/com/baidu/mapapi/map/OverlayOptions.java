/*
 * Stand-in for the Baidu map SDK's OverlayOptions (not served by any registry): the description
 * handed to BaiduMap.addOverlay, which turns it into an Overlay. MarkerOptions is the only kind
 * this stand-in has.
 */
package com.baidu.mapapi.map;

public abstract class OverlayOptions {

    OverlayOptions() {
    }

    abstract Overlay newOverlay();
}
