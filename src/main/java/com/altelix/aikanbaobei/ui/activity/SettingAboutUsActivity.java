/*
 * Shows the about-us settings screen by building a SettingAboutUsFragment in createFragment and
 * handing it to addFragment with R.id.container once the base onCreate has run.
 */
package com.altelix.aikanbaobei.ui.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.altelix.aikanbaobei.R;
import com.altelix.aikanbaobei.ui.fragment.SettingAboutUsFragment;

/**
 * 设置关于我们
 *
 */
public class SettingAboutUsActivity extends SimpleFragmentActivity {

    @Override
    protected Fragment createFragment() {
        return new SettingAboutUsFragment();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addFragment(R.id.container, createFragment());
    }
}
