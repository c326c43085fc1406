/*
 * Opens a FindDetailFragment for one school taken from the serializable "school" extra, passing
 * its name, code, phone, star and state.
 */
package com.altelix.aikanbaobei.ui.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.altelix.aikanbaobei.R;
import com.altelix.aikanbaobei.models.School;
import com.altelix.aikanbaobei.ui.fragment.FindDetailFragment;

public class FindDetailActivity extends SimpleFragmentActivity {
    private School school;

    @Override
    protected Fragment createFragment() {
        return FindDetailFragment.newInstance(school.name, school.schoolCode, school.schoolPhone, school.star, school.state);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must be read before createFragment runs, since that method dereferences school.
        school= (School) getIntent().getSerializableExtra("school");
        addFragment(R.id.container, createFragment());
    }
}
