/*
 * Stand-in for the Baidu map SDK's BaiduMap (not served by any registry): the state behind a
 * MapView. It keeps the map status (centre and zoom), the markers added with addOverlay, the
 * info window last shown, the my-location data and the click listeners. MapView hands it each
 * tap: a tap on a marker goes to the marker listener first; a tap it does not take (returns
 * false) or that hits no marker goes to the map listener with the point worked out from the
 * status. MapView draws the markers and the info window.
 */
package com.baidu.mapapi.map;

import android.graphics.PointF;

import com.baidu.mapapi.model.LatLng;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BaiduMap {

    /** Zoom shown before the app sets one. */
    static final float DEFAULT_ZOOM = 12f;

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng point);

        boolean onMapPoiClick(MapPoi poi);
    }

    private final MapView mapView;
    private final List<Marker> markers = new ArrayList<>();
    private MapStatus mapStatus = new MapStatus(new LatLng(0, 0), DEFAULT_ZOOM);
    private InfoWindow infoWindow;
    private boolean myLocationEnabled;
    private MyLocationData locationData;
    private OnMarkerClickListener markerClickListener;
    private OnMapClickListener mapClickListener;

    BaiduMap(MapView mapView) {
        this.mapView = mapView;
    }

    /** Applies the update at once (there is no animation to run). */
    public void animateMapStatus(MapStatusUpdate update) {
        if (update == null) {
            return;
        }
        mapStatus = update.applyTo(mapStatus);
        mapView.invalidate();
    }

    public MapStatus getMapStatus() {
        return mapStatus;
    }

    /** Adds the overlay described by the options; for MarkerOptions the result is a Marker. */
    public Overlay addOverlay(OverlayOptions options) {
        if (options == null) {
            throw new IllegalArgumentException("options must not be null");
        }
        Overlay overlay = options.newOverlay();
        if (overlay instanceof Marker) {
            markers.add((Marker) overlay);
        }
        mapView.invalidate();
        return overlay;
    }

    /** The markers currently on the map, oldest first. */
    public List<Marker> getMarkers() {
        return Collections.unmodifiableList(new ArrayList<>(markers));
    }

    /** Removes every marker and the info window. */
    public void clear() {
        markers.clear();
        infoWindow = null;
        mapView.invalidate();
    }

    /** Keeps the info window (replacing any earlier one) so its view can be reached later. */
    public void showInfoWindow(InfoWindow infoWindow) {
        this.infoWindow = infoWindow;
        mapView.invalidate();
    }

    /** The info window last shown, or null if none is shown. */
    public InfoWindow getInfoWindow() {
        return infoWindow;
    }

    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
    }

    public boolean isMyLocationEnabled() {
        return myLocationEnabled;
    }

    public void setMyLocationData(MyLocationData data) {
        locationData = data;
    }

    public MyLocationData getLocationData() {
        return locationData;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mapClickListener = listener;
    }

    /**
     * Delivers a tap at view position (x, y). The newest marker within reach of the tap goes to
     * the marker listener; if that returns true the tap is taken, otherwise (or when no marker is
     * hit) the map listener gets the tapped point.
     */
    void deliverTap(float x, float y) {
        if (markerClickListener != null) {
            float reach = mapView.markerReach();
            List<Marker> current = new ArrayList<>(markers);
            for (int i = current.size() - 1; i >= 0; i--) {
                Marker marker = current.get(i);
                PointF p = mapView.screenPointOf(marker.getPosition());
                float dx = p.x - x;
                float dy = p.y - y;
                if (dx * dx + dy * dy <= reach * reach) {
                    if (markerClickListener.onMarkerClick(marker)) {
                        return;
                    }
                    break;
                }
            }
        }
        if (mapClickListener != null) {
            mapClickListener.onMapClick(mapView.latLngAt(x, y));
        }
    }
}
