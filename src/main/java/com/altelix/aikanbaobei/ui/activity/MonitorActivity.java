/*
 * Hosts a MonitorFragment in the shared container and routes back presses to whichever
 * BackHandledFragment last registered itself. onCreate reads the school code, role and child id
 * extras plus the intent action before building the fragment, because createFragment passes those
 * fields straight to MonitorFragment.start.
 */
package com.altelix.aikanbaobei.ui.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;

import com.altelix.aikanbaobei.R;
import com.altelix.aikanbaobei.ui.fragment.BackHandledFragment;
import com.altelix.aikanbaobei.ui.fragment.MonitorFragment;

public class MonitorActivity extends SimpleFragmentActivity implements BackHandledFragment.BackHandledInterface {
    private String schoolCode;
    private String role;
    private String childId;
    /**
     * Intent action handed to the fragment. It is replaced with "qryVideoInfo" when the launching
     * intent carries no action or an empty one.
     */
    private String action = null;
    @Override
    protected Fragment createFragment() {
        return MonitorFragment.start(schoolCode, role, childId, action);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        schoolCode = getIntent().getStringExtra("schoolCode");
        role = getIntent().getStringExtra("role");
        childId = getIntent().getStringExtra("childId");
        Log.e("action",""+action);
        action = getIntent().getAction();
        Log.e("action",""+action);
        if (TextUtils.isEmpty(action))
            action = "qryVideoInfo";
        addFragment(R.id.container, createFragment());
    }

    //后退键
    private BackHandledFragment mBackHandedFragment;
    @Override
    public void setSelectedFragment(BackHandledFragment selectedFragment) {
        this.mBackHandedFragment = selectedFragment;
    }
    @Override
    public void onBackPressed() {
        // A registered fragment that returns true from onBackPressed consumes the key. With no
        // fragment registered, or when it returns false, the activity's default back handling
        // runs.
        if(mBackHandedFragment == null || !mBackHandedFragment.onBackPressed()){
            super.onBackPressed();
        }
    }

}
