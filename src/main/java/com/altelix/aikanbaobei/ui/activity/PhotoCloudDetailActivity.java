/*
 * Pages through a list of photo cloud entries with one PhotoCloudDetailFragment per item, starting
 * at the position passed in the intent. The static currentPositionPC follows the selected page.
 * Fragments report deletions through ref4Del, which drops the entry, rebuilds the pager and closes
 * the screen once nothing is left.
 */
package com.altelix.aikanbaobei.ui.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;

import com.altelix.aikanbaobei.R;
import com.altelix.aikanbaobei.models.response.PhotoCloud;
import com.altelix.aikanbaobei.ui.fragment.PhotoCloudDetailFragment;

import java.util.List;

public class PhotoCloudDetailActivity extends SimpleFragmentActivity implements PhotoCloudDetailFragment.Refresh {

    private ViewPager viewPager ;
    private int position;
    private List<PhotoCloud> photoCloudList;
    public static int currentPositionPC = 0; // 当前显示的页面位置
    public FragmentStatePagerAdapter adapter;
    @Override
    protected Fragment createFragment() {
        // Returns null because this screen sets its own layout and never calls addFragment.
        return null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_big_image);

        photoCloudList = (List<PhotoCloud>) getIntent().getSerializableExtra("phList");
        position = getIntent().getIntExtra("position", 0) ;

        viewPager = (ViewPager) findViewById(R.id.viewPager);
        adapter = new ViewPagerFAdapter(getSupportFragmentManager());
        viewPager.setAdapter(adapter);
        viewPager.setCurrentItem(position);

        // Seeded here because the page listener is registered only after setCurrentItem, so it
        // never reports the starting page.
        PhotoCloudDetailActivity.currentPositionPC = position;
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                PhotoCloudDetailActivity.currentPositionPC = position;
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    @Override
    public void ref4Del(final int position) {
        // Removing at the given index shifts later entries down by one; for example, deleting
        // index 1 of [a, b, c] leaves [a, c].
        photoCloudList.remove(position);
        if (photoCloudList.size() == 0){
            finish();
        }
        adapter.notifyDataSetChanged();
    }

    private class ViewPagerFAdapter extends FragmentStatePagerAdapter {
        public ViewPagerFAdapter(FragmentManager fm) {
            super(fm);
        }


        @Override
        public Fragment getItem(int position) {

            return PhotoCloudDetailFragment.newInstance(photoCloudList.get(position),position);
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes the adapter treat every page as gone on notifyDataSetChanged.
            // Pages are then rebuilt from the list with fresh indices instead of still showing the
            // removed entry.
            return POSITION_NONE;
        }

        @Override
        public int getCount() {
            return photoCloudList.size();
        }
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
