/*
 * Shows a school's pending staff join requests as a list and lets the user approve or reject each
 * one. onCreateView reads the school code from the hosting activity's intent, sends an
 * asynchronous NOTICE_LIST command and binds noticeList to a CommonAdapter whose convert method
 * draws each row. Tapping agree or refuse in a row sends NOTICE_AGREE or NOTICE_REFUSE with that
 * row's record id. onExcutedCommand handles the replies by command id, appending fetched notices
 * or changing the matching notice's state, then calls notifyDataSetChanged so convert redraws the
 * rows.
 */
package com.altelix.aikanbaobei.ui.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.altelix.aikanbaobei.R;
import com.altelix.aikanbaobei.models.response.NoticeManage;
import com.altelix.aikanbaobei.models.response.NoticeManageResponse;
import com.altelix.aikanbaobei.network.NetRequest;
import com.altelix.aikanbaobei.service.NoticeManageService;
import com.altelix.aikanbaobei.util.StringUtil;
import com.altelix.aikanbaobei.util.ViewUtil;
import com.altelix.aikanbaobei.views.adapters.AdapterViewHolder;
import com.altelix.aikanbaobei.views.adapters.CommonAdapter;
import com.altelix.aikanbaobei.views.widgets.CircleImage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class NoticeManageFragment extends BaseFragment{

    //人员审核通知列表
    List<NoticeManage> noticeList = new ArrayList<>();
    //数据适配器
    CommonAdapter<NoticeManage> adapter;
    //显示控件list
    ListView listView;

    //幼儿园编号
    String schoolCode;

    /**
     * Replies from the service commands are routed here by the same command id used when sending;
     * each branch reads the "s" entry as a boolean result, so that key must be present, because
     * the cast unboxes it.
     */
    @Override
    protected void onExcutedCommand(String commandId, HashMap rtnExtra) {
        //获取人员审核请求通知列表
        if("NOTICE_LIST".equals(commandId))
        {
            if((boolean)rtnExtra.get("s"))
            {
                NoticeManageResponse noticeManageResponse=(NoticeManageResponse)rtnExtra.get("noticeManageResponse");

                // The response object carries its own success flag, checked in addition to the
                // outer "s" entry; both must be true before any notices are added.
                if (noticeManageResponse.getS()) {
                    List<NoticeManage> list=noticeManageResponse.getNoticeManageList();

                    //刷新数据
                    if (list != null && list.size() > 0) {
                        // Notices are appended rather than replacing the list, so each successful
                        // NOTICE_LIST reply grows it; a null or empty list leaves the rows as they
                        // were.
                        noticeList.addAll(list);
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
        //人员审核同意操作处理
        else if("NOTICE_AGREE".equals(commandId))
        {
            // On success the notice whose record id matches the reply's "recordId" is marked "1"
            // (agreed); the break stops at the first match, and if none matches the list is only
            // redrawn. On failure the "m" entry is shown as a toast.
            if((boolean)rtnExtra.get("s")) {
                //修改审核结果
                for (int i = 0; i < noticeList.size(); i++) {
                    if (rtnExtra.get("recordId").toString().equals(noticeList.get(i).getRecordId())) {
                        //设置审核结果-同意
                        noticeList.get(i).setState("1");
                        break;
                    }
                }
                //刷新按钮
                adapter.notifyDataSetChanged();
            }else
                showToast(rtnExtra.get("m").toString());
        }
        //人员审核拒绝操作处理
        else if("NOTICE_REFUSE".equals(commandId))
        {
            // Same as the agree branch but marks the matching notice "2" (refused), which convert
            // turns into the refused icon.
            if((boolean)rtnExtra.get("s")) {
                //修改审核结果
                for (int i = 0; i < noticeList.size(); i++) {
                    if (rtnExtra.get("recordId").toString().equals(noticeList.get(i).getRecordId())) {
                        //设置审核结果-拒绝
                        noticeList.get(i).setState("2");
                        break;
                    }
                }
                //刷新按钮
                adapter.notifyDataSetChanged();
            }else
                showToast(rtnExtra.get("m").toString());

        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment machinery adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_notice_manage,container,false);
        initToolbar("人员管理通知");

        // The school code comes from the activity that hosts this fragment, not from fragment
        // arguments, and is sent as "sCode" with the list request.
        schoolCode=getActivity().getIntent().getStringExtra("sCode");

        //获取人员审核请求通知列表
        HashMap<String, Object> map=new HashMap<String, Object>();
        map.put("sCode",schoolCode);
        // The adapter is only assigned a few lines below, and the NOTICE_LIST reply branch calls
        // adapter.notifyDataSetChanged, so that reply must arrive after onCreateView has finished.
        doAsyncCommnad(NoticeManageService.class, "NOTICE_LIST", map);

        listView = ViewUtil.$(view, R.id.list);
        //适配器
        adapter = new CommonAdapter<NoticeManage>(getActivity(), noticeList, R.layout.item_list_notice_manage) {
            @Override
            public void convert(AdapterViewHolder holder, NoticeManage item) {
                //头像
                CircleImage ci = holder.getView(R.id.iv_photo);

                // With a blank logo id a built-in face is chosen by type: "2" gives the student
                // face, any other type gives the teacher face; otherwise the photo is fetched by
                // formatting logoId into NetRequest.smallImageUrl.
                String logoId=item.getLogoId();
                String type=item.getType();
                //设置头像默认图片
                if(StringUtil.isBlank(logoId))
                {
                    if("2".equals(type))
                    {
                        ci.setImageResource(R.drawable.face_student);
                    }else
                    {
                        ci.setImageResource(R.drawable.face_teacher);
                    }
                }else {
                    //设置头像网络图片
                    ci.setImageUrl(String.format(NetRequest.smallImageUrl, logoId));
                }

                holder.setText(R.id.tv_mobile, item.getMobile());
                TextView tvContent=holder.getView(R.id.tv_content);
                tvContent.setText(item.getTrueName() +"申请加入幼儿园");

                TextView tvDate = holder.getView(R.id.tv_date);
                tvDate.setText(item.getDate());

                LinearLayout llOperation = holder.getView(R.id.ll_operation);
                TextView tvAgree = holder.getView(R.id.tv_agree);
                // A fresh map is built on every convert call, so each row's listeners send the
                // record id of the item currently bound to that recycled row.
                final HashMap m=new HashMap();
                m.put("recordId",item.getRecordId());
                //同意按钮点击监听
                tvAgree.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The tapped button is made unclickable before sending, so repeated taps
                        // cannot send a second request for the same record.
                        v.setClickable(false);
                        //人员审核同意
                        doAsyncCommnad(NoticeManageService.class, "NOTICE_AGREE", m);
                    }
                });

                TextView tvRefuse = holder.getView(R.id.tv_refuse);
                //拒绝按钮点击监听
                tvRefuse.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        v.setClickable(false);
                        //用户审核拒绝
                        doAsyncCommnad(NoticeManageService.class,"NOTICE_REFUSE", m);
                    }
                });

                ImageView ivResult = holder.getView(R.id.iv_result);

                // The state string must not be null, since a switch on a null String throws. Each
                // case sets the visibility of both the result icon and the button bar, because a
                // recycled row may still show the views of a previously bound item in another
                // state.
                switch (item.getState()) {
                    //审核未处理
                    case "0":
                        //恢复审核按钮
                        if (holder.getView(R.id.iv_result).getVisibility()==View.VISIBLE) {
                            holder.setViewVisibility(R.id.iv_result, View.GONE);
                        }
                        holder.setViewVisibility(R.id.ll_operation, View.VISIBLE);
                        break;
                    //请求同意
                    case "1":
                        //同意状态，隐藏按钮，显示操作结果
                        if (llOperation.getVisibility()==View.VISIBLE) {
                            holder.setViewVisibility(R.id.ll_operation, View.GONE);
                        }
                        holder.setViewVisibility(R.id.iv_result, View.VISIBLE);
                        holder.setImageResource(R.id.iv_result, R.drawable.search_tip_ok);
                        break;
                    //请求拒绝
                    case "2":
                        //拒绝状态，隐藏按钮，显示操作结果
                        if (llOperation.getVisibility()==View.VISIBLE) {
                            holder.setViewVisibility(R.id.ll_operation, View.GONE);
                        }
                        holder.setViewVisibility(R.id.iv_result, View.VISIBLE);
                        holder.setImageResource(R.id.iv_result, R.drawable.search_tip_jujue);
                        break;
                    default:break;
                }
            }
        };
        listView.setAdapter(adapter);

        return view;
    }
}
