/*
 * Base for screens that switch between several fragments; it keeps the support FragmentManager and
 * a name-to-fragment map for subclasses to fill.
 */
package com.altelix.aikanbaobei.ui.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;

import java.util.HashMap;
import java.util.Map;

/**
 * 用菜单切换多个 Fragment 的页面基类
 */
public class BaseFragmentActivity extends AppCompatActivity {

    protected FragmentManager fragmentManager;
    protected Map<String, Fragment> fragmentMap = new HashMap<String, Fragment>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The manager is fetched before super.onCreate, so it is already set when the rest of
        // creation runs.
        fragmentManager = getSupportFragmentManager();
        super.onCreate(savedInstanceState);
    }
}
