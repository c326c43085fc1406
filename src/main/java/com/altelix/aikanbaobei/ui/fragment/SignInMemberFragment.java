/*
 * Shows the members of one class so that one can be picked for sign-in. onCreateView builds the
 * adapter over the shared list, reads the role, school code and class id from the host activity's
 * intent, and starts the GET_CLASS_MEMBER request. onExcutedCommand then fills list from the
 * response and refreshes the adapter. A row tap reads the same list by position and opens
 * SignInActivity with that member's details.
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
import com.altelix.aikanbaobei.models.response.ClassMember;
import com.altelix.aikanbaobei.models.response.ClassMemberListResponse;
import com.altelix.aikanbaobei.network.NetRequest;
import com.altelix.aikanbaobei.service.ClassMemberManageService;
import com.altelix.aikanbaobei.ui.activity.SignInActivity;
import com.altelix.aikanbaobei.util.StringUtil;
import com.altelix.aikanbaobei.util.ViewUtil;
import com.altelix.aikanbaobei.views.adapters.AdapterViewHolder;
import com.altelix.aikanbaobei.views.adapters.CommonAdapter;
import com.altelix.aikanbaobei.views.widgets.CircleImage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SignInMemberFragment extends BaseFragment {

    ListView listView;
    /**
     * The member response replaces classId with its own id. menuRole decides the filtering below,
     * and schoolCode is passed on when a row is tapped.
     */
    String classId, schoolCode, menuRole;
    String className;
    CommonAdapter<ClassMember> adapter;

    /**
     * The adapter and the click listener share this backing list, and each response appends to it.
     */
    List<ClassMember> list = new ArrayList<ClassMember>();

    @Override
    protected void onExcutedCommand(String commandId, HashMap rtnExtra) {

        if ("GET_CLASS_MEMBER".equals(commandId)) {
            // The outer "s" flag tells whether the command itself succeeded; if it did not, "m"
            // holds the message shown as a toast. The response object carries its own success
            // flag, which is checked below.
            if ((Boolean) rtnExtra.get("s")) {
                ClassMemberListResponse classMemberListResponse = (ClassMemberListResponse) rtnExtra.get("memberList");
                className = classMemberListResponse.getClassName();
                // This replaces the empty toolbar title set in onCreateView with the class name,
                // even when the response's own flag is false.
                initToolbar(className);
                classId = classMemberListResponse.getClassId();
                if (classMemberListResponse.getS()) {
                    List<ClassMember> convertList = classMemberListResponse.getClassMembers();
                    // When menuRole is "JS", members whose type is "1" are skipped; that is the
                    // same type the row view gives the face_teacher placeholder.
                    if ("JS".equals(menuRole)) {
                        for (int i = 0; i < convertList.size(); i++) {
                            if (!"1".equals(convertList.get(i).getType())) {
                                list.add(convertList.get(i));
                            }
                        }
                    } else {
                        list.addAll(classMemberListResponse.getClassMembers());
                    }
                    // The adapter wraps list itself, so a notify is enough to redraw.
                    adapter.notifyDataSetChanged();
                }
            } else {
                showToast(rtnExtra.get("m").toString());
            }
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_class_member_manage, container, false);

        initToolbar("");

        // This is read before the request at the end of this method starts, so the role is set by
        // the time the response filter runs.
        menuRole = getActivity().getIntent().getStringExtra("menuRole");

        adapter = new CommonAdapter<ClassMember>(getActivity(), list, R.layout.item_list_class_member_manage) {
            @Override
            public void convert(AdapterViewHolder holder, ClassMember item) {
                String type = item.getType();
                CircleImage ci = holder.getView(R.id.iv_photo);
                // A member without a logo id (null, empty or the text "null", per isBlank) gets a
                // bundled placeholder chosen by type. Otherwise the small-image URL template is
                // filled with the logo id.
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

        HashMap<String, Object> map = new HashMap<>();
        map.put("cid", getActivity().getIntent().getStringExtra("cid"));
        doAsyncCommnad(ClassMemberManageService.class, "GET_CLASS_MEMBER", map);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(getActivity(), SignInActivity.class);
                // position is used directly as an index into list, which lines up only while the
                // ListView has no header rows.
                intent.putExtra("type", list.get(position).getType());
                intent.putExtra("name", list.get(position).getTrueName());
                intent.putExtra("userId", list.get(position).getUserId());
                String logoId = list.get(position).getLogoId();
                // Blank logo ids, including the literal "null", are sent as an empty string, so
                // SignInActivity never receives null or "null".
                if (StringUtil.isBlank(logoId)) {
                  logoId = "";
                }
                intent.putExtra("logoId", logoId);
                intent.putExtra("sid", schoolCode);
                startActivity(intent);
            }
        });

        return view;
    }
}
