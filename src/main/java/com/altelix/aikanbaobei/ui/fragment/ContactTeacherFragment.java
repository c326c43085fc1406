/*
 * Lists the school's teachers and starts a phone call to the one the user taps. On creation it
 * reads the school code from the activity intent and requests the contact list. A successful
 * response appends the teachers and refreshes the adapter, while either kind of failure shows the
 * server message. Each row stores the teacher's mobile number as the tag on its name view, and the
 * click handler reads that tag to build a tel: call intent.
 */
package com.altelix.aikanbaobei.ui.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.altelix.aikanbaobei.R;
import com.altelix.aikanbaobei.models.response.ContactTeacher;
import com.altelix.aikanbaobei.models.response.ContactTeacherResponse;
import com.altelix.aikanbaobei.network.NetRequest;
import com.altelix.aikanbaobei.service.ContactTeacherService;
import com.altelix.aikanbaobei.util.StringUtil;
import com.altelix.aikanbaobei.util.ViewUtil;
import com.altelix.aikanbaobei.views.adapters.AdapterViewHolder;
import com.altelix.aikanbaobei.views.adapters.CommonAdapter;
import com.altelix.aikanbaobei.views.widgets.CircleImage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ContactTeacherFragment extends BaseFragment {
    ListView listView;
    /**
     * Contacts shown by the adapter; results are appended and never cleared.
     */
    List<ContactTeacher> list = new ArrayList<ContactTeacher>();
    CommonAdapter<ContactTeacher> adapter;
    String sCode;

    /**
     * Both a failed request and an inner response whose getS is false end in a toast of "m".
     */
    @Override
    protected void onExcutedCommand(String commandId, HashMap rtnExtra) {
        if ("CONTACT_LIST_TEACHER".equals(commandId)) {
            Boolean s = (Boolean) rtnExtra.get("s");
            if (s) {
                ContactTeacherResponse contactTeacherResponse = (ContactTeacherResponse) rtnExtra.get("contactTeacherResponse");
                if (contactTeacherResponse.getS()) {
                    list.addAll(contactTeacherResponse.getContacts());
                    System.out.println(" ContactTeacherFragment list :  " + list  + "   ------- 1" );
                    adapter.notifyDataSetChanged();
                    System.out.println(" ContactTeacherFragment list :  " + list   + "   ------- 2" );
                } else {
                    showToast(rtnExtra.get("m").toString());
                }
            } else {
                showToast(rtnExtra.get("m").toString());
            }
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_contact_teacher, container, false);
        initToolbar("联系老师");
        sCode = getActivity().getIntent().getStringExtra("schoolCode");
        listView = ViewUtil.$(view, R.id.list);
        HashMap<String, Object> map = new HashMap<>();
        map.put("sCode", sCode);
        doAsyncCommnad(ContactTeacherService.class, "CONTACT_LIST_TEACHER", map);

        // Each row uses the default teacher face when the logo id is blank, and otherwise loads
        // the smallImageUrl format filled with that id.
        adapter = new CommonAdapter<ContactTeacher>(getActivity(), list, R.layout.item_list_contact_teacher) {
            @Override
            public void convert(AdapterViewHolder holder, ContactTeacher item) {
                CircleImage ci = holder.getView(R.id.iv_photo);
                if (StringUtil.isBlank(item.getLogoId())) {
                    ci.setImageResource(R.drawable.face_teacher);
                } else {
                    ci.setImageUrl(String.format(NetRequest.smallImageUrl, item.getLogoId()));
                }
                TextView tv = holder.getView(R.id.tv_name);
                tv.setText(item.getName());
                // The number travels with the row view so the click handler needs no lookup by
                // position.
                tv.setTag(item.getMobile());
            }
        };
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                AdapterViewHolder holder = (AdapterViewHolder) view.getTag();
                TextView tv = holder.getView(R.id.tv_name);
                // A missing tag becomes "", so a teacher with no number is skipped by the blank
                // check and no call starts.
                String tel = tv.getTag() == null ? "" : tv.getTag().toString();
                if (StringUtil.isBlank(tel)) {
                } else {
                    // ACTION_CALL dials at once without a confirmation screen; Android requires
                    // the CALL_PHONE permission for it.
                    Intent call = new Intent(Intent.ACTION_CALL, Uri.parse("tel:"+tel));
                    startActivity(call);
                }
            }
        });
        listView.setAdapter(adapter);
        return view;
    }
}
