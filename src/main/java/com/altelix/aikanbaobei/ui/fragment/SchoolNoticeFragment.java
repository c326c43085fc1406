/*
 * Shows a paged list of school notices and lets certain roles add and delete them. onCreateView
 * reads the school code, role, class id and user id, sends the first remote list request and
 * builds the adapter. Each SCHOOL_NOTICE_LIST_REMOTE reply arrives in onExcutedCommand, which
 * appends the page (the first page replaces the rows), advances pageNo and stores the returned
 * fDate for the next request; a pull-down refresh starts again from the first page. Deleting
 * goes through a confirmation dialog whose callback sends SCHOOL_NOTICE_DELETE with the tid saved
 * in tids, and the reply removes the matching row. New notices come back either as a result from
 * the add screen or as a broadcast, and both insert them at the top of the shared list.
 */
package com.altelix.aikanbaobei.ui.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.altelix.aikanbaobei.R;
import com.altelix.aikanbaobei.manager.UserManager;
import com.altelix.aikanbaobei.models.SchoolNotice;
import com.altelix.aikanbaobei.models.response.SchoolNoticeResponse;
import com.altelix.aikanbaobei.network.NetRequest;
import com.altelix.aikanbaobei.service.SchoolNoticeService;
import com.altelix.aikanbaobei.ui.activity.SchoolMomentAddActivity;
import com.altelix.aikanbaobei.ui.activity.SchoolMomentDetailActivity;
import com.altelix.aikanbaobei.util.StringUtil;
import com.altelix.aikanbaobei.util.ViewUtil;
import com.altelix.aikanbaobei.views.adapters.AdapterViewHolder;
import com.altelix.aikanbaobei.views.adapters.CommonAdapter;
import com.altelix.aikanbaobei.views.dialog.DeleteDialog;
import com.altelix.aikanbaobei.views.widgets.NetImage;
import com.altelix.aikanbaobei.views.widgets.XListView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * 校园通知
 */
public class SchoolNoticeFragment extends BaseFragment implements DeleteDialog.Dialogcallback,XListView.IXListViewListener {

    XListView listView;
    private static final int REQUEST_CODE_SCHOOL_NOTICE_ADD = 1;
    CommonAdapter<SchoolNotice> adapter;
    TextView tvDelete;
    String sCode;
    String menuRole;
    /**
     * Page number sent with the next list request; it starts at 1 and only rises when a reply
     * brings a non-empty page. A pull-down refresh sets it back to 1.
     */
    int pageNo = 1;
    /**
     * Value taken from the last successful list reply and sent back with the next request; it is
     * empty until the first reply and again after a pull-down refresh.
     */
    String fDate = "";
    /**
     * Tid of the notice whose delete button was tapped last; dialogdo reads it, so it is set
     * before the dialog is shown.
     */
    String tids;
    /**
     * Backing list shared with the adapter; every change to it is followed by notifyDataSetChanged
     * so the list view stays in step.
     */
    List<SchoolNotice> list = new ArrayList<SchoolNotice>();
    String userId = "";
    String classId = "";

    /**
     * Receives the results of async commands started through doAsyncCommnad, told apart by command
     * id.
     */
    @Override
    protected void onExcutedCommand(String commandId, HashMap rtnExtra) {
        if ("SCHOOL_NOTICE_DELETE".equals(commandId)) {
            if ((boolean)rtnExtra.get("s")) {
                // Removes only the first row whose tid matches the deleted tid; if none matches,
                // the list stays as it was.
                for (int i = 0; i < list.size(); i++) {
                    if (list.get(i).tid.equals(rtnExtra.get("tid").toString())) {
                        list.remove(i);
                        break;
                    }
                }
                adapter.notifyDataSetChanged();
            }
        }else if ("SCHOOL_NOTICE_LIST_REMOTE".equals(commandId)) {
            if ((Boolean) rtnExtra.get("s")) {
                SchoolNoticeResponse schoolNoticeResponse = (SchoolNoticeResponse) rtnExtra.get("schoolNoticeResponse");
                if (schoolNoticeResponse !=null) {
                    if (schoolNoticeResponse.getS()) {
                        List<SchoolNotice> mList = schoolNoticeResponse.getSchoolNoticeList();
                        // The reply to the first request or to a pull-down refresh (fDate still
                        // empty) replaces the rows.
                        if (StringUtil.isBlank(fDate)) {
                            list.clear();
                            adapter.notifyDataSetChanged();
                        }
                        // A null or empty page leaves pageNo unchanged, so the next load asks for
                        // the same page again; e.g. after pages 1 and 2 returned rows, pageNo is 3
                        // and stays 3 until page 3 has rows.
                        if (mList !=null && mList.size()>0){
                            pageNo++;
                            list.addAll(mList);
                            adapter.notifyDataSetChanged();
                        }
                        // fDate is updated even when the returned page is empty.
                        fDate = schoolNoticeResponse.getfDate();
                    }
                }
            }
            // Runs for every list reply, whether it succeeded or not, so the refresh and load-more
            // indicators always stop.
            onLoad();
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,  Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_school_notice, container, false);
        initToolbar("校园通知");
        // Listens for notices announced by a local broadcast (only this app can send it); the
        // receiver is unregistered in onDestroy.
        IntentFilter filter = new IntentFilter("data.broadcast.notice.add");
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver( receiver, filter );
        Intent intent = getActivity().getIntent();
        sCode = intent.getStringExtra("schoolCode");
        menuRole = intent.getStringExtra("menuRole");
        userId = UserManager.getUserId(getActivity());
        classId = intent.getStringExtra("classId");
        // The request goes out before listView and adapter exist; its reply is handled later in
        // onExcutedCommand, which uses both.
        getListRemote();
        // Only these three roles get the add menu.
        if ("YZ".equals(menuRole) || "CJZ".equals(menuRole) || "JS".equals(menuRole)) {
            setMenu();
        }
        listView = ViewUtil.$(view, R.id.list_main);
        adapter = new CommonAdapter<SchoolNotice>(getActivity(), list, R.layout.item_list_school_notice) {
            @Override
            public void convert(AdapterViewHolder holder, SchoolNotice item) {
                // Values are copied into finals so the click listeners below keep this row's data
                // even after the view holder is bound to another item.
                final String tid = item.tid;
                final String tille = item.title;
                final String content = item.tc;
                final String fileIds = item.fileIds;

                NetImage ri = holder.getView(R.id.ri);
                // The thumbnail uses only the first comma-separated file id; e.g. "a, b" gives
                // "a".
                String imgId = item.fileIds.split(",")[0].trim();
                ri.setImageUrl(String.format(NetRequest.smallImageUrl, imgId));

                TextView tvTitle = holder.getView(R.id.tv_title);
                tvTitle.setText(tille);

                TextView tvContent = holder.getView(R.id.tv_content);
                tvContent.setText(content);

                TextView tvDate = holder.getView(R.id.tv_date);
                tvDate.setText(StringUtil.toActiveTime4yMd(item.cdate));

                // The tvDelete field is overwritten each time a row is bound, so it holds the
                // delete view of the last bound row.
                tvDelete = holder.getView(R.id.tv_delete);
                tvDelete.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        tids = tid;
                        DeleteDialog deleteDialog = new DeleteDialog(getActivity());
                        deleteDialog.setDialogCallback(SchoolNoticeFragment.this);
                        deleteDialog.setTitle("是否确认删除？");
                        deleteDialog.show();
                    }
                });

                // Roles YZ and CJZ see delete on every notice, and other users only on notices
                // they created; visibility is set both ways because row views are recycled.
                if ("YZ".equals(menuRole) || "CJZ".equals(menuRole) || item.creater.equals(userId)){
                    if (tvDelete.getVisibility() == View.GONE){
                        tvDelete.setVisibility(View.VISIBLE);
                    }
                }else {
                    if (tvDelete.getVisibility() == View.VISIBLE){
                        tvDelete.setVisibility(View.GONE);
                    }
                }
                LinearLayout llTop = holder.getView(R.id.ll_top);
                llTop.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent i = new Intent(getActivity(), SchoolMomentDetailActivity.class);
                        i.putExtra("title", tille);
                        i.putExtra("content",content);
                        i.putExtra("fileIds",fileIds);
                        startActivity(i);
                    }
                });
            }
        };
        listView.setAdapter(adapter);
        listView.setXListViewListener(this);
        // 启用拉动刷新
        listView.setPullLoadEnable(true);
        listView.setPullRefreshEnable(true);
        return view;
    }

    /**
     * Builds the request from the current paging state (pageNo, fDate) plus school, class and
     * role; the reply comes back asynchronously as SCHOOL_NOTICE_LIST_REMOTE.
     */
    private void getListRemote() {
        HashMap<String, Object> map = new HashMap<>();
        map.put("sCode",sCode);
        map.put("pageNo",pageNo);
        map.put("fDate",fDate);
        map.put("classId",classId);
        map.put("menuRole",menuRole);
        doAsyncCommnad(SchoolNoticeService.class, "SCHOOL_NOTICE_LIST_REMOTE", map);
    }

    /**
     * Pull-down refresh asks for the first page again with a new fDate, so newly posted notices
     * show; load-more sends the current pageNo and fDate, so the next page is appended.
     */
    @Override
    public void onRefresh() {
        pageNo = 1;
        fDate = "";
        getListRemote();
    }

    @Override
    public void onLoadMore() {
        getListRemote();
    }

    /**
     * Called after each list reply to end both loading indicators and show when this update
     * happened.
     */
    private void onLoad() {
        listView.stopRefresh();
        listView.stopLoadMore();
        Date now = new Date();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
        String time = sdf.format(now);
        listView.setRefreshTime(time);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.add_wonderful_moment, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Opens the add screen; its result comes back in onActivityResult under
            // REQUEST_CODE_SCHOOL_NOTICE_ADD.
            case R.id.main_toolbar_add:
                Intent intent = new Intent(getActivity(), SchoolMomentAddActivity.class);
                intent.putExtra("classId",classId);
                intent.putExtra("sName",getActivity().getIntent().getStringExtra("sName"));
                intent.putExtra("sCode",sCode);
                intent.putExtra("bt","添加校园通知");
                intent.putExtra("from","notice");
                intent.putExtra("menuRole",menuRole);
                startActivityForResult(intent, REQUEST_CODE_SCHOOL_NOTICE_ADD);
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK results are used, so a cancelled add changes nothing.
        if (Activity.RESULT_OK == resultCode) {
            switch (requestCode) {
                case REQUEST_CODE_SCHOOL_NOTICE_ADD:
                    SchoolNotice sn = new SchoolNotice();
                    sn.tid = data.getStringExtra("tid");
                    sn.title = data.getStringExtra("title");
                    sn.tc = data.getStringExtra("content");
                    sn.fileIds = data.getStringExtra("fileIds");
                    sn.cdate = StringUtil.formatDate(data.getStringExtra("cdate"));
                    // The creator is set to the current user so the new row shows its delete
                    // button.
                    sn.creater = userId;
                    // Inserted at position 0 so the new notice appears at the top.
                    list.add(0,sn);
                    adapter.notifyDataSetChanged();
                    break;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * DeleteDialog calls this when the user confirms; it sends the delete for the tid saved in
     * tids.
     */
    @Override
    public void dialogdo() {
        tvDelete.setClickable(false);
        HashMap<String, Object> map = new HashMap<>();
        map.put("tid",tids);
        doAsyncCommnad(SchoolNoticeService.class, "SCHOOL_NOTICE_DELETE", map);
    }

    /**
     * Builds a notice from the broadcast extras and inserts it at the top, just as a result from
     * the add screen does.
     */
    BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            SchoolNotice sn = new SchoolNotice();
            sn.tid = intent.getStringExtra("tid");
            sn.title = intent.getStringExtra("title");
            sn.tc = intent.getStringExtra("content");
            sn.fileIds = intent.getStringExtra("fileIds");
            sn.cdate = StringUtil.formatDate(intent.getStringExtra("cdate"));
            sn.creater = userId;
            list.add(0,sn);
            adapter.notifyDataSetChanged();
        }

    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registerReceiver call in onCreateView.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(receiver);
    }
}
