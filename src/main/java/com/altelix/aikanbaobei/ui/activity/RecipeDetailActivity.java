/*
 * Shows recipes in a RecipeDetailPagerFragment opened at a given position, with editing allowed or
 * not as requested. start packs the RecipeList, position and edit flag into the intent and
 * launches for a result, and onCreate unpacks them into the fragment. On back, the fragment is
 * asked to update its recipe list data before the activity closes.
 */
package com.altelix.aikanbaobei.ui.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;

import com.altelix.aikanbaobei.R;
import com.altelix.aikanbaobei.models.Recipe;
import com.altelix.aikanbaobei.models.RecipeList;
import com.altelix.aikanbaobei.ui.fragment.RecipeDetailPagerFragment;

import java.util.List;

public class RecipeDetailActivity extends SimpleFragmentActivity implements RecipeDetailPagerFragment.OnFragmentInteractionListener {

    private static final String EXTRA_RECIPE_LIST = "RecipeList";
    private static final String EXTRA_POSITION = "position";
    private static final String EXTRA_CAN_EDIT = "canEdit";

    private Fragment fragment = null;

    private boolean canEdit  = false;
    private int position;
    private RecipeList list;
    private ViewPager viewPager;
    private FragmentStatePagerAdapter adapter;

    private List<Recipe> recepeList ;

    /**
     *
     * @param list recipe数据
     * @param position 查看位置
     * @param canEdit 是否可以编辑
     */
    public static void start(Context context, RecipeList list, int position,boolean canEdit ,int requestCode) {
        Intent intent = new Intent(context, RecipeDetailActivity.class);
        // The context must be an Activity because of the cast on the launch call, and RecipeList
        // is read back as a serializable extra.
        intent.putExtra(EXTRA_RECIPE_LIST, list);
        intent.putExtra(EXTRA_POSITION, position);
        intent.putExtra(EXTRA_CAN_EDIT, canEdit);
        ((Activity) context).startActivityForResult(intent,requestCode);
    }

    Fragment faragment ;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        list = (RecipeList) getIntent().getSerializableExtra(EXTRA_RECIPE_LIST);
        canEdit = getIntent().getBooleanExtra(EXTRA_CAN_EDIT, false);
        // Missing extras default to position 0 and no editing.
        position = getIntent().getIntExtra(EXTRA_POSITION, 0);
        faragment = RecipeDetailPagerFragment.newInstance(list, position,canEdit);
        // faragment is assigned first because createFragment just returns it.
        addFragment(R.id.container, createFragment());

    }

    @Override
    protected Fragment createFragment() {
        return faragment;
    }

    @Override
    public void onFragmentInteraction(Uri uri) {

    }

    @Override
    public void onBackPressed() {
        ((RecipeDetailPagerFragment)faragment).changeRecepeListData();
        // Runs after changeRecepeListData, so the fragment updates its data while the activity is
        // still open.
        super.onBackPressed();
    }
}
