/*
 * Hosts SchoolVideoSettingFragment, set up with a school code and a channel-edit flag. Callers
 * launch it through start, which packs both values into the intent. onCreate reads them back into
 * fields and only then calls createFragment, so the fragment gets the passed values rather than
 * the null and false defaults.
 */
package com.altelix.aikanbaobei.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.altelix.aikanbaobei.R;
import com.altelix.aikanbaobei.ui.fragment.SchoolVideoSettingFragment;

public class SchoolVideoSettingActivity extends SimpleFragmentActivity {
    private static final String EXTRA_SCHOOL_CODE = "schoolCode";
    private static final String EXTRA_CAN_EDIT_CHANNEL =  "canEditChannel";

    public static void start(Context context, String schoolCode, boolean canEditChannel) {
        Intent intent = new Intent(context, SchoolVideoSettingActivity.class);
        intent.putExtra(EXTRA_SCHOOL_CODE, schoolCode);
        intent.putExtra(EXTRA_CAN_EDIT_CHANNEL, canEditChannel);
        context.startActivity(intent);
    }

    String schoolCode = null;
    private boolean canEditChannel = false;

    @Override
    protected Fragment createFragment() {
        return SchoolVideoSettingFragment.newInstance(schoolCode, canEditChannel);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        schoolCode = getIntent().getStringExtra(EXTRA_SCHOOL_CODE);
        // A missing extra yields false, so editing stays off unless the caller asked for it.
        canEditChannel = getIntent().getBooleanExtra(EXTRA_CAN_EDIT_CHANNEL, false);
        addFragment(R.id.container, createFragment());
    }


}
