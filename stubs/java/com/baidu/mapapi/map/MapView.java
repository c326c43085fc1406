/*
 * Stand-in for the Baidu map SDK's MapView (not served by any registry): a plain view that holds
 * a BaiduMap (status, markers, info window, listeners). It draws a plain opaque background (no
 * tiles), each marker where its coordinate falls (its icon standing on the point, or a solid dot),
 * and the info window's view above its point. A tap on the view (touch down and up without moving
 * past the touch slop) on the info window goes to its view; elsewhere it is handed to the map,
 * which turns it into a marker click or a map click. Screen positions and coordinates are converted
 * with a Web Mercator projection around the map status centre, with a 256dp world at zoom 0.
 */
package com.baidu.mapapi.map;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.baidu.mapapi.model.LatLng;

public class MapView extends View {

    private static final double MAX_LATITUDE = 85.05112878;
    private static final float TILE_DP = 256f;
    private static final float MARKER_REACH_DP = 24f;
    private static final float DOT_DP = 6f;
    private static final int LAND = 0xFFE9E5DC;
    private static final int DOT = 0xFFD93025;

    private final BaiduMap map = new BaiduMap(this);
    private boolean resumed;
    private boolean destroyed;
    private boolean tapPending;
    private float downX;
    private float downY;
    private final Paint dot = new Paint(Paint.ANTI_ALIAS_FLAG);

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
        setBackgroundColor(LAND);
        dot.setColor(DOT);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (Marker marker : map.getMarkers()) {
            PointF p = screenPointOf(marker.getPosition());
            BitmapDescriptor descriptor = marker.getIcon();
            Drawable icon = descriptor == null ? null : getContext().getDrawable(descriptor.getResourceId());
            if (icon == null) {
                canvas.drawCircle(p.x, p.y, DOT_DP * getResources().getDisplayMetrics().density, dot);
            } else {
                int left = Math.round(p.x - icon.getIntrinsicWidth() / 2f);
                int bottom = Math.round(p.y);
                icon.setBounds(left, bottom - icon.getIntrinsicHeight(), left + icon.getIntrinsicWidth(), bottom);
                icon.draw(canvas);
            }
        }
        InfoWindow window = map.getInfoWindow();
        if (window != null) {
            Rect r = infoWindowBounds(window);
            canvas.save();
            canvas.translate(r.left, r.top);
            window.getView().draw(canvas);
            canvas.restore();
        }
    }

    /** Where the info window's view shows: centred above its point, raised by its y offset. */
    private Rect infoWindowBounds(InfoWindow window) {
        View v = window.getView();
        int unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        v.measure(unspecified, unspecified);
        v.layout(0, 0, v.getMeasuredWidth(), v.getMeasuredHeight());
        PointF p = screenPointOf(window.getPosition());
        int left = Math.round(p.x - v.getWidth() / 2f);
        int bottom = Math.round(p.y) + window.getYOffset();
        return new Rect(left, bottom - v.getHeight(), left + v.getWidth(), bottom);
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
                    InfoWindow window = map.getInfoWindow();
                    if (window != null && infoWindowBounds(window).contains((int) event.getX(), (int) event.getY())) {
                        window.getView().performClick();
                    } else {
                        map.deliverTap(event.getX(), event.getY());
                    }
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
