/*
 * Lists notices about school join requests. On creation it sends a NOTICE_LIST async command with
 * an empty parameter map and binds a CommonAdapter to findYuanNoticelist. The reply appends any
 * returned notices to that list and notifies the adapter, so rows appear only after the command
 * completes. Each row shows the date, a join or removal message, and an icon picked from the
 * notice's state code.
 */
package com.altelix.aikanbaobei.ui.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.altelix.aikanbaobei.R;
import com.altelix.aikanbaobei.models.response.FindYuanNotice;
import com.altelix.aikanbaobei.models.response.FindYuanNoticeResponse;
import com.altelix.aikanbaobei.service.FindSchoolNoticeService;
import com.altelix.aikanbaobei.util.ViewUtil;
import com.altelix.aikanbaobei.views.adapters.AdapterViewHolder;
import com.altelix.aikanbaobei.views.adapters.CommonAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class FindYuanNoticeFragment extends BaseFragment {

    //0申请 1同意加入 2拒绝加入等老师同意 3被踢出群
    ListView listView;

    /**
     * Shared with the adapter; replies only append to it and nothing clears it.
     */
    List<FindYuanNotice> findYuanNoticelist = new ArrayList<>();
    CommonAdapter<FindYuanNotice> adapter;

    @Override
    protected void onExcutedCommand(String commandId, HashMap rtnExtra) {
        if ("NOTICE_LIST".equals(commandId)) {
            // The outer "s" is cast straight to boolean, so it must be a Boolean; the response
            // object's own flag is checked next, and a false there shows no message.
            if ((boolean) rtnExtra.get("s")) {
                FindYuanNoticeResponse findYuanNoticeResponse = (FindYuanNoticeResponse) rtnExtra.get("FindYuanNoticeResponse");
                if (findYuanNoticeResponse.getS()) {

                    //list数据 加入listview
                    List<FindYuanNotice> list = findYuanNoticeResponse.getFindYuanNoticelist();
                    // A null or empty list leaves the rows as they are.
                    if (list != null && list.size() > 0) {
                        findYuanNoticelist.addAll(list);
                        adapter.notifyDataSetChanged();
                    }
                }
            } else {
                showToast(rtnExtra.get("m").toString());
            }

        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_notice_manage, container, false);
        initToolbar("找园通知");

        listView = ViewUtil.$(view, R.id.list);
        HashMap<String, Object> map = new HashMap<>();
        doAsyncCommnad(FindSchoolNoticeService.class, "NOTICE_LIST", map);
        adapter = new CommonAdapter<FindYuanNotice>(getActivity(), findYuanNoticelist, R.layout.item_list_findyuan_notice) {
            @Override
            public void convert(AdapterViewHolder holder, FindYuanNotice item) {
                TextView tvDate = holder.getView(R.id.tv_date);
                tvDate.setText(item.getDate());
                TextView tvContent = holder.getView(R.id.tv_content);
                // State "3" gives the removal text; every other state gives the join-request text.
                if ("3".equals(item.getState())) {
                    tvContent.setText(item.getName() + "被移除" + item.getSname());
                } else {
                    tvContent.setText(item.getName() + "申请加入  " + item.getSname());
                }
                ImageView view = holder.getView(R.id.iv_result);
                // States 0, 1 and 2 show the icon with their own image and 3 hides it; any other
                // value leaves the icon's visibility and image untouched.
                switch (item.getState()) {
                    case "0":
                        holder.setViewVisibility(R.id.iv_result,View.VISIBLE);
                        holder.setImageResource(R.id.iv_result, R.drawable.search_tip_shenhe);
                        break;
                    case "1":
                        holder.setViewVisibility(R.id.iv_result,View.VISIBLE);
                        holder.setImageResource(R.id.iv_result, R.drawable.search_tip_ok);
                        break;
                    case "2":
                        holder.setViewVisibility(R.id.iv_result,View.VISIBLE);
                        holder.setImageResource(R.id.iv_result, R.drawable.search_tip_jujue);
                        break;
                    case "3":
                        holder.setViewVisibility(R.id.iv_result,View.GONE);
                        break;
                }
            }
        };
        listView.setAdapter(adapter);
        return view;
    }
}
