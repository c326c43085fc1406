/*
 * Shows a map fragment, created with two null arguments and two true flags, and listens to it.
 * When the fragment reports a picked location, the activity packs longitude, latitude and address
 * into an intent, returns it to its caller as an OK result and closes.
 */
package com.altelix.aikanbaobei.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.altelix.aikanbaobei.R;
import com.altelix.aikanbaobei.ui.fragment.BaiduMapFragment;

public class BaiduMapActivity extends SimpleFragmentActivity implements BaiduMapFragment.OnFragmentInteractionListener {
    @Override
    protected Fragment createFragment() {
        return BaiduMapFragment.newInstance(null, null, true, true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addFragment(R.id.container, createFragment());
    }

    @Override
    public void onFragmentInteraction(double longitude, double latitude, String address) {
        Intent intent = new Intent();
        intent.putExtra("longitude", longitude);
        intent.putExtra("latitude", latitude);
        intent.putExtra("addrss", address);
        // The caller receives this result only if it launched the activity with
        // startActivityForResult; finish then hands it back.
        setResult(RESULT_OK, intent);
        this.finish();
    }
}
