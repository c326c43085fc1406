/*
 * Shows one day's recipes as swipeable pages, one detail page per recipe, starting at a chosen
 * index, and lets editors delete the recipe on screen. The arguments carry the day's list, the
 * start index and the edit flag. onCreate unpacks them, and onCreateView builds a pager whose
 * adapter reads the shared recepeList. Page changes keep position and the toolbar title in step.
 * The delete menu sends a "deleCookbook" command; its result trims the list and rebuilds the
 * pages, then either retitles or, once no recipe remains, hands the day's cookDate and empty list
 * back to the host activity and finishes it.
 */
package com.altelix.aikanbaobei.ui.fragment;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.altelix.aikanbaobei.R;
import com.altelix.aikanbaobei.models.Recipe;
import com.altelix.aikanbaobei.models.RecipeList;
import com.altelix.aikanbaobei.service.RecipeService;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;

public class RecipeDetailPagerFragment extends BaseFragment implements ViewPager.OnPageChangeListener {
    private static final String ARG_RECIPELIST = "RecipeList";
    private static final String ARG_POSITION = "position";
    private static final String ARGH_CAN_EDIT = "canEdit";

    private String mParam1;
    private String mParam2;

    private OnFragmentInteractionListener mListener;
    private RecipeList list;
    /**
     * Index of the page on screen. onPageSelected keeps it current, and both the delete request
     * and the removal after it use it, so it must match the pager before a delete is sent.
     */
    private int position;
    private ViewPager viewPager;
    private List<Recipe>recepeList;
    private FragmentStatePagerAdapter adapter;
    /**
     * Holds whichever detail page the adapter built last, which need not be the one shown.
     */
    private Fragment fragment = null;
    /**
     * Copied from the list in onCreate so the date can still be returned after all of the day's
     * recipes have been removed.
     */
    private String cookDate;
    /**
     * Read from the arguments; it decides whether the delete menu is installed and is passed on to
     * each detail page.
     */
    private boolean canEdit = false;
    public RecipeDetailPagerFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     */
    public static RecipeDetailPagerFragment newInstance(RecipeList list, int position, boolean canEdit) {
        // The list goes in as a Serializable so the whole day's data travels in the arguments
        // bundle; these keys are the ones onCreate reads back.
        RecipeDetailPagerFragment fragment = new RecipeDetailPagerFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_RECIPELIST,list);
        args.putInt(ARG_POSITION, position);
        args.putBoolean(ARGH_CAN_EDIT,canEdit);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            list = (RecipeList) getArguments().getSerializable(ARG_RECIPELIST);
            position = getArguments().getInt(ARG_POSITION);
            canEdit = getArguments().getBoolean(ARGH_CAN_EDIT);
            // Requires list to be non-null, which holds when the arguments were built by
            // newInstance.
            cookDate = list.cookDate;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view= inflater.inflate(R.layout.fragment_recipe_detail_pager, container, false);

        initToolbar("");
        if(canEdit) {
            setMenu();
        }

        // recepeList and list.recipeList are the same list object, so removals made through
        // recepeList also change the count the adapter reports from list.recipeList.
        recepeList = list.recipeList;
        viewPager = (ViewPager)view.findViewById(R.id.viewPager);
        adapter = new ViewPagerFAdapter(getChildFragmentManager());
        viewPager.setAdapter(adapter);
        viewPager.setOnPageChangeListener(this);
        viewPager.setCurrentItem(position);
        // The title is set directly for the start page rather than waiting for a page-change
        // callback. It reads "<type text>_<name>", with the type string parsed to an int for the
        // lookup.
        setTitleText(Recipe.RecipeType.getText(Integer.valueOf(recepeList.get(position).type))+"_"+recepeList.get(position).name);
        return view;
    }

    @Override
    protected void onExcutedCommand(String commandId, HashMap rtnExtra) {
        Log.e("rtnExtra",rtnExtra.toString());
        if ("deleCookbook".equals(commandId)) {
            // "s" is the success flag, and "m" is the message toasted in both outcomes.
            boolean s = (boolean)rtnExtra.get("s");
            if(s){
                Toast.makeText(getActivity(),rtnExtra.get("m").toString(),Toast.LENGTH_SHORT).show();
                // Removes the recipe on screen. Because getItemPosition returns POSITION_NONE, the
                // pager then rebuilds every page, so later recipes shift down one index; e.g. with
                // three recipes and page 1 deleted, the recipe from page 2 now shows at index 1.
                recepeList.remove(position);
                adapter.notifyDataSetChanged();

                // For an empty day, the result uses the same "cookDate" and "list" keys as
                // changeRecepeListData, which RecipeFragment reads in order to drop that day's
                // group.
                if(recepeList.size() == 0){
                    Intent intent=new Intent();
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("cookDate", cookDate);
                    bundle.putSerializable("list", (Serializable) recepeList);
                    intent.putExtras(bundle);
                    getActivity().setResult(getActivity().RESULT_OK,intent);
                    getActivity().finish();
                } else {
                    // Reads the pager's current index after the rebuild so position and title
                    // follow the page now displayed.
                    onPageSelected(viewPager.getCurrentItem());
                }
            } else {
                Toast.makeText(getActivity(),rtnExtra.get("m").toString(),Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        if(position >= 0){
            this.position = position;
            setTitleText(Recipe.RecipeType.getText(Integer.valueOf(recepeList.get(position).type))+"_"+recepeList.get(position).name);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    /**
     * The state pager asks this adapter for each child page on demand, always from the current
     * contents of recepeList.
     */
    private class ViewPagerFAdapter extends FragmentStatePagerAdapter {

        public ViewPagerFAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Each page gets the recipe at its index, plus that index and the edit flag; after a
            // rebuild the index follows the trimmed list.
            fragment = RecipeDetailFragment.newInstance(recepeList.get(position),position,canEdit);
            return fragment;
        }

        @Override
        public int getItemPosition(Object object) {
            // Returning POSITION_NONE for every page makes notifyDataSetChanged discard and
            // recreate all pages, which is needed because a removal changes which recipe sits at
            // each index.
            return POSITION_NONE;
        }

        @Override
        public int getCount() {
            return list.recipeList.size();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.delete,menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
             case R.id.title_bar_delete:
                 HashMap<String, Object> param = new HashMap<>();
                 // The current page's recipe id is sent as "cpid"; the reply comes back to
                 // onExcutedCommand under the same command id.
                 param.put("cpid",recepeList.get(position).recipeid);
                 doAsyncCommnad(RecipeService.class,"deleCookbook",param);
                 break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement the listener; any other host fails at attach time with
        // a RuntimeException.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * Records the current cookDate and list as the activity result without finishing, so whichever
     * screen started the activity sees the latest list when it ends.
     */
    public void changeRecepeListData(){
        Intent intent=new Intent();
        Bundle bundle = new Bundle();
        bundle.putSerializable("cookDate", cookDate);
        bundle.putSerializable("list", (Serializable) recepeList);
        intent.putExtras(bundle);
        getActivity().setResult(getActivity().RESULT_OK,intent);
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
