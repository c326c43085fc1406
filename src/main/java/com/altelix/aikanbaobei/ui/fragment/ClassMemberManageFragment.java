/*
 * Lists the members of one class, or the school members matching a search term, and opens a
 * member's detail screen when a row is tapped. onCreateView sends SEARCH_CLASS_MEMBER through
 * ClassMemberManageService when a searchTerm extra is present, and GET_CLASS_MEMBER for the cid
 * extra otherwise. onExcutedCommand appends the returned members and sets the toolbar title. The
 * detail screen is started for a result, and onActivityResult drops the returned member from the
 * list.
 */
package com.altelix.aikanbaobei.ui.fragment;

import android.app.Activity;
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
import com.altelix.aikanbaobei.models.response.ClassMember;
import com.altelix.aikanbaobei.models.response.ClassMemberListResponse;
import com.altelix.aikanbaobei.network.NetRequest;
import com.altelix.aikanbaobei.service.ClassMemberManageService;
import com.altelix.aikanbaobei.ui.activity.ClassMemberActivity;
import com.altelix.aikanbaobei.util.StringUtil;
import com.altelix.aikanbaobei.util.ViewUtil;
import com.altelix.aikanbaobei.views.adapters.AdapterViewHolder;
import com.altelix.aikanbaobei.views.adapters.CommonAdapter;
import com.altelix.aikanbaobei.views.widgets.CircleImage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 班级成员管理
 */
public class ClassMemberManageFragment extends BaseFragment {
    /**
     * Request code for the detail screen, matched in onActivityResult.
     */
    private static final int REQUEST_CODE_MEMBER_MODIFY = 1;
    CommonAdapter<ClassMember> adapter;
    ListView listView;
    List<ClassMember> list = new ArrayList<>();
    /**
     * className and classId are replaced by the class-list result and forwarded to each detail
     * screen.
     */
    String classId = "", className = "", schoolCode = "";

    @Override
    protected void onExcutedCommand(String commandId, HashMap rtnExtra) {
        if ("GET_CLASS_MEMBER".equals(commandId)) {
            // Members are added only when both the command's "s" and the response's own getS() are
            // true; a false outer flag shows the message instead.
            if ((Boolean) rtnExtra.get("s")) {
                ClassMemberListResponse classMemberListResponse = (ClassMemberListResponse) rtnExtra.get("memberList");
                className = classMemberListResponse.getClassName();
                initToolbar(className);
                classId = classMemberListResponse.getClassId();
                if (classMemberListResponse.getS()) {
                    // Results are appended, not replacing the list, so each request adds its
                    // members once.
                    list.addAll(classMemberListResponse.getClassMembers());
                    adapter.notifyDataSetChanged();
                }
            } else {
                showToast(rtnExtra.get("m").toString());
            }
        } else if ("SEARCH_CLASS_MEMBER".equals(commandId)) {
            if ((Boolean) rtnExtra.get("s")) {
                ClassMemberListResponse classMemberListResponse = (ClassMemberListResponse) rtnExtra.get("memberList");
                initToolbar("人员管理");
                if (classMemberListResponse.getS()) {
                    list.addAll(classMemberListResponse.getClassMembers());
                    adapter.notifyDataSetChanged();
                }
            } else {
                showToast(rtnExtra.get("m").toString());
            }
        }
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_class_member_manage, container, false);
        // The title stays empty until a result sets the class name or 人员管理.
        initToolbar("");
        adapter = new CommonAdapter<ClassMember>(getActivity(), list, R.layout.item_list_class_member_manage) {
            @Override
            public void convert(AdapterViewHolder holder, ClassMember item) {
                String type = item.getType();
                CircleImage ci = holder.getView(R.id.iv_photo);
                // Same photo rule as the detail screen: a blank logoId gets a default face by
                // type, otherwise the small image URL.
                if (StringUtil.isBlank(item.getLogoId())) {
                    if ("1".equals(type)) {
                        ci.setImageResource(R.drawable.face_teacher);
                    } else {
                        ci.setImageResource(R.drawable.face_student);
                    }
                } else {
                    ci.setImageUrl(String.format(NetRequest.smallImageUrl, item.getLogoId()));
                }
                TextView tv = holder.getView(R.id.tv_name);
                tv.setText(item.getTrueName());
            }
        };
        listView = ViewUtil.$(view, R.id.list);
        listView.setAdapter(adapter);
        schoolCode = getActivity().getIntent().getStringExtra("sid");
        classId = getActivity().getIntent().getStringExtra("cid");
        // A non-blank search term picks the school-wide search; otherwise the class id is used.
        String searchTerm = getActivity().getIntent().getStringExtra("searchTerm");
        HashMap<String, Object> map = new HashMap<>();
        if (!StringUtil.isBlank(searchTerm)) {
            map.put("schoolCode", schoolCode);
            map.put("searchTerm", searchTerm);
            doAsyncCommnad(ClassMemberManageService.class, "SEARCH_CLASS_MEMBER", map);
        } else {
            map.put("cid", classId);
            doAsyncCommnad(ClassMemberManageService.class, "GET_CLASS_MEMBER", map);
        }
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Passes the tapped member's fields and forwards menuRole, classList and the
                // search flag unchanged from this screen's own intent.
                Intent intent = new Intent(getActivity(), ClassMemberActivity.class);
                intent.putExtra("type", list.get(i).getType());
                intent.putExtra("userId", list.get(i).getUserId());
                String logoId = list.get(i).getLogoId();
                if (StringUtil.isBlank(logoId)) {
                    // A blank logoId is sent as "", which the detail screen also treats as blank.
                    logoId = "";
                }
                intent.putExtra("logoId", logoId);
                intent.putExtra("cid", classId);
                intent.putExtra("sid", schoolCode);
                intent.putExtra("className", className);
                intent.putExtra("name", list.get(i).getTrueName());
                intent.putExtra("menuRole", getActivity().getIntent().getStringExtra("menuRole"));
                intent.putExtra("classList", getActivity().getIntent().getSerializableExtra("classList"));
                intent.putExtra("search", getActivity().getIntent().getBooleanExtra("search", false));
                startActivityForResult(intent, REQUEST_CODE_MEMBER_MODIFY);
            }
        });
        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (Activity.RESULT_OK == resultCode) {
            switch (requestCode) {
                case REQUEST_CODE_MEMBER_MODIFY:
                    for (int i = 0; i < list.size(); i++) {
                        ClassMember c = list.get(i);
                        if (c.getUserId().equals(data.getStringExtra("userId"))) {
                            list.remove(c);
                            break;
                        }
                    }
                    adapter.notifyDataSetChanged();
                    break;
            }
        }
        // The superclass is called for every request and result code, including results not
        // handled above.
        super.onActivityResult(requestCode, resultCode, data);
    }
}
