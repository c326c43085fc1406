/*
 * Hosts a single ClassAddFragment: onCreate builds it through createFragment, keeps the reference
 * in the fragment field and adds it to the container view.
 */
package com.altelix.aikanbaobei.ui.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.altelix.aikanbaobei.R;
import com.altelix.aikanbaobei.ui.fragment.ClassAddFragment;

public class ClassAddActivity extends SimpleFragmentActivity {
    private Fragment fragment = null;


    @Override
    protected Fragment createFragment() {
        return new ClassAddFragment();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        fragment = createFragment();
        addFragment(R.id.container, fragment);
    }

}
