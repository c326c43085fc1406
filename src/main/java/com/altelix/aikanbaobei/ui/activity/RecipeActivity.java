/*
 * Shows a RecipeFragment built from the school code and "menuRole" extras, and passes activity
 * results on to it.
 */
package com.altelix.aikanbaobei.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.altelix.aikanbaobei.R;
import com.altelix.aikanbaobei.ui.fragment.RecipeFragment;

public class RecipeActivity extends SimpleFragmentActivity {
    private static final String EXTRA_SCHOOL_CODE = "schoolCode";
    private static final String EXTRA_ROLE = "menuRole";
    private String schoolCode = null;
    private String role = null;
    Fragment fragment;

    @Override
    protected Fragment createFragment() {
        return fragment;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        schoolCode = getIntent().getStringExtra(EXTRA_SCHOOL_CODE);
        role = getIntent().getStringExtra(EXTRA_ROLE);
        // Built before addFragment because createFragment only returns this field; calling it
        // earlier would yield null.
        fragment = RecipeFragment.newInstance(schoolCode, role);
        addFragment(R.id.container, createFragment());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // The fragment sees each result first, and then the superclass handles it as well.
        fragment.onActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }
}
