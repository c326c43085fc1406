/*
 * Shows SchoolMomentFragment in the standard toolbar-and-container layout, adding it only when the
 * container is empty.
 */
package com.altelix.aikanbaobei.ui.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.altelix.aikanbaobei.R;
import com.altelix.aikanbaobei.ui.fragment.SchoolMomentFragment;

/**
 * 校园风采
 */
public class SchoolMomentActivity extends SimpleFragmentActivity {

    @Override
    protected Fragment createFragment() {
        return new SchoolMomentFragment();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addFragment(R.id.container, createFragment());
    }
}
