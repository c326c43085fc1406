/*
 * Shows a SchoolIntrodueceFragment for one school, built from the name, code and editable flag
 * that start puts in the intent, and passes activity results to it. start uses startActivity, so
 * no result returns to the caller.
 */
package com.altelix.aikanbaobei.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.altelix.aikanbaobei.R;
import com.altelix.aikanbaobei.ui.fragment.SchoolIntrodueceFragment;

public class SchoolIntroduceActivity extends SimpleFragmentActivity  {

    private String schoolName;
    private String schoolCode;
    private boolean editable;
    Fragment fragment;

    private static final String EXTRA_EDITABLE = "editable";
    private static final String EXTRA_SCHOOL_NAME = "schoolName";
    /**
     * Public, so code outside this class can use the same key for the school code extra.
     */
    public static final String EXTRA_SCHOOL_CODE = "schoolCode";

    public static void start(Context context, String schoolName, String schoolCode,boolean editable) {
        Intent intent = new Intent(context, SchoolIntroduceActivity.class);
        intent.putExtra(EXTRA_EDITABLE,editable);
        intent.putExtra(EXTRA_SCHOOL_CODE, schoolCode);
        intent.putExtra(EXTRA_SCHOOL_NAME, schoolName);
        context.startActivity(intent);
    }

    @Override
    protected Fragment createFragment() {
        return fragment;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        schoolName = getIntent().getStringExtra(EXTRA_SCHOOL_NAME);
        schoolCode  = getIntent().getStringExtra(EXTRA_SCHOOL_CODE);
        // editable defaults to false when the extra is absent.
        editable = getIntent().getBooleanExtra(EXTRA_EDITABLE,false);

        fragment = SchoolIntrodueceFragment.getInstance(schoolName,schoolCode,editable);

        addFragment(R.id.container, createFragment());
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results go only to the fragment; the superclass onActivityResult is not called here.
        fragment.onActivityResult(requestCode, resultCode, data);

    }
}
