/*
 * Stand-in for the Baidu search SDK's GeoCoder (not served by any registry). There is no address
 * service here: reverseGeoCode answers, through a post to the main thread, with the point it was
 * given and an address text made from that point's coordinates (e.g. "39.908823°N, 116.397470°E").
 * A missing or impossible point answers RESULT_NOT_FOUND.
 */
package com.baidu.mapapi.search.geocode;

import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.SearchResult;

import java.util.Locale;

public class GeoCoder {

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private OnGetGeoCoderResultListener listener;
    private boolean destroyed;

    private GeoCoder() {
    }

    public static GeoCoder newInstance() {
        return new GeoCoder();
    }

    public void setOnGetGeoCodeResultListener(OnGetGeoCoderResultListener listener) {
        this.listener = listener;
    }

    /**
     * Starts a reverse geocode; the listener set at answer time gets the result on the main
     * thread. Returns false (and answers nothing) once destroyed or when option is null.
     */
    public boolean reverseGeoCode(ReverseGeoCodeOption option) {
        if (destroyed || option == null) {
            return false;
        }
        final ReverseGeoCodeResult result = answer(option.getLocation());
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                OnGetGeoCoderResultListener l = listener;
                if (!destroyed && l != null) {
                    l.onGetReverseGeoCodeResult(result);
                }
            }
        });
        return true;
    }

    /** Drops the listener and any answer not yet delivered. */
    public void destroy() {
        destroyed = true;
        listener = null;
        mainHandler.removeCallbacksAndMessages(null);
    }

    private static ReverseGeoCodeResult answer(LatLng point) {
        if (point == null
                || Double.isNaN(point.latitude) || Double.isNaN(point.longitude)
                || Math.abs(point.latitude) > 90 || Math.abs(point.longitude) > 180) {
            return new ReverseGeoCodeResult(SearchResult.ERRORNO.RESULT_NOT_FOUND, point, null);
        }
        String address = String.format(Locale.US, "%.6f\u00B0%s, %.6f\u00B0%s",
                Math.abs(point.latitude), point.latitude >= 0 ? "N" : "S",
                Math.abs(point.longitude), point.longitude >= 0 ? "E" : "W");
        return new ReverseGeoCodeResult(SearchResult.ERRORNO.NO_ERROR, point, address);
    }
}
