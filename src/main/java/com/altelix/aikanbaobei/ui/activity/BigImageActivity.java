/*
 * Displays a swipeable pager of full-size images. The launching intent supplies a serializable
 * list of file ids and a start position, and the inner adapter builds one BigImageFragment per id,
 * passing the id and its index. The page count is the list size.
 */
package com.altelix.aikanbaobei.ui.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;

import com.altelix.aikanbaobei.R;
import com.altelix.aikanbaobei.ui.fragment.BigImageFragment;

import java.util.List;

public class BigImageActivity extends SimpleFragmentActivity {
    private ViewPager viewPager;
    private FragmentStatePagerAdapter adapter;
    private List<String> fileIdList;
    private int position;

    @Override
    protected Fragment createFragment() {
        // Returns null because onCreate sets its own layout and pager instead of adding one hosted
        // fragment.
        return null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_big_image);

        fileIdList = (List<String>) getIntent().getSerializableExtra("fileIdList");
        // With no position extra the pager opens on the first image, index 0.
        position = getIntent().getIntExtra("position", 0);
        viewPager = (ViewPager) findViewById(R.id.viewPager);
        adapter = new ViewPagerFAdapter(getSupportFragmentManager());
        viewPager.setAdapter(adapter);
        viewPager.setCurrentItem(position);
    }

    private class ViewPagerFAdapter extends FragmentStatePagerAdapter {

        public ViewPagerFAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return BigImageFragment.newInstance(fileIdList.get(position), position);
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes the pager treat every page as changed whenever
            // notifyDataSetChanged runs, so pages are rebuilt rather than kept.
            return POSITION_NONE;
        }

        @Override
        public int getCount() {
            return fileIdList.size();
        }
    }
}
