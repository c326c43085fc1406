/*
 * Shows the user's family join and invitation notices and lets them ask to join a family by name.
 * Every server call goes through doAsyncCommnad with FamilyCreateNoticeService, and each reply
 * comes back to onExcutedCommand, which picks its branch by command id. The notice list is
 * requested whenever the view is created. Agree, refuse and join replies then change noticeList in
 * place and notify the adapter, which turns each entry's flag and state into buttons or a result
 * icon. On destroy, a local broadcast tells the family screen whether it should reload.
 */
package com.altelix.aikanbaobei.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.altelix.aikanbaobei.R;
import com.altelix.aikanbaobei.models.response.FamilyCreateNotice;
import com.altelix.aikanbaobei.models.response.FamilyCreateNoticeResponse;
import com.altelix.aikanbaobei.service.FamilyCreateNoticeService;
import com.altelix.aikanbaobei.util.Base64;
import com.altelix.aikanbaobei.util.StringUtil;
import com.altelix.aikanbaobei.util.ViewUtil;
import com.altelix.aikanbaobei.views.adapters.AdapterViewHolder;
import com.altelix.aikanbaobei.views.adapters.CommonAdapter;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * 家庭搜索界面
 */
public class FamilySearchFragment extends BaseFragment {

    /**
     * Last notice-list reply; only its success flag and its list are read.
     */
    private FamilyCreateNoticeResponse familyCreateNoticeResponse;
    private String familyId;
    /**
     * Backing list shared with the adapter, so every change is followed by notifyDataSetChanged.
     * MY_NOTICE_LIST appends to it, agree and refuse change an entry's state, and a join adds a
     * new entry at index 0.
     */
    List<FamilyCreateNotice> noticeList = new ArrayList<FamilyCreateNotice>();
    ListView listView;
    CommonAdapter<FamilyCreateNotice> adapter;
    //验证参数返回值，成功true 失败false
    boolean valid = true;
    /**
     * Set once any NOTICE_AGREE reply arrives, whether it succeeded or not, and sent as the "rtn"
     * extra in onDestroy.
     */
    boolean backRefresh = false;

    /**
     * rtnExtra carries "s" (success Boolean) and "m" (message), plus "id" for agree and refuse
     * replies and a Base64-encoded "fname" for join replies.
     */
    @Override
    protected void onExcutedCommand(String commandId, HashMap rtnExtra) {

        if ("MY_NOTICE_LIST".equals(commandId)) {
            familyCreateNoticeResponse = (FamilyCreateNoticeResponse) rtnExtra.get("familyCreateNoticeResponse");
            // Appends only when the reply reports success and the list is non-empty; otherwise
            // nothing changes and no message is shown.
            if (familyCreateNoticeResponse.getS()) {

                List<FamilyCreateNotice> list = familyCreateNoticeResponse.getFamilyCreateNoticelist();

                if (list != null && list.size() > 0) {
                    // Appends rather than replaces, so a second request adds its entries after the
                    // ones already shown.
                    noticeList.addAll(list);
                    adapter.notifyDataSetChanged();
                }
            }
        } else if ("NOTICE_AGREE".equals(commandId)) {
            if ((Boolean) rtnExtra.get("s")) {
                // Compares the reply id with each notice id as strings and marks only the first
                // match as agreed ("1").
                for (int i = 0; i < noticeList.size(); i++) {
                    if (rtnExtra.get("id").toString().equals(noticeList.get(i).getId())) {
                        noticeList.get(i).setState("1");
                        break;
                    }
                }
                adapter.notifyDataSetChanged();
            } else {
                showToast(rtnExtra.get("m").toString());
            }
            // The family screen is flagged for refresh even when the agree failed.
            backRefresh = true;
            showToast(rtnExtra.get("m").toString());
        } else if ("NOTICE_REFUSE".equals(commandId)) {
            if ((Boolean) rtnExtra.get("s")) {
                // Same lookup as for agree, but the state becomes refused ("2"), and backRefresh
                // is left unchanged.
                for (int i = 0; i < noticeList.size(); i++) {
                    if (rtnExtra.get("id").toString().equals(noticeList.get(i).getId())) {
                        noticeList.get(i).setState("2");
                        break;
                    }
                }
                adapter.notifyDataSetChanged();
            } else {
                showToast(rtnExtra.get("m").toString());
            }
        } else if ("JOIN_FAMILY".equals(commandId)) {
            if ((Boolean) rtnExtra.get("s")) {
                // Counts pending own applications (flag "0", state "0") with the same decoded
                // name. For example, if one is already listed for that name, f is 1 and only the
                // message is shown.
                int f = 0;
                String fname = Base64.decodeToDefaultString(rtnExtra.get("fname").toString());
                for (int i = 0; i < noticeList.size(); i++) {
                    FamilyCreateNotice familycn = noticeList.get(i);
                    if (fname.equals(familycn.getName()) && "0".equals(familycn.getFlag()) && "0".equals(familycn.getState())) {
                        f++;
                    }
                }
                // With no pending duplicate, a local entry dated now is added at the top. It has
                // no id, so its row shows the under-review icon and no buttons.
                if (f == 0) {
                    FamilyCreateNotice fcn = new FamilyCreateNotice();
                    fcn.setFlag("0");
                    fcn.setName(fname);
                    fcn.setState("0");
                    fcn.setDate(StringUtil.toCustomStringDate(new Date()));
                    noticeList.add(0, fcn);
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
        // The reply handler calls adapter.notifyDataSetChanged, so the adapter created below must
        // exist before this request's reply is delivered.
        initToolbar("我的家");
        View view = inflater.inflate(R.layout.fragment_joinfamily_message, container, false);
        doAsyncCommnad(FamilyCreateNoticeService.class, "MY_NOTICE_LIST", null);
        listView = ViewUtil.$(view, R.id.list);

        adapter = new CommonAdapter<FamilyCreateNotice>(getActivity(), noticeList, R.layout.fragment_add_member) {
            @Override
            public void convert(AdapterViewHolder holder, final FamilyCreateNotice item) {
                //供用户通过此项对结果查询时参考
                TextView tvDate = holder.getView(R.id.tv_date);
                tvDate.setText(item.getDate());
                //消息内容
                TextView tvContent = holder.getView(R.id.tv_content);
                // Flag "0" renders as the user's own application to join the named family; any
                // other flag renders as an invitation from the named party.
                if ("0".equals(item.getFlag())) {
                    tvContent.setText("申请加入 " + item.getName() + " ");
                } else {
                    tvContent.setText(item.getName() + " 邀请加入");
                }
                LinearLayout llOperation = holder.getView(R.id.ll_operation);
                TextView tvAgree = holder.getView(R.id.tv_agree);
                // Built anew on every bind and shared by both listeners below, so agree and refuse
                // send the same applyId, familyid and userid.
                final HashMap m = new HashMap();
                m.put("applyId", item.getId());
                m.put("familyid", item.getFamilyid());
                m.put("userid", item.getUserid());
                tvAgree.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        //同意操作，发送后台记录
                        v.setClickable(false);
                        // Disabling the view first stops a second tap from sending another request
                        // while this one is pending.
                        doAsyncCommnad(FamilyCreateNoticeService.class, "NOTICE_AGREE", m);
                    }
                });
                TextView tvRefuse = holder.getView(R.id.tv_refuse);
                tvRefuse.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        //拒绝操作发送后台记录
                        v.setClickable(false);
                        doAsyncCommnad(FamilyCreateNoticeService.class, "NOTICE_REFUSE", m);
                    }
                });

                // A pending invitation (flag "1") shows the agree and refuse buttons; any other
                // pending item shows the under-review icon.
                if ("0".equals(item.getState())) {  //未处理
                    if ("1".equals(item.getFlag())) {
                        // ListView reuses row views, so visibility left over from an earlier item
                        // is reset explicitly.
                        if (holder.getView(R.id.iv_result).getVisibility() == View.VISIBLE)
                            holder.setViewVisibility(R.id.iv_result, View.GONE);

                        holder.setViewVisibility(R.id.ll_operation, View.VISIBLE);
                    } else {
                        if (llOperation.getVisibility() == View.VISIBLE)
                            holder.setViewVisibility(R.id.ll_operation, View.GONE);

                        holder.setViewVisibility(R.id.iv_result, View.VISIBLE);
                        holder.setImageResource(R.id.iv_result, R.drawable.search_tip_shenhe);
                    }
                } else if ("1".equals(item.getState())) {       //同意
                    if (llOperation.getVisibility() == View.VISIBLE)
                        holder.setViewVisibility(R.id.ll_operation, View.GONE);

                    holder.setViewVisibility(R.id.iv_result, View.VISIBLE);
                    holder.setImageResource(R.id.iv_result, R.drawable.search_tip_ok);
                } else if ("2".equals(item.getState())) {       //拒绝
                    if (llOperation.getVisibility() == View.VISIBLE)
                        holder.setViewVisibility(R.id.ll_operation, View.GONE);
                    holder.setViewVisibility(R.id.iv_result, View.VISIBLE);
                    holder.setImageResource(R.id.iv_result, R.drawable.search_tip_jujue);
                }
            }
        }

        ;

        final Button joinFamily = ViewUtil.$(view, R.id.btn_join_family);
        final EditText fname = ViewUtil.$(view, R.id.family_name);
        joinFamily.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String toastStr = "";
                // valid is a field, so it is reset on every click before checking.
                valid = true;
                // Input is trimmed, so a name of only spaces counts as blank and shows the error
                // toast.
                String familyName = fname.getText().toString().trim();
                // 家庭名称不能为空
                if (StringUtil.isBlank(familyName)) {
                    toastStr = getString(R.string.error_field_family_name);
                    valid = false;
                }

                if (valid) {
                    HashMap<String, Object> m = new HashMap<>();
                    // The name is sent Base64-encoded; the reply returns it as "fname", which the
                    // handler decodes to find duplicates.
                    m.put("fname", Base64.encodeFromDefaultString(familyName));

                    doAsyncCommnad(FamilyCreateNoticeService.class, "JOIN_FAMILY", m);

                } else {
                    showToast(toastStr);
                }
            }
        });

        listView.setAdapter(adapter);

        return view;
    }


    /**
     * Uses getActivity() before super.onDestroy(), so the fragment must still be attached when the
     * broadcast is sent.
     */
    @Override
    public void onDestroy() {
        // 发送一条广播，通知家庭界面是否需要刷新
        Intent intent = new Intent("data.broadcast.family.refresh");
        intent.putExtra("rtn", backRefresh);
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
        super.onDestroy();
    }
}
