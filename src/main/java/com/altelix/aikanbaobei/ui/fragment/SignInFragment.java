/*
 * Shows one person's attendance record. The header photo and name come from the activity intent,
 * then an async GET_SIGN_IN_RECORD command goes to ClassMemberService with the intent's sid and
 * userId. Its result arrives in onExcutedCommand, which appends the day entries to the list and
 * refreshes the adapter. Each row is one day with its punch times joined, and tapping a row opens
 * SignInDetailActivity with that day's records. The same list backs the adapter and the click
 * lookup, so row positions and list indexes match.
 */
package com.altelix.aikanbaobei.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.altelix.aikanbaobei.R;
import com.altelix.aikanbaobei.network.NetRequest;
import com.altelix.aikanbaobei.service.ClassMemberService;
import com.altelix.aikanbaobei.ui.activity.SignInDetailActivity;
import com.altelix.aikanbaobei.util.StringUtil;
import com.altelix.aikanbaobei.util.ViewUtil;
import com.altelix.aikanbaobei.views.adapters.AdapterViewHolder;
import com.altelix.aikanbaobei.views.adapters.CommonAdapter;
import com.altelix.aikanbaobei.views.widgets.CircleImage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 个人考勤记录：按天列出打卡时间
 */
public class SignInFragment extends BaseFragment {

    ListView listView;
    /**
     * The adapter holds this same list object, so addAll followed by notifyDataSetChanged is what
     * makes new rows appear.
     */
    List<HashMap> list = new ArrayList<>();
    CommonAdapter<HashMap> adapter;

    @Override
    protected void onExcutedCommand(String commandId, HashMap rtnExtra) {
        if ("GET_SIGN_IN_RECORD".equals(commandId)) {
            // The result map is expected to hold a Boolean "s" as the success flag. On failure "m"
            // carries the message shown in a toast, and the list is left unchanged.
            if ((Boolean) rtnExtra.get("s")) {
                list.addAll((List<HashMap>) rtnExtra.get("d"));
                adapter.notifyDataSetChanged();
            } else {
                showToast(rtnExtra.get("m").toString());
            }
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_sign_in, container, false);
        initToolbar("考勤记录");

        CircleImage ciPhoto = ViewUtil.$(view, R.id.ci_photo);
        String logoId = getActivity().getIntent().getStringExtra("logoId");
        // Without a logo id the placeholder follows the "type" extra: "1" gets the teacher face,
        // and any other value, including a missing one, gets the student face. With an id, the
        // small-image URL format is filled in instead.
        if (StringUtil.isBlank(logoId)) {
            if ("1".equals(getActivity().getIntent().getStringExtra("type"))) {
                ciPhoto.setImageResource(R.drawable.face_teacher);
            } else {
                ciPhoto.setImageResource(R.drawable.face_student);
            }
        } else {
            ciPhoto.setImageUrl(String.format(NetRequest.smallImageUrl, logoId));
        }
        TextView tvName = ViewUtil.$(view, R.id.tv_name);
        tvName.setText(getActivity().getIntent().getStringExtra("name"));

        adapter = new CommonAdapter<HashMap>(getActivity(), list, R.layout.item_list_sign_in) {
            @Override
            public void convert(AdapterViewHolder holder, HashMap item) {
                // Each day entry is a map with "DATE" and a "list" of record maps. Their "TIME"
                // values are joined with two spaces, so 08:01 and 17:30 give "08:01  17:30", and
                // trim drops the trailing separator.
                holder.setText(R.id.tv_date, item.get("DATE").toString());
                StringBuilder times = new StringBuilder();
                for (HashMap record : (List<HashMap>) item.get("list")) {
                    times.append(record.get("TIME")).append("  ");
                }
                holder.setText(R.id.tv_time, times.toString().trim());
            }
        };
        listView = ViewUtil.$(view, R.id.list);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                Intent intent = new Intent(getActivity(), SignInDetailActivity.class);
                // The day's record list is passed as an ArrayList extra named "map", so the
                // service's "list" value must be an ArrayList for this cast to hold.
                intent.putExtra("map", (ArrayList) list.get(position).get("list"));
                startActivity(intent);
            }
        });

        HashMap<String, Object> map = new HashMap<>();
        map.put("sid", getActivity().getIntent().getStringExtra("sid"));
        map.put("userId", getActivity().getIntent().getStringExtra("userId"));
        // The request is sent only after the adapter exists, so the result handler always has an
        // adapter to notify.
        doAsyncCommnad(ClassMemberService.class, "GET_SIGN_IN_RECORD", map);
        return view;
    }
}
