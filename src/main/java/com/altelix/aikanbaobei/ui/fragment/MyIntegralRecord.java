/*
 * Lists score records returned for one fixed sCode. onCreateView sends SCORE_RECORD with that code
 * to ContactTeacherService and then binds an adapter over the shared list. The reply comes to
 * onExcutedCommand, which appends the returned contacts to the list and tells the adapter to
 * redraw. Each row shows a record's name, with its mobile value kept as the view tag.
 */
package com.altelix.aikanbaobei.ui.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.altelix.aikanbaobei.R;
import com.altelix.aikanbaobei.models.response.ContactTeacher;
import com.altelix.aikanbaobei.models.response.ContactTeacherResponse;
import com.altelix.aikanbaobei.service.ContactTeacherService;
import com.altelix.aikanbaobei.util.ViewUtil;
import com.altelix.aikanbaobei.views.adapters.AdapterViewHolder;
import com.altelix.aikanbaobei.views.adapters.CommonAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MyIntegralRecord extends BaseFragment {

    CommonAdapter<ContactTeacher> adapter;

    ListView listView;

    List<ContactTeacher> list = new ArrayList<>();

    String sCode;

    @Override
    protected void onExcutedCommand(String commandId, HashMap rtnExtra) {
        // Both the outer "s" flag and the response's own getS() must be true; either failure shows
        // the "m" text as a toast.
        if ("SCORE_RECORD".equals(commandId)) {

            boolean success = (Boolean) rtnExtra.get("s");
            if (success) {
                ContactTeacherResponse contactTeacherResponse = (ContactTeacherResponse) rtnExtra.get("allScoreRecord");
                if (contactTeacherResponse.getS()) {
                    // Records are appended, not replacing earlier ones, and the callback relies on
                    // adapter having been set in onCreateView.
                    list.addAll(contactTeacherResponse.getContacts());
                    System.out.println("----------list------: " + list);
                    adapter.notifyDataSetChanged();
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
        View view = inflater.inflate(R.layout.ir_layout, container, false);
        initToolbar("积分记录");

        sCode = "210100000001";


        listView = ViewUtil.$(view, R.id.ir_list);
        HashMap<String, Object> map = new HashMap<>();

        map.put("sCode", sCode);
        // The request is sent before the adapter below is created; the reply handler uses that
        // adapter.
        doAsyncCommnad(ContactTeacherService.class, "SCORE_RECORD", map);
        System.out.println("--------------------- 1");


        adapter= new CommonAdapter<ContactTeacher>(getActivity(),list,R.layout.item_ir) {
            @Override
            public void convert(AdapterViewHolder holder, ContactTeacher item) {
                // The view with id ir_time shows the record's name here, and its tag holds the
                // mobile value.
                TextView tv= holder.getView(R.id.ir_time);
                tv.setText(item.getName());
                tv.setTag(item.getMobile());
                System.out.println("--------------------- 2");
            }
        };
        listView.setAdapter(adapter);
        return view;
    }


}
