/*
 * Shows CourseScheduleFragment in the standard toolbar-and-container layout, adding it only when
 * the container is empty.
 */
package com.altelix.aikanbaobei.ui.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.altelix.aikanbaobei.R;
import com.altelix.aikanbaobei.ui.fragment.CourseScheduleFragment;

/**
 * 课程表
 */
public class CourseScheduleActivity extends SimpleFragmentActivity {
    @Override
    protected Fragment createFragment() {
        return new CourseScheduleFragment();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addFragment(R.id.container, createFragment());
    }
}
