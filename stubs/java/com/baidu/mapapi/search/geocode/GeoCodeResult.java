/*
 * Stand-in for the Baidu search SDK's GeoCodeResult (not served by any registry): the answer type
 * of a forward (address to point) geocode. The stand-in GeoCoder only does reverse geocoding, so
 * it never produces one; the type exists for OnGetGeoCoderResultListener.
 */
package com.baidu.mapapi.search.geocode;

import com.baidu.mapapi.search.core.SearchResult;

public class GeoCodeResult extends SearchResult {

    public GeoCodeResult() {
        super(ERRORNO.RESULT_NOT_FOUND);
    }
}
