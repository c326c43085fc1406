/*
 * Lists one school's classes for attendance and opens SignInMemberActivity for the chosen class or
 * for the extra "other" entry. The school code comes from the host activity's intent. onCreateView
 * sends GET_CLASS_LIST with it and builds a CommonAdapter over the shared list field.
 * onExcutedCommand appends the returned classes to that same list and notifies the adapter. It
 * hides the progress bar on success and shows the "other" row after any reply.
 */
package com.altelix.aikanbaobei.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.altelix.aikanbaobei.R;
import com.altelix.aikanbaobei.models.Classes;
import com.altelix.aikanbaobei.models.response.ClassListResponse;
import com.altelix.aikanbaobei.service.ClassManageService;
import com.altelix.aikanbaobei.ui.activity.SignInMemberActivity;
import com.altelix.aikanbaobei.util.ViewUtil;
import com.altelix.aikanbaobei.views.adapters.AdapterViewHolder;
import com.altelix.aikanbaobei.views.adapters.CommonAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SignInClassFragment extends BaseFragment {

    ListView listView;
    ProgressBar proBar;
    LinearLayout ll;
    TextView tvOther;
    LinearLayout llClassOther;
    /**
     * Backing list handed to the adapter. Replies add to it in place, and notifyDataSetChanged
     * then shows the new rows.
     */
    List<Classes> list = new ArrayList<>();
    CommonAdapter<Classes> adapter;
    String schoolCode;

    @Override
    protected void onExcutedCommand(String commandId, HashMap rtnExtra) {
        if ("GET_CLASS_LIST".equals(commandId)) {
            // Two success flags must both hold: "s" in the reply map and getS() on the
            // ClassListResponse stored under "classList". An outer failure toasts "m". An inner
            // failure only leads to the other row being shown.
            if ((Boolean) rtnExtra.get("s")) {
                ClassListResponse classListResponse = (ClassListResponse) rtnExtra.get("classList");
                if (classListResponse.getS()) {
                    // Classes are appended, not replaced, so a second reply would add its classes
                    // after the first.
                    list.addAll(classListResponse.getClassList());
                    if (list != null && list.size() > 0) {
                        adapter.notifyDataSetChanged();
                    }
                    if (proBar.getVisibility() == View.VISIBLE)
                        proBar.setVisibility(View.GONE);
                }
            } else
                showToast(rtnExtra.get("m").toString());

            // Shown after any reply to this command, successful or not, so the other entry stays
            // reachable even when no classes load.
            if (llClassOther.getVisibility() != View.VISIBLE)
                llClassOther.setVisibility(View.VISIBLE);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_sign_in_class, container, false);
        initToolbar("考勤管理");
        setMenu();
        listView = ViewUtil.$(view, R.id.list);
        proBar = ViewUtil.$(view, R.id.proBar);
        tvOther = ViewUtil.$(view, R.id.tv_class_other);
        llClassOther = ViewUtil.$(view, R.id.ll_class_other);
        // Read once per view creation. Both click paths pass it on as "sid".
        schoolCode = getActivity().getIntent().getStringExtra("schoolCode");

        tvOther.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), SignInMemberActivity.class);
                // The role extra is forwarded unchanged from the host intent. For this entry, both
                // "sid" and "cid" carry the school code.
                intent.putExtra("menuRole", getActivity().getIntent().getStringExtra("menuRole"));
                intent.putExtra("sid", schoolCode);
                intent.putExtra("cid", schoolCode);
                startActivity(intent);
            }
        });


        HashMap<String, Object> map = new HashMap<>();
        map.put("sCode", schoolCode);
        doAsyncCommnad(ClassManageService.class, "GET_CLASS_LIST", map);


        adapter = new CommonAdapter<Classes>(getActivity(), list, R.layout.item_sign_in_class) {
            @Override
            public void convert(AdapterViewHolder holder, Classes item) {
                TextView tvLeft = holder.getView(R.id.item_left);
                tvLeft.setText(item.cname);
                // Copied into a final local so the click listener opens this row's class.
                final String cid = item.cid;
                tvLeft.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(getActivity(), SignInMemberActivity.class);
                        intent.putExtra("menuRole", getActivity().getIntent().getStringExtra("menuRole"));
                        intent.putExtra("sid", schoolCode);
                        intent.putExtra("cid", cid);
                        startActivity(intent);
                    }
                });
            }
        };
        listView.setAdapter(adapter);

        return view;
    }
}
