/*
 * Routes a sign-in entry by the roles read from the intent. A menuRole of CJZ or YZ shows the
 * class list fragment in this activity, while JS forwards to SignInMemberActivity and finishes.
 * Separately, a role of JZ forwards to SignInActivity with the child's id, school code and logo
 * id, then finishes.
 */
package com.altelix.aikanbaobei.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.altelix.aikanbaobei.R;
import com.altelix.aikanbaobei.ui.fragment.SignInClassFragment;

/**
 * 签到班级列表
 *
 */
public class SignInClassActivity extends SimpleFragmentActivity {
    @Override
    protected Fragment createFragment() {
        return new SignInClassFragment();
    }


    private Fragment fragment = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String menuRole = getIntent().getStringExtra("menuRole");
        String role = getIntent().getStringExtra("role");
        if ("CJZ".equals(menuRole) || "YZ".equals(menuRole)) {
            fragment = createFragment();
            addFragment(R.id.container, fragment);
        } else if ("JS".equals(menuRole)) {
            Intent i = new Intent(SignInClassActivity.this, SignInMemberActivity.class);
            i.putExtra("menuRole", menuRole);
            // The caller's schoolCode extra is passed on under the name sid.
            i.putExtra("sid", getIntent().getStringExtra("schoolCode"));
            startActivity(i);
            finish();
        }
        // This check is outside the menuRole chain, so it runs after whichever branch above was
        // taken; with menuRole JS and role JZ, both activities are started.
        if ("JZ".equals(role)) {
            Intent i = new Intent(SignInClassActivity.this, SignInActivity.class);
            i.putExtra("type", "0");// 学生标识
            i.putExtra("userId", getIntent().getStringExtra("childId"));
            i.putExtra("sid", getIntent().getStringExtra("schoolCode"));
            i.putExtra("logoId", getIntent().getStringExtra("logoId"));
            startActivity(i);
            finish();
        }
    }


}
