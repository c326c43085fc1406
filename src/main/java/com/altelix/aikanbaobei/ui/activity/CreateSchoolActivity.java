/*
 * Hosts a CreateSchoolFragment configured from the launching intent. Callers use the static start
 * method, which packs an edit-permission flag, a school code and a role code as extras and carries
 * the from value as the intent action. onCreate unpacks these into fields before createFragment
 * reads them, so that order must hold. Activity results are passed on to the hosted fragment.
 */
package com.altelix.aikanbaobei.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.altelix.aikanbaobei.R;
import com.altelix.aikanbaobei.ui.fragment.BaiduMapFragment;
import com.altelix.aikanbaobei.ui.fragment.CreateSchoolFragment;

/**
 * 创建学校
 */
public class CreateSchoolActivity extends SimpleFragmentActivity implements BaiduMapFragment.OnFragmentInteractionListener {
    public static final String EXTRA_HAS_EDIT_ROLE = "hasEditRole";
    private static final String EXTRA_SCHOOL_CODE = "schoolCode";
    private static final String EXTRA_ROLE_CODE = "roleCode";
    private Fragment fragment = null;

    private boolean hasEditRole = false;
    private String from = null;
    private String schoolCode = null;
    private String roleCode = null;

    /**
     * The from value is stored with setAction rather than as an extra, so onCreate reads it back
     * with getAction.
     */
    public static void start(Context context, boolean hasEditRole, String from,String schoolCode,String roleCode) {
        Intent intent = new Intent(context, CreateSchoolActivity.class);
        intent.setAction(from);
        intent.putExtra(EXTRA_HAS_EDIT_ROLE, hasEditRole);
        intent.putExtra(EXTRA_SCHOOL_CODE, schoolCode);
        intent.putExtra(EXTRA_ROLE_CODE, roleCode);
        context.startActivity(intent);
    }



    @Override
    protected Fragment createFragment() {
        // Reads the four fields filled in onCreate; calling it before they are set would pass
        // false and nulls to the fragment.
        return CreateSchoolFragment.start(hasEditRole, from,schoolCode,roleCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing flag reads as false, and missing codes or action read as null.
        hasEditRole = getIntent().getBooleanExtra(EXTRA_HAS_EDIT_ROLE, false);
        from = getIntent().getAction();
        schoolCode=getIntent().getStringExtra(EXTRA_SCHOOL_CODE);
        roleCode=getIntent().getStringExtra(EXTRA_ROLE_CODE);

        fragment = createFragment();
        addFragment(R.id.container, fragment);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The fragment sees each result before the superclass handling.
        fragment.onActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onFragmentInteraction(double longitude, double latitude, String address) {

    }
}
