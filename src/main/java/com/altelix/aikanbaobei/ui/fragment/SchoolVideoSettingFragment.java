/*
 * Lists a school's video channels as checkable rows and, when editing is allowed, submits the
 * chosen channel ids. onCreateView starts two async requests, one for the channel list and one for
 * the ids already opened. The two replies may arrive in either order, so each reply calls
 * changeState, which sets state "1" on every channel whose vid is in checkedList; whichever reply
 * comes second completes the marking. Tapping a row flips its state and keeps videoRelationList in
 * step. The commit menu joins that list with commas and sends it, and the update reply shows its
 * message and closes the activity.
 */
package com.altelix.aikanbaobei.ui.fragment;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.altelix.aikanbaobei.R;
import com.altelix.aikanbaobei.models.VideoChannel;
import com.altelix.aikanbaobei.service.SchoolVideoSettingService;
import com.altelix.aikanbaobei.util.CommonUtils;
import com.altelix.aikanbaobei.util.ViewUtil;
import com.altelix.aikanbaobei.views.adapters.AdapterViewHolder;
import com.altelix.aikanbaobei.views.adapters.CommonAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SchoolVideoSettingFragment extends BaseFragment implements AdapterView.OnItemClickListener {
    private static final String ARG_SCHOOL_CODE = "schoolCode";
    private static final String EXTRA_CAN_EDIT_CHANNEL = "canEditChannel";
    private CommonAdapter<VideoChannel> adapter;
    private TextView tvDividerTop;
    private TextView tvDividerBottom;
    private String schoolCode = "";
    /**
     * When false, neither the commit menu nor the item click listener is installed, so the list is
     * read-only.
     */
    boolean canEditChannel = false;
    private String videoRelation = "";
    /**
     * Channel ids to submit; it is filled from the opened-video reply and then changed by row
     * taps.
     */
    private List<String> videoRelationList = new ArrayList<>();
    private ArrayList<VideoChannel> dataList = new ArrayList<>();
    /**
     * Ids already opened for the school, as returned by the server; it is created in onCreateView
     * before any request is sent.
     */
    private ArrayList<String> checkedList = null;

    /**
     * Stores the school code and the edit permission in the arguments bundle, which onCreate reads
     * back.
     */
    public static SchoolVideoSettingFragment newInstance(String schoolCode, boolean canEditChannel) {
        SchoolVideoSettingFragment fragment = new SchoolVideoSettingFragment();
        Bundle args = new Bundle();
        args.putString(ARG_SCHOOL_CODE, schoolCode);
        args.putBoolean(EXTRA_CAN_EDIT_CHANNEL, canEditChannel);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            schoolCode = getArguments().getString(ARG_SCHOOL_CODE);
            canEditChannel = getArguments().getBoolean(EXTRA_CAN_EDIT_CHANNEL);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_school_video_setting, container, false);
        initToolbar("授权视频通道");
        checkedList = new ArrayList<>();
        tvDividerTop = ViewUtil.$(view, R.id.divider_top);
        tvDividerBottom = ViewUtil.$(view, R.id.divider_bottom);
        ListView listView = (ListView) view.findViewById(R.id.list);
        adapter = new CommonAdapter<VideoChannel>(getActivity(), dataList, R.layout.item_list_checked_text) {
            @Override
            public void convert(AdapterViewHolder holder, VideoChannel item) {
                CheckBox chk = holder.getView(R.id.checkbox);
                // The check drawable is bounded from (1,1) to 18 dp on each side and placed to the
                // left of the checkbox text.
                Drawable drawable= getResources().getDrawable( R.drawable.check_school_video_setting);
                drawable.setBounds(1, 1,
                        CommonUtils.dip2px(getActivity(), 18.0F),
                        CommonUtils.dip2px(getActivity(), 18.0F));
                chk.setCompoundDrawables(drawable, null, null, null);
                holder.setText(R.id.tv_class_name, item.vname);
                // The checkbox follows item.state; only "1" counts as checked.
                holder.setChecked(R.id.checkbox,  "1".equals(item.state));
            }
        };
        listView.setAdapter(adapter);
        if (canEditChannel) {
            setMenu();
            listView.setOnItemClickListener(this);
        }

        HashMap<String, Object> param = new HashMap<>();
        // Both requests share the same parameter map, which holds only the school code.
        param.put("com.altelix.aikanbaobei.service.extra.school.code", schoolCode);
        doAsyncCommnad(SchoolVideoSettingService.class, "com.altelix.aikanbaobei.service.action.school.video.setting.list", param);
        doAsyncCommnad(SchoolVideoSettingService.class, "com.altelix.aikanbaobei.service.action.qryOpenVideo", param);


        return view;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Toggles the row: "1" becomes "0" and its vid is removed from videoRelationList, while
        // any other state becomes "1" and its vid is added.
        if ("1".equals(dataList.get(position).state)) {
            dataList.get(position).state = "0";
            videoRelationList.remove(dataList.get(position).vid);
        } else {
            dataList.get(position).state = "1";
            videoRelationList.add(dataList.get(position).vid);
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Only ever sets states to "1" and never clears one; for each checked id it stops at the first
     * channel with that vid.
     */
    private void changeState() {
        for (String checkedId : checkedList) {
            for (int i = 0; i < dataList.size(); i++) {
                if (checkedId.equals(dataList.get(i).vid)) {
                    dataList.get(i).state = "1";
                    break;
                }
            }
        }
        adapter.notifyDataSetChanged();
    }


    @Override
    protected void onExcutedCommand(String commandId, HashMap rtnExtra) {
        if ("com.altelix.aikanbaobei.service.action.school.video.setting.list".equals(commandId)) {
            boolean s = (boolean) rtnExtra.get("s");
            if (s) {
                tvDividerTop.setVisibility(View.VISIBLE);
                tvDividerBottom.setVisibility(View.VISIBLE);
                // Replaces the whole channel list and then reapplies the opened ids; if the
                // opened-id reply has not arrived yet, checkedList is empty and nothing is marked.
                dataList.clear();
                dataList.addAll((ArrayList<VideoChannel>) rtnExtra.get("d"));
                adapter.notifyDataSetChanged();
                changeState();
            } else {
                Toast.makeText(getActivity(), rtnExtra.get("m").toString(), Toast.LENGTH_SHORT).show();
            }
        } else if ("com.altelix.aikanbaobei.service.action.updateOpenVideo".equals(commandId)) {
            Toast.makeText(getActivity(), rtnExtra.get("m").toString(), Toast.LENGTH_SHORT).show();
            getActivity().finish();
        } else if ("com.altelix.aikanbaobei.service.action.qryOpenVideo".equals(commandId)) {
            boolean s = (boolean) rtnExtra.get("s");
            if (s) {
                // videoRelationList is reset to exactly the opened ids, which drops any taps made
                // before this reply arrived.
                checkedList.clear();
                checkedList.addAll((ArrayList<String>) rtnExtra.get("d"));
                videoRelationList.clear();
                videoRelationList.addAll(checkedList);
                changeState();
            } else {
                Toast.makeText(getActivity(), rtnExtra.get("m").toString(), Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.commit, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.main_toolbar_commit:
                // Nothing is sent when no channels were loaded.
                if (dataList.size() > 0) {
                    HashMap<String, Object> param = new HashMap<>();
                    param.put("com.altelix.aikanbaobei.service.extra.school.code", schoolCode);
                    videoRelation = listToCommmaString(videoRelationList);
                    param.put("com.altelix.aikanbaobei.service.extra.videoRelation", videoRelation);
                    doAsyncCommnad(SchoolVideoSettingService.class, "com.altelix.aikanbaobei.service.action.updateOpenVideo",
                            param);
                } else {
                    Toast.makeText(getActivity(), "没有可设置的视频通道", Toast.LENGTH_SHORT).show();
                }
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }


    /**
     * Joins the items with commas using toString and drops the trailing comma; e.g. ["3","7"]
     * gives "3,7", and an empty list gives "".
     */
    private String listToCommmaString(List l) {
        String rtn = "";
        for (Object o : l) {
            rtn += o.toString() + ",";
        }
        if (rtn.length() > 0) {
            rtn = rtn.substring(0, rtn.length() - 1);
        }
        Log.e("list", "rtn:" + rtn + ",size:" + l.size());
        return rtn;
    }

}
