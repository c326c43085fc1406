/*
 * Stand-in for the Baidu map SDK's MapStatus (not served by any registry): the centre point
 * and zoom level the map shows. A status built with a field left unset (target null, zoom NaN)
 * keeps the map's current value for that field when it is applied.
 */
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

public final class MapStatus {

    /** Centre of the map, or null when this status does not change it. */
    public final LatLng target;
    /** Zoom level, or NaN when this status does not change it. */
    public final float zoom;

    MapStatus(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }

    /** Combines this status with the current one: the fields set here win. */
    MapStatus over(MapStatus current) {
        LatLng newTarget = target != null ? target : current.target;
        float newZoom = !Float.isNaN(zoom) ? zoom : current.zoom;
        return new MapStatus(newTarget, newZoom);
    }

    @Override
    public String toString() {
        return "MapStatus(target=" + target + ", zoom=" + zoom + ")";
    }

    public static final class Builder {
        private LatLng target;
        private float zoom = Float.NaN;

        public Builder() {
        }

        public Builder target(LatLng target) {
            this.target = target;
            return this;
        }

        public Builder zoom(float zoom) {
            this.zoom = zoom;
            return this;
        }

        public MapStatus build() {
            return new MapStatus(target, zoom);
        }
    }
}
