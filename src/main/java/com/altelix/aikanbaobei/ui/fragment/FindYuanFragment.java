/*
 * Runs a paged school search from a name field and three filter spinners, and shows the results in
 * a child container as a list or as a map. On creation it starts BaiduLocationActivity, and that
 * activity's result stores the coordinates, enables querying and fetches page one. query sends an
 * async find command and clears canAsking until onExcutedCommand handles the reply, so only one
 * request is pending at a time. Each reply replaces dataList with the latest page while
 * dataAllList keeps every page since page one, and the current child is rebuilt, refreshed in
 * place or, for the map, swapped for a new map over the list. The two radio tabs switch views and
 * slide an indicator by half the screen width.
 */
package com.altelix.aikanbaobei.ui.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.altelix.aikanbaobei.R;
import com.altelix.aikanbaobei.models.School;
import com.altelix.aikanbaobei.service.FindSchoolService;
import com.altelix.aikanbaobei.ui.activity.BaiduLocationActivity;
import com.altelix.aikanbaobei.ui.activity.FindYuanNoticeActivity;
import com.altelix.aikanbaobei.ui.activity.MainActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class FindYuanFragment extends BackHandledFragment implements AdapterView.OnItemSelectedListener, RadioGroup.OnCheckedChangeListener, MainActivity.RefreshTitle ,FindListFragment.PullUpListener{


    /**
     * Shared by the request sent in query and the reply check in onExcutedCommand, so both sides
     * must use the same id.
     */
    private static final String COMMANDID_FIND = "find";
    /**
     * Links the startActivityForResult call in getLocation to its branch in onActivityResult.
     */
    private static final int REQUEST_CODE_LOCATION = 1;
    private EditText editSchoolName;
    private Spinner spinnerType;
    private Spinner spinnerDistance;
    private Spinner spinnerStar;
    /**
     * Zero means no location yet, and query refuses to search while either coordinate is zero.
     */
    private double latitude = 0, longitude = 0;
    /**
     * Holds only the most recent page from the service; each successful reply clears and refills
     * it, and list fragments are built over this same list.
     */
    private ArrayList<School> dataList = new ArrayList<School>();
    /**
     * Accumulates results across pages and is cleared only when a page-one reply arrives; the map
     * fragment is given this list.
     */
    private ArrayList<School> dataAllList = new ArrayList<School>();
    /**
     * The child currently in front: null before the first result or tab tap, a FindListFragment,
     * or a BaiduMapFragment layered over a list.
     */
    private Fragment fragment;
    /**
     * Starts false and turns true once a location arrives; query clears it when it sends and
     * onExcutedCommand sets it again.
     */
    private boolean canAsking = false;//是否允许发起查询
    private View indicator;
    /**
     * Set in onCreateView to half the screen width, so with two tabs one step moves the indicator
     * by one tab width.
     */
    private int indicatorStepDistance;//tab标签分布距离
    private int indicatorPosition = 0;//tab标签位置 0 左 1 右

    /**
     * Page to request; every new search (button, spinner change, new location) resets it to 1, and
     * nextPage advances it as the list asks for more.
     */
    private int pageNo = 1;
    /**
     * Value from the last successful reply, sent back with later pages so the server can continue
     * the same result set.
     */
    private String fDate = "";

    /**
     * Inflates the form, binds each spinner to its string-array adapter with this fragment as
     * listener, sets up the tabs, and requests the location last.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.findyuan, container, false);
        initToolbar("找园");
        setMenu();
        editSchoolName = (EditText) view.findViewById(R.id.editt_school_name);

        spinnerType = (Spinner) view.findViewById(R.id.spinner_type);
        ArrayAdapter<CharSequence> adapterType = ArrayAdapter.createFromResource(getActivity(),
                R.array.spinner_type, R.layout.spinner_checked_text);
        adapterType.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerType.setAdapter(adapterType);
        // A Spinner may report its initial selection right after the listener is set; query
        // ignores that call until a location has enabled canAsking.
        spinnerType.setOnItemSelectedListener(this);

        spinnerDistance = (Spinner) view.findViewById(R.id.spinner_distance);
        ArrayAdapter<CharSequence> adapterDistance = ArrayAdapter.createFromResource(getActivity(),
                R.array.spinner_distance, R.layout.spinner_checked_text);
        adapterDistance.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerDistance.setAdapter(adapterDistance);
        spinnerDistance.setOnItemSelectedListener(this);

        spinnerStar = (Spinner) view.findViewById(R.id.spinner_star);
        ArrayAdapter<CharSequence> adapterStar = ArrayAdapter.createFromResource(getActivity(),
                R.array.spinner_star_find, R.layout.spinner_checked_text);
        adapterStar.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        spinnerStar.setAdapter(adapterStar);
        spinnerStar.setOnItemSelectedListener(this);

        view.findViewById(R.id.btn_search).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A button press starts a fresh search from page one and drops the current paging
                // state.
                pageNo=1;
                query();
            }
        });

        indicator = view.findViewById(R.id.indicator);
        WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics outMetrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(outMetrics);
        // Distance between the two tab positions, e.g. a 1080 px wide screen gives 540 px per
        // step.
        indicatorStepDistance = outMetrics.widthPixels / 2;

        RadioGroup rgTabs = (RadioGroup) view.findViewById(R.id.tab_group);
        rgTabs.setOnCheckedChangeListener(this);
        // The location comes back through onActivityResult, which then runs the first query.
        getLocation();//获取用户坐标
        return view;
    }

    /**
     * Switches between the list and map tabs, acting only when the target view is not already
     * current, and slides the indicator from its offset step*position to the new tab.
     */
    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        TranslateAnimation anim = null;
        switch (checkedId) {
            case R.id.btn_find_list:
                if (fragment == null) {//第一次启动
                    // No result has arrived yet, so an empty list is built over dataList for a
                    // later reply to fill.
                    fragment = FindListFragment.newInstance(dataList,pageNo);
                    addFragment(fragment);
                    // Slides back from the current offset to 0, e.g. from 540 to 0 when leaving
                    // the map tab.
                    anim = new TranslateAnimation(indicatorStepDistance * indicatorPosition, 0, 0, 0);
                    indicatorPosition = 0;
                } else if (fragment instanceof BaiduMapFragment) {//第N次启动
                    // hideFragments removes the map layer and makes the list underneath the
                    // current fragment again.
                    hideFragments();
                    anim = new TranslateAnimation(indicatorStepDistance * indicatorPosition, 0, 0, 0);
                    indicatorPosition = 0;
                }
                break;
            case R.id.btn_find_map:
                // A map is created only from the list or from nothing; tapping the map tab while a
                // map is current changes nothing and runs no animation.
                if (fragment == null || fragment instanceof FindListFragment) {
                    if (fragment == null) {//查询结果未返回前先建立列表，地图盖在其上，结果返回时更新列表
                        addFragment(FindListFragment.newInstance(dataList, pageNo));
                    }
                    // The map receives every accumulated result, not just the latest page.
                    fragment = BaiduMapFragment.newInstance(String.valueOf(latitude), String.valueOf(longitude), dataAllList);
                    // addFragment adds a map on top of the list rather than replacing it.
                    addFragment(fragment);
                    anim = new TranslateAnimation(indicatorStepDistance * indicatorPosition, indicatorStepDistance, 0, 0);
                    indicatorPosition = 1;
                }
                break;
            default:
                break;
        }
        if (anim != null) {
            anim.setDuration(300);
            anim.setFillAfter(true);
            indicator.startAnimation(anim);
        }
        // Every child of the group is cast to RadioButton; all labels are reset to black and then
        // only the checked one is coloured orange.
        final int count = group.getChildCount();
        for (int i = 0; i < count; i++) {
            RadioButton child = (RadioButton) group.getChildAt(i);
            child.setTextColor(getResources().getColor(R.color.black));
        }
        ((RadioButton) group.findViewById(checkedId)).setTextColor(getResources().getColor(R.color.telephone_orange));
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.notice, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The notice toolbar item opens the notice screen; every item still passes on to the
        // superclass.
        if (R.id.main_toolbar_notice == item.getItemId()) {
            //通知管理
            Intent intent = new Intent(getActivity(), FindYuanNoticeActivity.class);
            startActivity(intent);
        }
        return super.onOptionsItemSelected(item);
    }

    private void getLocation() {
        //定位
        Intent intent = new Intent(getActivity(), BaiduLocationActivity.class);
        startActivityForResult(intent, REQUEST_CODE_LOCATION);
    }

    /**
     * Builds the find request from the form values and sends it; it does nothing at all while
     * canAsking is false.
     */
    private void query() {
        //查询
        if (canAsking) {
            // A zero coordinate means no location yet, so a toast is shown instead of a request.
            if (0 != longitude && 0 != latitude) {
                String name = editSchoolName.getText().toString();
                String state = "";
                // Position 0 of each spinner sends an empty string, meaning no filter; any other
                // position is sent as its index, e.g. type position 2 sends state "2".
                if (spinnerType.getSelectedItemPosition() != 0) {
                    state = String.valueOf(spinnerType.getSelectedItemPosition());
                }
                getResources().getStringArray(R.array.spinner_distance);
                String jl = "";
                if (spinnerDistance.getSelectedItemPosition() != 0) {
                    if (spinnerDistance.getSelectedItemPosition() == 1) {//由于spinner中的0.5不能直接转换过来
                        jl = "0.5";
                    } else {
                        // Position 1 is sent as "0.5" and position n>1 as n-1, e.g. position 3
                        // sends "2"; position 0 sends "".
                        jl = String.valueOf(spinnerDistance.getSelectedItemPosition() - 1);
                    }
                }
                String startLevel = "";
                if (spinnerStar.getSelectedItemPosition() != 0) {
                    startLevel = String.valueOf(spinnerStar.getSelectedItemPosition());
                }
                // Page one drops the previous fDate so the server starts a new result set.
                if(pageNo == 1){
                    fDate = "";
                }
                HashMap<String, Object> p = new HashMap<String, Object>();
                p.put("lng", longitude);
                p.put("lat", latitude);
                p.put("name", name);
                p.put("state", state);
                p.put("jl", jl);
                p.put("startLevel", startLevel);
                p.put("pageNo", String.valueOf(pageNo));//页码
                p.put("fDate", fDate);//要发送最后一次查询的时间 首次为""字符串
                doAsyncCommnad(FindSchoolService.class, COMMANDID_FIND, p);
                // Set only after the request is sent; the reply handler turns it back on.
                canAsking = false;//等待查询结果返回前不再发起查询
            } else {
                Toast.makeText(getActivity(), "必须获取位置信息才能查询", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Map fragments are added on top of whatever the container holds; any other fragment replaces
     * the container's contents, which also removes a map layered above.
     */
    private void addFragment(Fragment fragment) {
        FragmentManager fm = getChildFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        if(fragment instanceof BaiduMapFragment){
            ft.add(R.id.child_container, fragment);
        }else {
            ft.replace(R.id.child_container, fragment);
        }
        // commit only schedules the transaction, so the fragment manager's list may not reflect it
        // at once.
        ft.commit();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only successful results are handled; if location is cancelled, canAsking stays false and
        // no search can run.
        if (Activity.RESULT_OK == resultCode) {
            switch (requestCode) {
                case REQUEST_CODE_LOCATION:
                    // The location is read from the "data" extra.
                    BDLocation loc = data.getParcelableExtra("data");
                    setLocation(loc);
                    break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * A new location enables querying, restarts paging and searches immediately with the current
     * form values.
     */
    private void setLocation(BDLocation location) {
        latitude = location.getLatitude();
        longitude = location.getLongitude();
        canAsking = true;
        pageNo = 1;
        query();
    }

    /**
     * Handles the find reply. On success it stores fDate, replaces dataList with the new page,
     * extends dataAllList and refreshes the current child; on failure it shows the message and
     * ends the list's loading state.
     */
    @Override
    protected void onExcutedCommand(String commandId, HashMap rtnExtra) {
        if (commandId.equalsIgnoreCase(COMMANDID_FIND)) {
            // Reads "s" through toString and parses it, so a Boolean true and the string "true"
            // both count as success.
            boolean s = Boolean.parseBoolean(rtnExtra.get("s").toString());
            if (s) {
                fDate = rtnExtra.get("fDate").toString();
                boolean needAdd = true;//是否需要把fragment加入容器
                dataList.clear();
                // "d" is cast to ArrayList of School; the same list is added to both dataList and
                // dataAllList.
                dataList.addAll((ArrayList<School>) rtnExtra.get("d"));

                if(pageNo == 1){//防止上拉加载产生多个dataAllList数据加入
                    dataAllList.clear();
                }

                dataAllList.addAll((ArrayList<School>) rtnExtra.get("d"));
                if (fragment == null || fragment instanceof FindListFragment) {//如果是列表fragment点击查询做刷新
                    if (pageNo == 1) {//首次查询
                        // For page one a new list fragment is built over dataList and added below,
                        // replacing whatever the container held.
                        fragment = FindListFragment.newInstance(dataList,pageNo);
                    } else {//加载列表更多
                        // Later pages update the existing list in place, so nothing new is added
                        // to the container.
                        needAdd = false;
                        ((FindListFragment) fragment).refreshData(dataList);
                        ((FindListFragment) fragment).pageNo = pageNo;//该页已加载
                    }
                } else if (fragment instanceof BaiduMapFragment) {//如果是地图fragment点击查询
                    // When the map is current, the map layer is removed, the list under it is
                    // refreshed, and a new map with all accumulated data is created and added
                    // below.
                    FragmentManager fm = getChildFragmentManager();
                    FragmentTransaction ft = fm.beginTransaction();
                    List<Fragment> fragments = fm.getFragments();
                    Fragment f = null;
                    for (int i = 0; i < fragments.size(); i++) {
                        Fragment fragment = fragments.get(i);
                        if (fragment instanceof BaiduMapFragment) {
                            ft.remove(fragment);
                        } else {
                            f = fragment;//保存FindListFragment筏拿到更新数据
                        }
                    }
                    ft.commit();
                    ((FindListFragment) f).refreshData4Map(dataList);
                    fragment = BaiduMapFragment.newInstance(String.valueOf(latitude), String.valueOf(longitude), dataAllList);
                }
                // The empty-result toast appears only when a fragment is added, so it never shows
                // for an empty later page.
                if (needAdd) {
                    addFragment(fragment);
                    if (dataList == null || dataList.size() <= 0) {
                        Toast.makeText(getActivity(), "没有找到符合条件的数据", Toast.LENGTH_SHORT).show();
                    }
                }
            } else {
                Toast.makeText(getActivity(), rtnExtra.get("m").toString(), Toast.LENGTH_SHORT).show();
                if (fragment instanceof FindListFragment) {//停止列表的加载提示
                    ((FindListFragment) fragment).refreshData(new ArrayList<School>());
                }
            }
            // Re-enabled after both success and failure so another search can run.
            canAsking = true;
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Any filter change restarts from page one and searches at once.
        pageNo = 1;
        query();
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    @Override
    public boolean onBackPressed() {
        // Always returns false, so this fragment never claims the back press.
        return false;
    }

    @Override
    public void onRefreshTitlte() {
        // Restores the title when the host asks; invalidate requests a redraw of the toolbar.
        setTitleText("找园");
        toolbar.invalidate();
    }

    @Override
    public void nextPage(int pageNo) {
        if (canAsking) {//查询未返回时不改页码，以免把返回的结果当作另一页
            this.pageNo = pageNo;
        }
        // While a search is pending, query returns at once, so this page request is dropped rather
        // than queued.
        query();
    }

    /**
     * Removes every map fragment from the child container and shows the others, leaving the last
     * non-map fragment as the current one.
     */
    private void hideFragments(){
        FragmentManager fm = getChildFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        List<Fragment> fragments = fm.getFragments();
        for (int i = 0; i < fragments.size(); i++) {
            Fragment fragment = fragments.get(i);
            if (fragment instanceof BaiduMapFragment) {
                ft.remove(fragment);
            } else {
                this.fragment = fragment;//保存FindListFragment筏拿到更新数据
                ft.show(fragment);
            }
        }
        ft.commit();
    }
}
