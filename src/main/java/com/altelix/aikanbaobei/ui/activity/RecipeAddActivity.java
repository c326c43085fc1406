/*
 * Hosts a RecipeAddFragment for the school code given to start, and forwards activity results to
 * that fragment.
 */
package com.altelix.aikanbaobei.ui.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.altelix.aikanbaobei.R;
import com.altelix.aikanbaobei.ui.fragment.RecipeAddFragment;

public class RecipeAddActivity extends SimpleFragmentActivity {

    private static final String EXTRA_SCHOOL_CODE = "schoolCode";
    private String schoolCode = null;

    RecipeAddFragment fragment = null;

    /**
     * The context must be an Activity, since it is cast to launch for a result that comes back
     * under the given request code.
     */
    public static void start(Context context, String schoolCode, int request) {
        Intent intent = new Intent(context, RecipeAddActivity.class);
        intent.putExtra(EXTRA_SCHOOL_CODE, schoolCode);
        ((Activity) context).startActivityForResult(intent, request);

    }

    @Override
    protected Fragment createFragment() {
        // Creates and keeps the fragment, so schoolCode must already be read from the intent when
        // this runs.
        fragment = RecipeAddFragment.newInstance(schoolCode);
        return fragment;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        schoolCode = getIntent().getStringExtra(EXTRA_SCHOOL_CODE);
        addFragment(R.id.container, createFragment());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Relies on createFragment having stored the fragment during onCreate.
        fragment.onActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }
}
