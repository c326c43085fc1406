/*
 * Hosts SettingBasicFragment and hands every activity result to that fragment before the default
 * handling runs.
 */
package com.altelix.aikanbaobei.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.altelix.aikanbaobei.R;
import com.altelix.aikanbaobei.ui.fragment.SettingBasicFragment;

/**
 * 设置基本信息
 *
 */
public class SettingBasicActivity extends SimpleFragmentActivity {

    /**
     * Set in onCreate; onActivityResult relies on it being non-null.
     */
    Fragment fragment;

    @Override
    protected Fragment createFragment() {
        return new SettingBasicFragment();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        fragment = createFragment();
        addFragment(R.id.container, fragment);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The result is passed to the fragment instance created in onCreate, and then to the
        // activity's own default handling.
        fragment.onActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }
}
