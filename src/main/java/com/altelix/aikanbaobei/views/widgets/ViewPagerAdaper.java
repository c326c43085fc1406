/*
 * Pager adapter whose page count and page names come from the supplied string list. Every page is
 * a new, empty Fragment, so the list only supplies names and the number of pages.
 */
package com.altelix.aikanbaobei.views.widgets;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.List;

/**
 * viewPager适配器
 * 
 * 
 */
public class ViewPagerAdaper extends FragmentPagerAdapter {

	private List<String> datas;

	public ViewPagerAdaper(FragmentManager fm, List<String> list) {

		super(fm);
		this.datas = list;
	}

	@Override
	public Fragment getItem(int position) {

		return new Fragment();
	}

	@Override
	public int getCount() {

		return datas.size();
	}
	
	public String getName(int position)
	{
		return datas.get(position);
	}

}
