/*
 * Hosts BabyEvaluationSignUpFragment in the container set up by SimpleFragmentActivity;
 * addFragment skips the add when the container already holds a fragment, for example after
 * recreation.
 */
package com.altelix.aikanbaobei.ui.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.altelix.aikanbaobei.R;
import com.altelix.aikanbaobei.ui.fragment.BabyEvaluationSignUpFragment;

/**
 * 宝贝评选：报名详情（TO_GRID）、报名及修改（TO_SIGN_UP、TO_NAME）
 */
public class BabyEvaluationSignUpActivity extends SimpleFragmentActivity {
    @Override
    protected Fragment createFragment() {
        return new BabyEvaluationSignUpFragment();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addFragment(R.id.container, createFragment());
    }
}
