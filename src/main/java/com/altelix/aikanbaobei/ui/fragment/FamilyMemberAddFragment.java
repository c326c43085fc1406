/*
 * Lists a family's join notices, both applications from users and invitations sent out, and lets
 * the user approve or refuse them or invite someone new by mobile number. onCreateView reads the
 * family id from the host Activity's Intent, requests NOTICE_LIST, and binds noticeList to a
 * CommonAdapter whose row buttons send NOTICE_AGREE and NOTICE_REFUSE. Every async reply arrives
 * in onExcutedCommand, which changes noticeList in place and calls notifyDataSetChanged so the
 * shared list and the adapter stay in step. Each approved member is recorded in rebackList, which
 * onBackPressed hands back to the calling Activity as its result.
 */
package com.altelix.aikanbaobei.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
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
import com.altelix.aikanbaobei.util.StringUtil;
import com.altelix.aikanbaobei.util.ValidatorUtil;
import com.altelix.aikanbaobei.util.ViewUtil;
import com.altelix.aikanbaobei.views.adapters.AdapterViewHolder;
import com.altelix.aikanbaobei.views.adapters.CommonAdapter;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class FamilyMemberAddFragment extends BaseFragment {

    /**
     * Backing list shared by reference with the adapter; it is only changed in place (addAll, add,
     * setState), so the adapter keeps seeing the same instance, and each change is followed by
     * notifyDataSetChanged.
     */
    List<FamilyCreateNotice> noticeList = new ArrayList<>();

    private FamilyCreateNoticeResponse familyCreateNoticeResponse;

    CommonAdapter<FamilyCreateNotice> adapter;

    ListView listView;

    private String familyId;

    /**
     * Result of the latest mobile-number check, reset to true on each add click and cleared by
     * whichever check fails.
     */
    boolean valid = true;

    /**
     * One map per successful approval, holding USERID, LOGOID, TRUENAME and FLAG; maps build up
     * over the fragment's lifetime and are returned through onBackPressed.
     */
    List<HashMap> rebackList = new ArrayList<>();

    @Override
    protected void onExcutedCommand(String commandId, HashMap rtnExtra) {
        if ("NOTICE_LIST".equals(commandId)) {
            familyCreateNoticeResponse = (FamilyCreateNoticeResponse) rtnExtra.get("familyCreateNoticeResponse");
            // Notices are appended only when the reply succeeds with a non-empty list; a failed or
            // empty reply leaves the list unchanged and shows no message.
            if (familyCreateNoticeResponse.getS()) {
                List<FamilyCreateNotice> list = familyCreateNoticeResponse.getFamilyCreateNoticelist();
                if (list != null && list.size() > 0) {
                    noticeList.addAll(list);
                    adapter.notifyDataSetChanged();
                }
            }
        } else if ("NOTICE_AGREE".equals(commandId)) {
            boolean b = (boolean) rtnExtra.get("s");
            if (b) {
                String memberId = null;
                // Finds the approved notice by comparing the reply's "id" with each notice id as
                // strings and marks it state "1"; the member's user id is taken from that notice,
                // so it stays null if no id matches.
                for (int i = 0; i < noticeList.size(); i++) {
                    if (rtnExtra.get("id").toString().equals(noticeList.get(i).getId())) {
                        noticeList.get(i).setState("1");
                        memberId = noticeList.get(i).getUserid();
                        break;
                    }
                }
                adapter.notifyDataSetChanged();
                // The entry for the caller combines the user id found above with the reply's
                // logoId and name; FLAG is always "2" for entries made here.
                HashMap rebackMap = new HashMap<String, String>();
                rebackMap.put("USERID", memberId);
                rebackMap.put("LOGOID", rtnExtra.get("logoId").toString());
                rebackMap.put("TRUENAME", rtnExtra.get("name").toString());
                rebackMap.put("FLAG", "2");
                rebackList.add(rebackMap);

            } else {
                showToast(rtnExtra.get("m").toString());
            }

            showToast(rtnExtra.get("m").toString());
        } else if ("NOTICE_REFUSE".equals(commandId)) {
            boolean b = (boolean) rtnExtra.get("s");
            if (b) {
                // Same id match as the agree branch, but the notice is marked state "2" and
                // nothing is recorded for the caller.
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
        } else if ("ADD_MEMBER".equals(commandId)) {
            boolean b = (boolean) rtnExtra.get("s");
            if (b) {
                // 代表不存在待处理的该手机号的邀请信息
                int f = 0;
                String name = rtnExtra.get("d").toString();
                for (int i = 0; i < noticeList.size(); i++) {
                    FamilyCreateNotice familycn = noticeList.get(i);
                    if (name.equals(familycn.getName()) && "1".equals(familycn.getFlag()) && "0".equals(familycn.getState())) {
                        f++;
                    }
                }
                if (f == 0) {
                    // The new row has no id or user id, so its buttons would send nulls; as an
                    // invitation in state "0" it shows the result icon instead of the buttons, and
                    // inserting at index 0 puts it at the top.
                    FamilyCreateNotice fcn = new FamilyCreateNotice();
                    fcn.setFlag("1");
                    fcn.setName(name);
                    fcn.setState("0");
                    fcn.setDate(StringUtil.toCustomStringDate(new Date()));
                    noticeList.add(0, fcn);
                    adapter.notifyDataSetChanged();
                } else {
                    // A pending invitation to the same name already exists, so the reply's message
                    // is shown instead of adding a second row.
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
        View view = inflater.inflate(R.layout.fragment_addmember_message, container, false);
        initToolbar(getString(R.string.text_toolbar_member_add));
        HashMap<String, Object> map = new HashMap<>();
        // The family id comes from the Intent extra "familyId" and is reused by the list, agree,
        // refuse and add requests from this screen.
        familyId = getActivity().getIntent().getStringExtra("familyId");
        map.put("familyid", familyId);
        doAsyncCommnad(FamilyCreateNoticeService.class, "NOTICE_LIST", map);

        listView = ViewUtil.$(view, R.id.list);
        // Rows are recycled views, so for states "0", "1" and "2" convert hides one of
        // ll_operation and iv_result and shows the other rather than relying on the view's
        // previous state.
        adapter = new CommonAdapter<FamilyCreateNotice>(getActivity(), noticeList,
                R.layout.fragment_add_member) {
            @Override
            public void convert(AdapterViewHolder holder, final FamilyCreateNotice item) {
                TextView tvDate = holder.getView(R.id.tv_date);
                tvDate.setText(item.getDate());

                TextView tvContent = holder.getView(R.id.tv_content);
                if ("0".equals(item.getFlag())) {//0是申请加入，1是邀请
                    tvContent.setText(item.getName() + " 申请加入");
                } else {
                    tvContent.setText("邀请 " + item.getName() + " 加入");
                }

                final LinearLayout llOperation = holder.getView(R.id.ll_operation);


                final TextView tvAgree = holder.getView(R.id.tv_agree);
                // Both buttons of a row send this same map, built from the bound item's id and
                // user id plus the family id.
                final HashMap m = new HashMap();
                m.put("applyId", item.getId());
                m.put("familyid", familyId);
                m.put("userid", item.getUserid());
                tvAgree.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Disabling the tapped view blocks repeat requests from it until convert
                        // binds it again, since setOnClickListener makes a view clickable once
                        // more.
                        v.setClickable(false);
                        doAsyncCommnad(FamilyCreateNoticeService.class, "NOTICE_AGREE", m);
                    }
                });

                final TextView tvRefuse = holder.getView(R.id.tv_refuse);
                tvRefuse.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        v.setClickable(false);
                        doAsyncCommnad(FamilyCreateNoticeService.class, "NOTICE_REFUSE", m);
                    }
                });


                // Example: a pending application (flag "0") shows the agree and refuse buttons;
                // after NOTICE_AGREE succeeds its state becomes "1", and the next bind hides the
                // buttons and shows the ok icon.
                if ("0".equals(item.getState())) {// 待处理
                    // 0是申请加入，1是邀请
                    if ("0".equals(item.getFlag())) {
                        if (holder.getView(R.id.iv_result).getVisibility() == View.VISIBLE) {
                            holder.setViewVisibility(R.id.iv_result, View.GONE);
                        }
                        holder.setViewVisibility(R.id.ll_operation, View.VISIBLE);
                    } else {
                        if (llOperation.getVisibility() == View.VISIBLE) {
                            holder.setViewVisibility(R.id.ll_operation, View.GONE);
                        }
                        holder.setViewVisibility(R.id.iv_result, View.VISIBLE);
                        holder.setImageResource(R.id.iv_result, R.drawable.search_tip_shenhe);
                    }
                } else if ("1".equals(item.getState())) {// 同意
                    if (llOperation.getVisibility() == View.VISIBLE) {
                        holder.setViewVisibility(R.id.ll_operation, View.GONE);
                    }
                    holder.setViewVisibility(R.id.iv_result, View.VISIBLE);
                    holder.setImageResource(R.id.iv_result, R.drawable.search_tip_ok);
                } else if ("2".equals(item.getState())) {// 拒绝
                    if (llOperation.getVisibility() == View.VISIBLE) {
                        holder.setViewVisibility(R.id.ll_operation, View.GONE);
                    }
                    holder.setViewVisibility(R.id.iv_result, View.VISIBLE);
                    holder.setImageResource(R.id.iv_result, R.drawable.search_tip_jujue);
                }
            }
        };

        Button addMember = ViewUtil.$(view, R.id.btn_add_member);
        final EditText mobileet = ViewUtil.$(view, R.id.mobile_number);
        addMember.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String toastStr = "";
                // each click validates afresh
                valid = true;
                // Input is trimmed first, so a field of only spaces is reported as missing; the
                // blank check runs before the format check, so the format check only sees
                // non-empty input.
                String mobile = mobileet.getText().toString().trim();
                if (StringUtil.isBlank(mobile)) {
                    toastStr = getString(R.string.error_field_required_mobile);
                    valid = false;
                } else if (!ValidatorUtil.isMobileValid(mobile)) {
                    toastStr = getString(R.string.error_valid_mobile);
                    valid = false;
                }
                if (valid) {
                    HashMap<String, Object> m = new HashMap<>();
                    m.put("familyid", familyId);
                    m.put("mobile", mobile);
                    doAsyncCommnad(FamilyCreateNoticeService.class, "ADD_MEMBER", m);
                } else {
                    showToast(toastStr);
                }
            }
        });
        listView.setAdapter(adapter);
        return view;
    }

    /**
     * Places rebackList in the result Intent under "rtn", which works because ArrayList and
     * HashMap are Serializable; it only sets the result and does not finish the Activity.
     */
    public void onBackPressed() {
        Intent intent = new Intent();
        intent.putExtra("rtn", (Serializable) rebackList);
        getActivity().setResult(Activity.RESULT_OK, intent);
    }
}
