/*
 * Stand-in for the Baidu map SDK's MapView (not served by any registry): a plain view that holds
 * a BaiduMap (status, markers, info window, listeners) and draws nothing. A tap on the view
 * (touch down and up without moving past the touch slop) is handed to the map, which turns it
 * into a marker click or a map click. Screen positions and coordinates are converted with a
 * Web Mercator projection around the map status centre, with a 256dp world at zoom 0.
 */
package com.baidu.mapapi.map;

import android.content.Context;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.baidu.mapapi.model.LatLng;

public class MapView extends View {

    private static final double MAX_LATITUDE = 85.05112878;
    private static final float TILE_DP = 256f;
    private static final float MARKER_REACH_DP = 24f;

    private final BaiduMap map = new BaiduMap(this);
    private boolean resumed;
    private boolean destroyed;
    private boolean tapPending;
    private float downX;
    private float downY;

    public MapView(Context context) {
        super(context);
        init();
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public MapView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        setClickable(true);
        setFocusable(true);
    }

    public BaiduMap getMap() {
        return map;
    }

    public void onResume() {
        resumed = true;
    }

    public void onPause() {
        resumed = false;
    }

    /** Drops the markers and info window; later taps are ignored. */
    public void onDestroy() {
        resumed = false;
        destroyed = true;
        map.clear();
    }

    public boolean isResumed() {
        return resumed;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (destroyed || !isEnabled()) {
            return false;
        }
        int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                tapPending = true;
                return true;
            case MotionEvent.ACTION_MOVE:
                if (Math.abs(event.getX() - downX) > slop || Math.abs(event.getY() - downY) > slop) {
                    tapPending = false;
                }
                return true;
            case MotionEvent.ACTION_UP:
                boolean tap = tapPending
                        && Math.abs(event.getX() - downX) <= slop
                        && Math.abs(event.getY() - downY) <= slop;
                tapPending = false;
                if (tap) {
                    performClick();
                    map.deliverTap(event.getX(), event.getY());
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                tapPending = false;
                return true;
            default:
                return true;
        }
    }

    /** The coordinate shown at view position (x, y) for the current map status. */
    public LatLng latLngAt(float x, float y) {
        MapStatus status = map.getMapStatus();
        double world = worldSize(status.zoom);
        double px = lngToX(status.target.longitude, world) + (x - getWidth() / 2f);
        double py = latToY(status.target.latitude, world) + (y - getHeight() / 2f);
        double lng = px / world * 360.0 - 180.0;
        lng = ((lng + 180.0) % 360.0 + 360.0) % 360.0 - 180.0;
        double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1.0 - 2.0 * py / world))));
        return new LatLng(lat, lng);
    }

    /** The view position at which the coordinate shows for the current map status. */
    public PointF screenPointOf(LatLng point) {
        MapStatus status = map.getMapStatus();
        double world = worldSize(status.zoom);
        double dx = lngToX(point.longitude, world) - lngToX(status.target.longitude, world);
        // take the shorter way round the antimeridian
        if (dx > world / 2) {
            dx -= world;
        } else if (dx < -world / 2) {
            dx += world;
        }
        double dy = latToY(point.latitude, world) - latToY(status.target.latitude, world);
        return new PointF((float) (getWidth() / 2f + dx), (float) (getHeight() / 2f + dy));
    }

    /** How far (pixels) from a marker's point a tap still hits it. */
    float markerReach() {
        return MARKER_REACH_DP * getResources().getDisplayMetrics().density;
    }

    private double worldSize(float zoom) {
        return TILE_DP * getResources().getDisplayMetrics().density * Math.pow(2, zoom);
    }

    private static double lngToX(double lng, double world) {
        return (lng + 180.0) / 360.0 * world;
    }

    private static double latToY(double lat, double world) {
        double clamped = Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, lat));
        double rad = Math.toRadians(clamped);
        double merc = Math.log(Math.tan(Math.PI / 4 + rad / 2));
        return (1.0 - merc / Math.PI) / 2.0 * world;
    }
}
