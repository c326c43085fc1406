/*
 * Returns the device's position to the caller as a BDLocation in the "data" extra. onCreate takes
 * the newest last-known fix among the enabled providers. If there is none, it asks the first
 * enabled provider for a single update; if no provider is enabled, it shows a toast and finishes
 * with RESULT_CANCELED. onLocationChanged converts the fix, sets RESULT_OK and finishes, and
 * onDestroy removes the listener so a pending update is dropped.
 */
package com.altelix.aikanbaobei.ui.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.widget.Toast;

import com.baidu.location.BDLocation;

/**
 * 定位：取设备的当前位置，以 BDLocation 放在 "data" 中返回
 */
public class BaiduLocationActivity extends Activity implements LocationListener {

    private LocationManager locationManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        Location best = null;
        for (String provider : locationManager.getProviders(true)) {
            Location last = locationManager.getLastKnownLocation(provider);
            // The newest fix by time wins; for example, fixes taken at times 100 and 250 select
            // the one at 250.
            if (last != null && (best == null || last.getTime() > best.getTime())) {
                best = last;
            }
        }
        if (best != null) {
            onLocationChanged(best);
        } else if (!locationManager.getProviders(true).isEmpty()) {
            // A null looper delivers the callback on the calling thread, which here is the main
            // thread.
            locationManager.requestSingleUpdate(locationManager.getProviders(true).get(0), this, null);
        } else {
            Toast.makeText(this, "无法定位，请打开位置服务", Toast.LENGTH_SHORT).show();
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        BDLocation bdLocation = new BDLocation();
        bdLocation.setLatitude(location.getLatitude());
        bdLocation.setLongitude(location.getLongitude());
        // The fix's accuracy in metres becomes the BDLocation radius.
        bdLocation.setRadius(location.getAccuracy());
        Intent data = new Intent();
        data.putExtra("data", bdLocation);
        setResult(RESULT_OK, data);
        finish();
    }

    @Override
    protected void onDestroy() {
        locationManager.removeUpdates(this);
        super.onDestroy();
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}
