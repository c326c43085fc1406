/*
 * Stand-in for the Baidu map SDK's InfoWindow (not served by any registry): a popup view tied to
 * a point on the map, raised by yOffset pixels. BaiduMap.showInfoWindow keeps it so its view can
 * be reached (and clicked) later.
 */
package com.baidu.mapapi.map;

import android.view.View;

import com.baidu.mapapi.model.LatLng;

public class InfoWindow {

    private final View view;
    private final LatLng position;
    private final int yOffset;

    public InfoWindow(View view, LatLng position, int yOffset) {
        if (view == null || position == null) {
            throw new IllegalArgumentException("an info window needs a view and a position");
        }
        this.view = view;
        this.position = position;
        this.yOffset = yOffset;
    }

    public View getView() {
        return view;
    }

    public LatLng getPosition() {
        return position;
    }

    public int getYOffset() {
        return yOffset;
    }
}
