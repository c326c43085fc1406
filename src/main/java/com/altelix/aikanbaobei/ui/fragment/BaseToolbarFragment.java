/*
 * Base fragment that takes over the activity's shared toolbar and sends its home button to the
 * activity's back press. initToolbar must run first, since it stores the toolbar that the
 * menu-inflating setMenu needs.
 */
package com.altelix.aikanbaobei.ui.fragment;

import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.altelix.aikanbaobei.R;
import com.altelix.aikanbaobei.ui.activity.MainActivity;

public class BaseToolbarFragment extends Fragment {

    Toolbar toolbar = null;

    /**
     * Shows the activity's toolbar, writes the title into its own TextView and hides the action
     * bar's built-in title. The up arrow appears in every host except MainActivity. The host must
     * be an AppCompatActivity with an include_toolbar view.
     */
    protected Toolbar initToolbar(String title) {
        AppCompatActivity mAppCompatActivity = (AppCompatActivity) getActivity();
        toolbar = (Toolbar) mAppCompatActivity.findViewById(R.id.include_toolbar);
        toolbar.setVisibility(View.VISIBLE);
        TextView titleText = (TextView) toolbar.findViewById(R.id.titleText);
        titleText.setText(title);
        mAppCompatActivity.setSupportActionBar(toolbar);
        ActionBar actionBar = mAppCompatActivity.getSupportActionBar();
        if (actionBar != null) {
            if (getActivity() instanceof MainActivity)
                actionBar.setDisplayHomeAsUpEnabled(false);
            else
                actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
        }
        return toolbar;
    }

    protected void setTitleText(String title) {
        TextView titleText = (TextView) getActivity().findViewById(R.id.titleText);
        titleText.setText(title);
    }

    /**
     * Does nothing until initToolbar has run, since toolbar is still null before then.
     */
    protected void setMenu(int menuId, Toolbar.OnMenuItemClickListener listener) {
        if (toolbar != null) {
            setHasOptionsMenu(true);
            toolbar.inflateMenu(menuId);
            toolbar.setOnMenuItemClickListener(listener);
        }
    }

    protected void setMenu() {
        setHasOptionsMenu(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The home item triggers the back press and is then still passed to the
                // superclass.
                getActivity().onBackPressed();
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }



}
