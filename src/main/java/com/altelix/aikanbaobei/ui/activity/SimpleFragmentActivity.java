/*
 * Base screen that inflates the single-container layout and maps the toolbar home button to back
 * navigation. Subclasses call super.onCreate first, so the layout containing R.id.container is
 * set, and then call addFragment with their fragment.
 */
package com.altelix.aikanbaobei.ui.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

import com.altelix.aikanbaobei.R;

/**
 * 一个工具栏加一个 Fragment 的页面
 */
public abstract class SimpleFragmentActivity extends AppCompatActivity {

    protected abstract Fragment createFragment();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment);
    }

    /**
     * 容器中还没有 Fragment 时才加入
     */
    protected void addFragment(int containerId, Fragment fragment) {
        FragmentManager fm = getSupportFragmentManager();
        // After recreation the restored fragment already fills the container, so the new instance
        // is not added and no duplicate appears.
        if (fragment != null && fm.findFragmentById(containerId) == null) {
            fm.beginTransaction().add(containerId, fragment).commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The home button is consumed here and acts like the back key.
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
