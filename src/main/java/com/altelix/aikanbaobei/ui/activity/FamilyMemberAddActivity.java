/*
 * Builds a two-tab screen for adding a baby or a family member. initView inflates one tab view per
 * entry and tags it with a key, a title and a fragment class name taken from string resources.
 * menuChange then resets every tab's style, hides all managed fragments, highlights the clicked
 * tab, and either shows that tab's cached fragment or creates one by reflection and caches it in
 * fragmentMap under the tab key. currentFragment tracks the selected tab for result forwarding and
 * the Back key.
 */
package com.altelix.aikanbaobei.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.altelix.aikanbaobei.R;
import com.altelix.aikanbaobei.ui.fragment.FamilyMemberAddFragment;
import com.altelix.aikanbaobei.util.ViewUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class FamilyMemberAddActivity extends SimpleFragmentActivity {
    /**
     * Fragment of the most recently selected tab; it stays null before the first menuChange, or if
     * reflection fails for that tab.
     */
    Fragment currentFragment;
    LinearLayout main_tab;
    public FragmentManager fragmentManager;
    /**
     * Maps a tab key ("add_baby" or "add_member") to the fragment created for it, so each tab's
     * fragment is stored at most once and reused afterwards.
     */
    public Map<String, Fragment> fragmentMap = new HashMap<String, Fragment>();

    @Override
    protected Fragment createFragment() {
        return null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_tab_member_add);
        main_tab = ViewUtil.$(this, R.id.main_tab);
        fragmentManager = getSupportFragmentManager();
        initView();
    }


    private void initView() {
        // The three arrays are parallel: index i gives tab i its key, title and class name. They
        // must match ids in length, since the loop runs over ids.
        String[] ids = {"add_baby", "add_member"};
        String[] title = {getResources().getString(R.string.text_baby), getResources().getString(R.string.text_family_member)};
        String[] classNames = {getResources().getString(R.string.class_tab_baby_add), getResources().getString(R.string.class_tab_member_add)};
        for (int i = 0; i < ids.length; i++) {
            // Inflating with the tab strip as parent but without attaching gives the view
            // LinearLayout parameters, which the weight cast relies on. A weight of 1 for each tab
            // splits the strip evenly.
            View tab = LayoutInflater.from(this).inflate(R.layout.item_tab_member_add, main_tab, false);
            ((LinearLayout.LayoutParams) tab.getLayoutParams()).weight = 1;
            TextView view = ViewUtil.$(tab, R.id.item_member_add);
            main_tab.addView(tab);
            tab.setTag(R.id.menu_fragment_id, ids[i]);
            tab.setTag(R.id.menu_fragment_title, title[i]);
            tab.setTag(R.id.menu_fragment_class, classNames[i]);
            tab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    menuChange(v);
                }
            });
        }
        // Selects the first tab at startup, so its fragment is created and shown as soon as the
        // screen opens.
        menuChange(main_tab.getChildAt(0));
    }

    public void menuChange(View view) {
        // Every tab first gets its title and normal style back, so only the clicked tab ends up
        // highlighted.
        clearSelection();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // All fragments held by the manager are hidden in the same transaction. The chosen one is
        // then shown or added, and every change applies together at commit.
        hideFragments(transaction);
        TextView textView = ViewUtil.$(view, R.id.item_member_add);
        textView.setTextColor(getResources().getColor(R.color.main_menu_press));
        textView.setBackgroundDrawable(getResources().getDrawable(R.drawable.tab_textview_bottom_press));
        currentFragment = fragmentMap.get(view.getTag(R.id.menu_fragment_id).toString());
        if (currentFragment != null) {
            // The cached fragment is shown only if the manager still lists it. Otherwise the
            // transaction leaves every fragment hidden.
            Iterator<Fragment> it = fragmentManager.getFragments().iterator();
            while (it.hasNext()) {
                Fragment fragment = it.next();
                if (currentFragment == fragment) {
                    transaction.show(fragment);
                    break;
                }
            }
        } else {
            String fragmentStr = view.getTag(R.id.menu_fragment_class).toString();
            try {
                // The class name comes from a string resource, so it must name a Fragment
                // subclass, fully qualified, with a public no-argument constructor. If not, the
                // exception is printed and no fragment is added or cached, so the next click on
                // that tab tries again.
                Class<?> clazz = Class.forName(fragmentStr);
                currentFragment = (Fragment) clazz.newInstance();
                transaction.add(R.id.main_tab_content, currentFragment);
                // Caching under the tab key means a later click on the same tab shows this
                // instance instead of creating another.
                fragmentMap.put(view.getTag(R.id.menu_fragment_id).toString(), currentFragment);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // commit schedules the transaction on the main thread rather than applying it at once.
        transaction.commit();
    }

    private void clearSelection() {
        int count = main_tab.getChildCount();
        for (int i = 0; i < count; i++) {
            TextView tv = ViewUtil.$(main_tab.getChildAt(i), R.id.item_member_add);
            tv.setText(main_tab.getChildAt(i).getTag(R.id.menu_fragment_title).toString());
            tv.setTextColor(getResources().getColor(R.color.main_menu_normal));
            tv.setBackgroundDrawable(getResources().getDrawable(R.drawable.textview_bottom_normal));
        }
    }

    private void hideFragments(FragmentTransaction transaction) {
        List<Fragment> fragments = fragmentManager.getFragments();
        // The null check covers a manager that returns no fragment list.
        if (fragments != null) {
            Iterator<Fragment> it = fragments.iterator();
            while (it.hasNext()) {
                Fragment fragment = it.next();
                transaction.hide(fragment);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results go to whichever tab is currently selected.
        currentFragment.onActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Only when the member tab is selected is its fragment told about the Back press first. The
     * cast needs that tab's class resource to name FamilyMemberAddFragment. The superclass
     * handling follows in both cases.
     */
    @Override
    public void onBackPressed() {
        //表示当前界面  fragment
        if (fragmentMap.get("add_member") == currentFragment){
            ((FamilyMemberAddFragment)currentFragment).onBackPressed();
        }
        super.onBackPressed();
    }
}
