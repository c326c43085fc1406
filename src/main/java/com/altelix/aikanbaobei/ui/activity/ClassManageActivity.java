/*
 * Routes by the menuRole extra. For the CJZ or YZ role codes it hosts a ClassManageFragment. For
 * JS it forwards to ClassMemberManageActivity, passing the role on and the schoolCode extra under
 * the key "sid", then closes itself.
 */
package com.altelix.aikanbaobei.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.altelix.aikanbaobei.R;
import com.altelix.aikanbaobei.ui.fragment.ClassManageFragment;

public class ClassManageActivity extends SimpleFragmentActivity {
    private Fragment fragment = null;


    @Override
    protected Fragment createFragment() {
        return new ClassManageFragment();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Any other role value, or a missing extra, leaves this activity with neither a fragment
        // nor a redirect.
        String menuRole = getIntent().getStringExtra("menuRole");
        if ("CJZ".equals(menuRole)||"YZ".equals(menuRole)) {
            fragment = createFragment();
            addFragment(R.id.container, fragment);
        } else if ("JS".equals(menuRole)) {
            Intent i = new Intent(this, ClassMemberManageActivity.class);
            i.putExtra("menuRole", menuRole);
            i.putExtra("sid", getIntent().getStringExtra("schoolCode"));
            startActivity(i);
            // Finishing here keeps this screen off the back stack, so Back from the member screen
            // does not return to it.
            finish();
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results reach the hosted fragment before the normal handling.
        fragment.onActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }
}
