/*
 * Lists the classes of the school whose code comes from the host activity's intent, and opens
 * CourseScheduleActivity for a tapped class. onCreateView starts the GET_CLASS_LIST request and
 * binds the adapter to the shared list. onExcutedCommand replaces the list contents with the
 * response and hides the progress bar after a successful load.
 */
package com.altelix.aikanbaobei.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.altelix.aikanbaobei.R;
import com.altelix.aikanbaobei.models.Classes;
import com.altelix.aikanbaobei.models.response.ClassListResponse;
import com.altelix.aikanbaobei.service.ClassManageService;
import com.altelix.aikanbaobei.ui.activity.CourseScheduleActivity;
import com.altelix.aikanbaobei.util.ViewUtil;
import com.altelix.aikanbaobei.views.adapters.AdapterViewHolder;
import com.altelix.aikanbaobei.views.adapters.CommonAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class TeachingManageFragment extends BaseFragment {
    ListView listView;
    ProgressBar proBar;
    String schoolCode;
    CommonAdapter<Classes> adapter;

    /**
     * This is the adapter's backing list. Each successful response clears it first, so a repeated
     * load replaces the entries rather than appending to them.
     */
    List<Classes> list = new ArrayList<Classes>();

    @Override
    protected void onExcutedCommand(String commandId, HashMap rtnExtra) {

        if ("GET_CLASS_LIST".equals(commandId)) {
            // The "s" flag reports whether the command ran; on failure, "m" carries a message
            // shown as a toast. The response's own flag must also be true before the list changes.
            if ((Boolean) rtnExtra.get("s")) {
                ClassListResponse classListResponse = (ClassListResponse) rtnExtra.get("classList");
                if (classListResponse.getS()) {
                    list.clear();
                    list.addAll(classListResponse.getClassList());
                    if (list != null && list.size() > 0) {
                        adapter.notifyDataSetChanged();
                    }
                    if (proBar.getVisibility() == View.VISIBLE) {
                        proBar.setVisibility(View.GONE);
                    }
                }
            } else {
                showToast(rtnExtra.get("m").toString());
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_class_list, container, false);
        initToolbar("教学管理");
        setMenu();

        listView = ViewUtil.$(view, R.id.t_class_list);
        proBar = ViewUtil.$(view, R.id.proBar);

        // This is read from the "schoolCode" extra but passed to the schedule screen under the
        // "sid" key.
        schoolCode = getActivity().getIntent().getStringExtra("schoolCode");

        HashMap<String,Object> map = new HashMap<>();
        map.put("sCode", schoolCode);
        doAsyncCommnad(ClassManageService.class,"GET_CLASS_LIST",map);

        adapter = new CommonAdapter<Classes>(getActivity(), list, R.layout.item_list_class) {
            @Override
            public void convert(AdapterViewHolder holder, Classes item) {
                TextView tvLeft = holder.getView(R.id.item_class);
                tvLeft.setText(item.cname);
                // These are copied into finals per row so that each click listener opens the class
                // it was bound with. convert installs a fresh listener every time a recycled row
                // view is rebound.
                final String cid = item.cid;
                final String cname = item.cname;
                tvLeft.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(getActivity(), CourseScheduleActivity.class);
                        intent.putExtra("sid", schoolCode);
                        // menuRole is passed through unchanged from this fragment's host intent.
                        intent.putExtra("menuRole", getActivity().getIntent().getStringExtra("menuRole"));
                        intent.putExtra("classId", cid);
                        intent.putExtra("className", cname);
                        startActivity(intent);
                    }
                });
            }
        };

        listView.setAdapter(adapter);

        return view;
    }
}
