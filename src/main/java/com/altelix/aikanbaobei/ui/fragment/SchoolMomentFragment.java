/*
 * Shows a paged, pull-to-refresh list of school moment posts for the school code in the host
 * activity's intent, and lets the user like, delete, add and open posts. Each action goes out
 * through doAsyncCommnad with a command id, and each reply comes back to onExcutedCommand, which
 * edits the shared list and notifies the adapter. The paging state pageNo and fDate is sent with
 * every list request and updated from each reply. An empty fDate marks a first-page reply, which
 * replaces the list instead of extending it. Delete buttons are shown, and setMenu is called, only
 * when menuRole is "YZ" or "CJZ".
 */
package com.altelix.aikanbaobei.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.altelix.aikanbaobei.R;
import com.altelix.aikanbaobei.models.SchoolMoment;
import com.altelix.aikanbaobei.models.response.SchoolMomentResponse;
import com.altelix.aikanbaobei.network.NetRequest;
import com.altelix.aikanbaobei.service.SchoolMomentService;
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
 * 校园风采
 */

public class SchoolMomentFragment extends BaseFragment implements DeleteDialog.Dialogcallback, XListView.IXListViewListener {

    /**
     * Matched in onActivityResult to recognise the result coming back from the add screen.
     */
    private static final int REQUEST_CODE_SCHOOL_MOMENT_ADD = 1;

    XListView listView;
    /**
     * Starts at 1, goes up by one for each non-empty page received, and is reset to 1 by
     * onRefresh.
     */
    int pageNo = 1;
    /**
     * Empty means the next list reply replaces the list; otherwise holds the value from the last
     * list response, which is sent back to continue paging.
     */
    String fDate = "";
    String sCode;
    CommonAdapter<SchoolMoment> adapter;
    List<SchoolMoment> list = new ArrayList<>();
    String menuRole;

    /**
     * Reassigned every time a row is bound, so it holds the delete view of the most recently bound
     * row, not necessarily the tapped one.
     */
    TextView tvDelete;
    /**
     * The tid of the row whose delete was tapped, kept until the dialog confirms and dialogdo
     * sends it.
     */
    String tids;
    /**
     * Each reply carries a Boolean "s" for success; replies with "s" false change nothing except
     * that a list reply still stops the loading indicators.
     */
    @Override
    protected void onExcutedCommand(String commandId, HashMap rtnExtra) {

        if ("SCHOOL_MOMENT_DELETE".equals(commandId)){

            if ((Boolean) rtnExtra.get("s")) {

                // Removes only the first entry whose tid matches the returned tid; if nothing
                // matches, the list is left as it was.
                for ( int i = 0 ; i < list.size(); i++ ){

                    if (list.get(i).tid.equals(rtnExtra.get("tid").toString())){
                        list.remove(i);
                        break;
                    }
                }
                adapter.notifyDataSetChanged();
                return;
            }

        } else if ("SCHOOL_MOMENT_LIST_REMOTE".equals(commandId)){

            if ((Boolean) rtnExtra.get("s")) {

                SchoolMomentResponse schoolMomentResponse = (SchoolMomentResponse) rtnExtra.get("schoolMomentResponse");
                if (null != schoolMomentResponse && schoolMomentResponse.getS()) {

                    List<SchoolMoment> mList = schoolMomentResponse.getSchoolMomentList();
                    // A blank fDate means this reply answers an initial or refreshed request. For
                    // example, a refresh sets fDate to "", this reply clears the rows, adds the
                    // new page and stores the response's fDate, and the next load-more sends that
                    // value.
                    if (StringUtil.isBlank(fDate)) {
                        list.clear();
                        adapter.notifyDataSetChanged();
                    }
                    // pageNo moves forward only when rows arrived, so after an empty page the next
                    // load-more asks for the same page again.
                    if (mList != null && mList.size() > 0) {
                        pageNo++;
                        list.addAll(mList);
                        adapter.notifyDataSetChanged();
                    }
                    // Stored even when the page was empty, so the next request uses the server's
                    // latest value.
                    fDate = schoolMomentResponse.getfDate();

                }
            }

            // Runs for both successful and failed list replies, so the pull indicators always
            // stop.
            onLoad();

        } else if ("SCHOOL_MOMENT_CLICK_ZAN".equals(commandId)){

            if ((Boolean) rtnExtra.get("s")) {

                for ( int i = 0 ; i < list.size(); i++ ){

                    // The local count and the zaned flag are updated in place instead of reloading
                    // the list, so the row redraws as liked.
                    if (list.get(i).tid.equals(rtnExtra.get("tid").toString())){
                        list.get(i).likeCount++;
                        list.get(i).zaned = "1";
                        break;
                    }
                }
                adapter.notifyDataSetChanged();
                return;
            }
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_school_moment, container, false);
        initToolbar("校园风采");

        Intent intent = getActivity().getIntent();
        sCode = intent.getStringExtra("schoolCode");
        menuRole = intent.getStringExtra("menuRole");

        // Called after sCode is read because the request carries it; the reply may arrive after
        // the adapter below is created.
        getListRemote();

        if ("YZ".equals(menuRole) || "CJZ".equals(menuRole)){
            setMenu();
        }

        listView = ViewUtil.$(view, R.id.list_main);
        adapter = new CommonAdapter<SchoolMoment>(getActivity(), list, R.layout.item_list_school_moment) {
            @Override
            public void convert( AdapterViewHolder holder, SchoolMoment item) {

                final String tid = item.tid;
                final String tille = item.title;
                final String content = item.tc;
                final String fileIds = item.fileIds;
                NetImage ri = holder.getView(R.id.ri);
                // Uses the first id of the comma-separated fileIds as the thumbnail; for "a, b"
                // the id is "a", which is formatted into NetRequest.smallImageUrl.
                String imgId = item.fileIds.split(",")[ 0 ].trim();
                ri.setImageUrl(String.format(NetRequest.smallImageUrl, imgId));
                TextView tvTitle = holder.getView(R.id.tv_title);
                tvTitle.setText(tille);
                TextView tvContent = holder.getView(R.id.tv_content);
                tvContent.setText(content);
                TextView tvDate = holder.getView(R.id.tv_date);
                tvDate.setText(StringUtil.toActiveTime(item.cdate));
                tvDelete = holder.getView(R.id.tv_delete);
                tvDelete.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Remembers which post the dialog is about, since the dialog callback gets
                        // no arguments.
                        tids = tid;
                        DeleteDialog deleteDialog = new DeleteDialog(getActivity());
                        deleteDialog.setDialogCallback(SchoolMomentFragment.this);
                        deleteDialog.setTitle("是否确认删除？");
                        deleteDialog.show();
                    }
                });

                // Rows are recycled, so visibility is set in both branches to undo the state left
                // by a previous item.
                if ("YZ".equals(menuRole) || "CJZ".equals(menuRole)) {

                    if (tvDelete.getVisibility() == View.GONE) {
                        tvDelete.setVisibility(View.VISIBLE);
                    }
                } else {

                    if (tvDelete.getVisibility() == View.VISIBLE) {
                        tvDelete.setVisibility(View.GONE);
                    }
                }
                final RelativeLayout rlZan = holder.getView(R.id.rl_zan);

                rlZan.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Disabled at once so that repeated taps do not send more like requests
                        // while one is in flight.
                        rlZan.setClickable(false);
                        HashMap<String, Object> map = new HashMap<>();
                        map.put("tid", tid);
                        doAsyncCommnad(SchoolMomentService.class, "SCHOOL_MOMENT_CLICK_ZAN", map);

                    }
                });
                TextView tvZan = holder.getView(R.id.tv_zan);
                // A zero count shows the label in the normal colour; any other count is shown as a
                // number in orange.
                if (item.likeCount == 0){
                    tvZan.setText("赞");
                    tvZan.setTextColor(getResources().getColor(R.color.main_menu_normal));
                } else {
                    tvZan.setText(String.valueOf(item.likeCount));
                    tvZan.setTextColor(getResources().getColor(R.color.text_border_orange));
                }
                ImageView ivZan = holder.getView(R.id.iv_zan);

                // "0" means not yet liked; any other value shows the filled icon and keeps the
                // like area unclickable.
                if ("0".equals(item.zaned)){
                    ivZan.setImageResource(R.drawable.zan);
                } else {
                    ivZan.setImageResource(R.drawable.zan_on);
                    rlZan.setClickable(false);
                }

                LinearLayout llTop = holder.getView(R.id.ll_top);
                llTop.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The detail screen receives only the title, content and file ids as
                        // extras.
                        Intent i = new Intent(getActivity(), SchoolMomentDetailActivity.class);
                        i.putExtra("title", tille);
                        i.putExtra("content", content);
                        i.putExtra("fileIds", fileIds);
                        startActivity(i);
                    }
                });
            }
        };
        listView.setAdapter(adapter);
        listView.setXListViewListener(this);
        listView.setPullLoadEnable(true);
        listView.setPullRefreshEnable(true);

        return view;
    }

    /**
     * Sends the current pageNo and fDate, so the caller sets them before calling: onRefresh resets
     * them, and onLoadMore uses what the last reply left.
     */
    private void getListRemote(){

        HashMap<String, Object> map = new HashMap<>();
        map.put("sCode", sCode);
        map.put("pageNo", pageNo);
        map.put("fDate", fDate);
        doAsyncCommnad(SchoolMomentService.class, "SCHOOL_MOMENT_LIST_REMOTE", map);
    }

    @Override
    public void onRefresh() {

        // Resetting both makes the reply clear the list and start again from page 1.
        pageNo = 1;
        fDate = "";
        getListRemote();
    }

    @Override
    public void onLoadMore() {

        getListRemote();
    }

    /**
     * Stops both pull indicators and stamps the header with the current time as yyyy-MM-dd
     * HH:mm:ss.
     */
    private void onLoad() {

        listView.stopRefresh();
        listView.stopLoadMore();
        Date now = new Date();
        SimpleDateFormat sdf = new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss", Locale.CHINA);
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

        if (R.id.main_toolbar_add == item.getItemId()){

            Intent intent = new Intent(getActivity(), SchoolMomentAddActivity.class);
            // sName is passed on from this activity's own intent, and "from" tells the add flow
            // that it came from moments.
            intent.putExtra("sName", getActivity().getIntent().getStringExtra("sName"));
            intent.putExtra("sCode", sCode);
            intent.putExtra("bt", "添加校园风采");
            intent.putExtra("from", "moment");
            startActivityForResult(intent, REQUEST_CODE_SCHOOL_MOMENT_ADD);
        }
        return super.onOptionsItemSelected(item);
    }



    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // A successful add is shown by building an entry from the returned extras and inserting it
        // at the top, with no likes and not liked, without reloading the list.
        if (Activity.RESULT_OK == resultCode) {
            switch (requestCode) {

                case REQUEST_CODE_SCHOOL_MOMENT_ADD:

                    SchoolMoment sm = new SchoolMoment();
                    sm.tid = data.getStringExtra("tid");
                    sm.title = data.getStringExtra("title");
                    sm.tc = data.getStringExtra("content");
                    sm.fileIds = data.getStringExtra("fileIds");
                    sm.zaned = "0";
                    // The raw cdate extra goes through StringUtil.formatDate before it is stored.
                    sm.cdate = StringUtil.formatDate(data.getStringExtra("cdate"));
                    sm.likeCount = 0;
                    list.add(0, sm);
                    adapter.notifyDataSetChanged();

                    break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Confirm callback of DeleteDialog; the row is removed only when a successful
     * SCHOOL_MOMENT_DELETE reply arrives in onExcutedCommand.
     */
    @Override
    public void dialogdo() {

        tvDelete.setClickable(false);
        HashMap<String, Object> map = new HashMap<>();
        map.put("tid", tids);
        doAsyncCommnad(SchoolMomentService.class, "SCHOOL_MOMENT_DELETE", map);
    }
}
