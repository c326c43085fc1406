/*
 * Shows the school menu grid for the YK role, built from the MySchool passed in the arguments,
 * with each cell's icon fetched from the server's common image path. Tapping the create entry
 * opens CreateSchoolActivity in create mode, and tapping the other known entry switches the host
 * MainActivity to another tab. The parent fragment must implement OnMyYuanFindFragmentListener,
 * which is checked in onAttach.
 */
package com.altelix.aikanbaobei.ui.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import com.altelix.aikanbaobei.R;
import com.altelix.aikanbaobei.models.Code;
import com.altelix.aikanbaobei.models.MySchool;
import com.altelix.aikanbaobei.models.MySchoolMenu;
import com.altelix.aikanbaobei.network.NetRequest;
import com.altelix.aikanbaobei.ui.activity.CreateSchoolActivity;
import com.altelix.aikanbaobei.ui.activity.MainActivity;
import com.altelix.aikanbaobei.views.adapters.AdapterViewHolder;
import com.altelix.aikanbaobei.views.adapters.CommonAdapter;

import java.util.HashMap;

/**
 * 角色为YK时在我的园中显示该Fragment
 */
public class MyYuanFindFragment extends BaseFragment implements AdapterView.OnItemClickListener {

    /**
     * The key under which newInstance stores the MySchool and onCreate reads it back.
     */
    private static final String ARG_MY_SCHOOL = "mySchool";

    private MySchool mySchool;
    private OnMyYuanFindFragmentListener mListener;

    public MyYuanFindFragment() {
    }

    public static MyYuanFindFragment newInstance(MySchool mySchool) {
        MyYuanFindFragment fragment = new MyYuanFindFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_MY_SCHOOL, mySchool);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mySchool = (MySchool) getArguments().getSerializable(ARG_MY_SCHOOL);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_index, container, false);
        initToolbar("我的园");
        GridView gridView = (GridView) view.findViewById(R.id.gridview);

        // mySchool comes only from the arguments, so this fragment must be created through
        // newInstance with a school whose menus list is filled.
        gridView.setAdapter(new CommonAdapter<MySchoolMenu>(getActivity(),
                mySchool.menus, R.layout.item_grid_index) {
            @Override
            public void convert(AdapterViewHolder holder, MySchoolMenu schoolMenu) {
                // Icon URLs are built as the base URL plus "/common/image/" plus the icon name;
                // for example an icon "a.png" loads baseUrl/common/image/a.png.
                holder.setImageUrl(R.id.image, NetRequest.baseUrl + "/common/image/" + schoolMenu.icon);
                holder.setText(R.id.title, schoolMenu.text);
            }
        });

        gridView.setOnItemClickListener(this);
        return view;
    }

    /**
     * This fragment issues no async commands, so there are no results to handle.
     */
    @Override
    protected void onExcutedCommand(String commandId, HashMap rtnExtra) {

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        MySchoolMenu menu = (MySchoolMenu) parent.getItemAtPosition(position);
        // Menu codes are compared with the names of Code constants; entries matching neither code
        // do nothing when tapped.
        if (Code.YK_CY.toString().equals(menu.code)) {
            CreateSchoolActivity.start(getActivity(), false, "create", null, null);
        } else if (Code.YK_ZY.toString().equals(menu.code)) {
            MainActivity activity = (MainActivity) getActivity();
            // Assumes the host activity is MainActivity and switches it to tab index 2.
            activity.changeTab(2);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Fragment parentFragment = getParentFragment();
        // Attaching under a parent that does not implement the listener fails immediately with a
        // RuntimeException.
        if (parentFragment instanceof OnMyYuanFindFragmentListener) {
            mListener = (OnMyYuanFindFragmentListener) parentFragment;
        } else {
            throw new RuntimeException(parentFragment.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * 把标题重置为“我的园”并刷新菜单。
     */
    public void myYuanRefreshTitle() {
        initToolbar("我的园");
        setMenu();
    }

    public interface OnMyYuanFindFragmentListener {
        void onMyYuanFindFragmentToFind();
    }

}
