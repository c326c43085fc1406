/*
 * Shows a paged, pull-to-refresh feed of topics with pictures, likes and replies, and lets the
 * user like topics, reply to topics or replies, delete topics and replies, and add new topics.
 * Every network action goes through doAsyncCommnad to WonderfulMomentService as a command name
 * plus a parameter map, and the result comes back to onExcutedCommand under the same name. There
 * the shared list is changed in place and the adapter is notified. Paging state pageNo and fDate
 * is sent by getTopicListRemote, moved forward only by the TOPIC_LIST_REMOTE result, and reset by
 * onRefresh. Reply state topicId, tar and tarName is set by row clicks and read when the send
 * button fires DO_REBACK, and tids is set before the delete dialog opens and read by dialogdo.
 */
package com.altelix.aikanbaobei.ui.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.altelix.aikanbaobei.R;
import com.altelix.aikanbaobei.manager.UserManager;
import com.altelix.aikanbaobei.models.WonderfulMoment;
import com.altelix.aikanbaobei.models.WonderfulMomentReback;
import com.altelix.aikanbaobei.models.response.WonderfulMomentRebackResponse;
import com.altelix.aikanbaobei.models.response.WonderfulMomentResponse;
import com.altelix.aikanbaobei.network.NetRequest;
import com.altelix.aikanbaobei.service.WonderfulMomentService;
import com.altelix.aikanbaobei.ui.activity.BigImageActivity;
import com.altelix.aikanbaobei.ui.activity.WonderfulMomentAddActivity;
import com.altelix.aikanbaobei.util.StringUtil;
import com.altelix.aikanbaobei.util.ViewUtil;
import com.altelix.aikanbaobei.views.adapters.AdapterViewHolder;
import com.altelix.aikanbaobei.views.adapters.CommonAdapter;
import com.altelix.aikanbaobei.views.dialog.DeleteDialog;
import com.altelix.aikanbaobei.views.widgets.CircleImage;
import com.altelix.aikanbaobei.views.widgets.EditTextIme;
import com.altelix.aikanbaobei.views.widgets.NetImage;
import com.altelix.aikanbaobei.views.widgets.SquareImage;
import com.altelix.aikanbaobei.views.widgets.XListView;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 精彩瞬间
 */

public class WonderfulMomentFragment extends BaseFragment implements DeleteDialog.Dialogcallback, XListView.IXListViewListener{
    /**
     * Passed to startActivityForResult when opening the add screen and matched again in
     * onActivityResult to insert the new topic.
     */
    private static final int REQUEST_CODE_TOPIC_ADD = 1;//添加topic请求的唯一码

    XListView listView;
    CommonAdapter<WonderfulMoment> adapter;

    /**
     * Next page to request; starts at 1, rises only when a page returns at least one topic, and
     * goes back to 1 in onRefresh.
     */
    int pageNo = 1;
    /**
     * Value returned by the server with each page and sent back with the next request; while
     * blank, the next list result replaces the rows instead of being appended.
     */
    String fDate = "";

    //回复
    Button btnReback;
    /**
     * One input box shared by every row; the topic and person it answers are held in topicId, tar
     * and tarName, not in the view.
     */
    EditTextIme edtTxtReback;

    /**
     * Bar holding the input and the send button; comment and reply clicks show it, and sending or
     * losing focus hides it.
     */
    LinearLayout llReback;
    /**
     * School code read from the launching Intent; sent with list requests and replies, and passed
     * on to the add screen.
     */
    String sCode;
    String topicId;//话题的ID
    /**
     * Creator id of the reply being answered; empty when the user comments on the topic itself.
     */
    String tar;//回复目标
    String tarName;
    String role;//用户角色
    /**
     * Current user's role from the Intent; "YZ" or "CJZ" may delete any topic or reply, other
     * roles only their own.
     */
    String menuRole;

    /**
     * Backing data shared with the adapter; every command result changes this list and then calls
     * notifyDataSetChanged.
     */
    List<WonderfulMoment> list = new ArrayList<>();

    /**
     * Topic id from the delete button tapped last; read by dialogdo only after the user confirms
     * the dialog.
     */
    String tids;//删除的tid

    /**
     * Cleared when a like request is sent and set again when the CLICK_ZAN result arrives, so only
     * one like request is pending at a time across all rows.
     */
    Boolean zanAble = true;//点赞

    boolean isLastRow = false;//最后一行

    @Override
    protected void onExcutedCommand(String commandId, HashMap rtnExtra) {
        if("TOPIC_LIST_REMOTE".equals(commandId)){//加载话题list
            if((Boolean) rtnExtra.get("s")) {//下载成功
                WonderfulMomentResponse momentResponse = (WonderfulMomentResponse) rtnExtra.get("momentResponse");
                if (null!=momentResponse&&momentResponse.getS()) {//成功
                    List<WonderfulMoment> mList = momentResponse.getWonderfulMomentList();
                    // fDate is blank only on the first load and after onRefresh; for example after
                    // a pull-down pageNo is 1 and fDate is "", so the old rows are cleared before
                    // page 1 is added.
                    if (StringUtil.isBlank(fDate)) {//首次加载或下拉刷新的结果替换列表
                        list.clear();
                        adapter.notifyDataSetChanged();
                    }
                    if (null != mList && mList.size() > 0) {
                        // The page number moves on only when rows arrive, so an empty page leaves
                        // it as is and the next load-more asks for the same page again.
                        pageNo++;
                        list.addAll(mList);
                        adapter.notifyDataSetChanged();
                    }
                    // Stored after the blank check above, so that check sees the value from before
                    // this response.
                    fDate = momentResponse.getfDate();
                }
            }
            // Runs whether the request succeeded or not, so the list's refresh and load-more
            // indicators always stop.
            onLoad();
        }else if("CLICK_ZAN".equals(commandId)) {//点赞
            if ((Boolean) rtnExtra.get("s")){
                //修改list.赞及赞的颜色、是否赞过
                for(int i=0;i<list.size();i++){
                    // Matches by topic id and updates only the first match; the break ends the
                    // search.
                    if((list.get(i).tid).equals(rtnExtra.get("tid").toString())){
                        // The count is raised locally instead of reloading; zaned "1" makes
                        // convert show the lit icon and turn off clicks on the like area.
                        list.get(i).likeCount++;
                        list.get(i).zaned = "1";
                        break;
                    }
                }

                adapter.notifyDataSetChanged();

            }
            // Reset on failure too, so a like that failed can be tried again.
            zanAble = true;

        }else if("DELETE_REBACK".equals(commandId)){//删除回复
            if((Boolean) rtnExtra.get("s")) {
                //更新数据
                for (int i=0;i<list.size();i++) {
                    if((list.get(i).tid).equals(rtnExtra.get("tid").toString())){
                        List<WonderfulMomentReback> rebackList = list.get(i).rebackList;
                        for (int j=0;j<list.get(i).rebackList.size();j++){
                            // Looks for the reply by rid only inside the matched topic and removes
                            // the first hit.
                            if((list.get(i).rebackList.get(j).rid).equals(rtnExtra.get("rid").toString())){
                                list.get(i).rebackList.remove(j);
                                break;
                            }
                        }

                        break;
                    }
                }

                adapter.notifyDataSetChanged();
            }
        }else if("DELETE_TOPIC".equals(commandId)){
            if((Boolean) rtnExtra.get("s")) {
                //从列表中移除已删除的话题
                for (int i=0;i<list.size();i++) {
                    if((list.get(i).tid).equals(rtnExtra.get("tid").toString())){
                        // The loop breaks right after the removal, so the shifted indices are
                        // never used.
                        list.remove(i);
                        break;
                    }
                }

                adapter.notifyDataSetChanged();
            }
        }else if("REBACK_LIST_MORE".equals(commandId)) {
            if((Boolean) rtnExtra.get("s")) {
                WonderfulMomentRebackResponse rebackResponse = (WonderfulMomentRebackResponse) rtnExtra.get("rebackResponse");
                if (null != rebackResponse && rebackResponse.getS()) {
                    List<WonderfulMomentReback> rebackList = rebackResponse.getRebackList();
                    for (int i=0;i<list.size();i++) {
                        if((list.get(i).tid).equals(rtnExtra.get("tid").toString())){
                            // Replaces the topic's partial replies with the full list, and
                            // rebackMore 0 hides the "more replies" link on the next bind.
                            list.get(i).rebackList.clear();
                            list.get(i).rebackMore = 0;
                            list.get(i).rebackList.addAll(rebackList);
                            break;
                        }
                    }

                    adapter.notifyDataSetChanged();
                }
            }
        }else if("DO_REBACK".equals(commandId)){
            if((Boolean) rtnExtra.get("s")) {
                // The shared input is cleared only on success, so the text of a failed reply stays
                // for a resend.
                edtTxtReback.setText("");
                //将新增加的回复填充go数据

                for (int i=0;i<list.size();i++) {
                    if((list.get(i).tid).equals(rtnExtra.get("tid").toString())){
                        // The new reply is built from the values the service returns in rtnExtra
                        // and added to the end of the topic's replies without reloading the page.
                        WonderfulMomentReback reback = new WonderfulMomentReback();
                        reback.rid = rtnExtra.get("rebackId").toString();
                        reback.creater = rtnExtra.get("CREATER").toString();
                        reback.createrName = rtnExtra.get("CREATERNAME").toString();
                        reback.target = rtnExtra.get("target").toString();
                        reback.targetName = rtnExtra.get("targetName").toString();
                        reback.rc = rtnExtra.get("content").toString();
                        list.get(i).rebackList.add(reback);
                        break;
                    }
                }

                adapter.notifyDataSetChanged();
            }
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_wonderful_moment, container, false);
        initToolbar("精彩瞬间");
        setMenu();

        llReback = ViewUtil.$(view, R.id.ll_reback);
        edtTxtReback = ViewUtil.$(view, R.id.et_reback);
        btnReback = ViewUtil.$(view, R.id.btn_reback);

        Intent intent = getActivity().getIntent();

        // Extras are read before the first list request, because that request sends sCode.
        sCode = intent.getStringExtra("schoolCode");
        role = intent.getStringExtra("role");
        menuRole = intent.getStringExtra("menuRole");

        //加载list
        getTopicListRemote();

        listView = ViewUtil.$(view, R.id.list_main);

        // Binds each topic row; rows are reused, so every conditional view is set both ways (shown
        // or gone, clickable or not) and every listener is set again, so nothing carries over from
        // an earlier topic.
        adapter = new CommonAdapter<WonderfulMoment>(getActivity(), list, R.layout.item_wonderful_moment) {
            @Override
            public void convert(AdapterViewHolder holder, WonderfulMoment item) {
                // Captured as final for the click listeners made below, which run long after this
                // call returns.
                final String tid = item.tid;
                // Shadows the fragment's role field; here it is the role of whoever posted this
                // topic.
                final String role = item.role;//本条topic发布者的角色

                //head
                CircleImage ciPhoto = holder.getView(R.id.iv_photo);
                String logoId = item.logoId;
                if (StringUtil.isBlank(logoId)) {//设置默认头像
                    // Roles JS, YZ and CJZ get the teacher face here and the badge below; any
                    // other role, null included, gets the student face and no badge.
                    if ("JS".equals(role) || "YZ".equals(role) || "CJZ".equals(role)) {
                        ciPhoto.setImageResource(R.drawable.face_teacher);
                    } else {
                        ciPhoto.setImageResource(R.drawable.face_student);
                    }
                } else {
                    // smallImageUrl is a format template filled with the file id.
                    ciPhoto.setImageUrl(String.format(NetRequest.smallImageUrl, logoId));
                }

                TextView tvName = holder.getView(R.id.tv_name);
                tvName.setText(item.createrName);

                ImageView ivV = holder.getView(R.id.iv_v);
                if ("JS".equals(role) || "YZ".equals(role) || "CJZ".equals(role)) {
                    if (ivV.getVisibility() == View.GONE) {
                        ivV.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (ivV.getVisibility() == View.VISIBLE) {
                        ivV.setVisibility(View.GONE);
                    }
                }

                TextView tvDel = holder.getView(R.id.tv_delete);

                // The tap only records the topic id and opens the confirm dialog; the delete
                // request is sent later by dialogdo.
                tvDel.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        tids = tid;

                        DeleteDialog deleteDialog;
                        deleteDialog = new DeleteDialog(getActivity());
                        deleteDialog.setDialogCallback(WonderfulMomentFragment.this);
                        deleteDialog.setTitle(" 是否确认删除？");
                        deleteDialog.show();
                    }
                });

                //管理员或是本人可删除
                String creater = item.creater;//topic的发布者
                // The button shows when the user's menuRole is YZ or CJZ, or the topic's creator
                // equals the logged-in user id; for example menuRole "JS" with someone else's
                // topic hides it.
                if (!("YZ".equals(menuRole) || "CJZ".equals(menuRole))
                        && !(creater.equals(UserManager.getUserId(getActivity())))) {
                    //删除按钮不显示
                    if (tvDel.getVisibility() == View.VISIBLE) {
                        tvDel.setVisibility(View.GONE);
                    }
                } else {
                    if (tvDel.getVisibility() == View.GONE) {
                        tvDel.setVisibility(View.VISIBLE);
                    }
                }

                //内容
                TextView tvContent = holder.getView(R.id.tv_content);
                tvContent.setText(item.tc);

                //图片fileIds
                String fileIds = item.fileIds;
                if (!StringUtil.isBlank(fileIds)) {
                    // fileIds is a comma list: "a,b" gives two ids and the grid, while "a" gives
                    // one id and the single image.
                    final String[] pics = fileIds.split(",");
                    GridView gridView = holder.getView(R.id.gridview);
                    NetImage niSingle = holder.getView(R.id.ni_single);
                    // The same id list goes to BigImageActivity, which opens it at the tapped
                    // position; the list from Arrays.asList is Serializable, so the cast below
                    // works.
                    final List<String> photoList = Arrays.asList(pics);

                    if (pics.length > 1) {
                        if (niSingle.getVisibility() == View.VISIBLE) {
                            niSingle.setVisibility(View.GONE);
                        }
                        if (gridView.getVisibility() == View.GONE) {
                            gridView.setVisibility(View.VISIBLE);
                        }
                        // A new grid adapter is built on every bind, because the reused grid may
                        // hold another topic's images.
                        CommonAdapter<String> photoAdapter = new CommonAdapter<String>(getActivity(), photoList, R.layout.item_grid_wonderful_moment) {
                            @Override
                            public void convert(AdapterViewHolder holder, String item) {
                                SquareImage siImage = holder.getView(R.id.ni_photo_single);
                                siImage.setImageUrl(String.format(NetRequest.smallImageUrl, item));
                            }
                        };

                        gridView.setAdapter(photoAdapter);

                        //查看大图
                        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                Intent i = new Intent(getActivity(), BigImageActivity.class);
                                i.putExtra("ftitle", "精彩瞬间");
                                i.putExtra("position", position);
                                i.putExtra("fileIdList", (Serializable) photoList);
                                startActivity(i);
                            }
                        });
                    } else {//单图
                        if (gridView.getVisibility() == View.VISIBLE) {
                            gridView.setVisibility(View.GONE);
                        }
                        if (niSingle.getVisibility() == View.GONE) {
                            niSingle.setVisibility(View.VISIBLE);
                        }

                        // Only one id reached this branch, so pics[0] is the whole list.
                        niSingle.setImageUrl(String.format(NetRequest.smallImageUrl, pics[0]));

                        //查看大图
                        niSingle.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent i = new Intent(getActivity(), BigImageActivity.class);
                                i.putExtra("ftitle", "精彩瞬间");
                                i.putExtra("position", 0);
                                i.putExtra("fileIdList", (Serializable) photoList);
                                startActivity(i);
                            }
                        });
                    }

                } else {//无图片：复用的条目不能留着别的话题的图片
                    // With no images both picture views are hidden.
                    holder.setViewVisibility(R.id.gridview, View.GONE);
                    holder.setViewVisibility(R.id.ni_single, View.GONE);
                }

                //时间
                TextView tvDate = holder.getView(R.id.tv_date);
                tvDate.setText(StringUtil.toActiveTime(item.cdate));


                //赞、评论
                //赞
                ImageView ivZan = holder.getView(R.id.iv_zan);

                RelativeLayout rlZan = holder.getView(R.id.rl_zan);

                // The guard is the fragment-wide zanAble, not a per-row flag, so while any like is
                // pending, taps on every row are ignored.
                rlZan.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        //修改点赞
                        //图标样式、数字、点赞保存数据库
                        rlZan.setClickable(false);
                        // Only the first tap sends CLICK_ZAN; the result handler sets zanAble
                        // back.
                        if(zanAble) {//防止快速多次点击
                            zanAble = false;
                            //点过之后再点就无效了
                            HashMap<String, Object> map = new HashMap<String, Object>();
                            map.put("tid", tid);

                            doAsyncCommnad(WonderfulMomentService.class, "CLICK_ZAN", map);
                        }
                    }
                });

                TextView tvZan = holder.getView(R.id.tv_zan);
                // A zero count shows the word 赞 in the normal color; any other count shows the
                // number in orange.
                if (item.likeCount == 0) {
                    tvZan.setText("赞");
                    tvZan.setTextColor(getResources().getColor(R.color.main_menu_normal));
                } else {
                    tvZan.setText(String.valueOf(item.likeCount));
                    tvZan.setTextColor(getResources().getColor(R.color.text_border_orange));
                }
                //点过赞的赞图标
                if ("0".equals(item.zaned)) {//未点赞
                    ivZan.setImageResource(R.drawable.zan);
                } else {
                    // Any zaned value other than "0", null included, counts as liked and keeps the
                    // like area from taking clicks.
                    ivZan.setImageResource(R.drawable.zan_on);
                    rlZan.setClickable(false);//点过赞之后设置为不可再赞
                }

                //评论
                RelativeLayout rlPing = holder.getView(R.id.rl_ping);
                // Commenting on the topic itself: sets topicId, clears the hint and clears tar and
                // tarName so DO_REBACK sends an empty target.
                rlPing.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        topicId = tid;
                        edtTxtReback.setHint("");
                        if (edtTxtReback.getVisibility() == View.GONE) {
                            edtTxtReback.setVisibility(View.VISIBLE);
                        }
                        if (llReback.getVisibility() == View.GONE) {
                            llReback.setVisibility(View.VISIBLE);
                        }
                        edtTxtReback.setFocusable(true);
                        edtTxtReback.setFocusableInTouchMode(true);
                        edtTxtReback.requestFocus();//获取焦点 输入框

                        tar = "";
                        tarName = "";
                        //延迟弹出输入键盘
                        Timer timer = new Timer();
                        // The keyboard request runs 100 ms after the focus request, on a Timer
                        // thread and not on the UI thread.
                        timer.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                InputMethodManager inputManager =
                                        (InputMethodManager) edtTxtReback.getContext().
                                                getSystemService(Context.INPUT_METHOD_SERVICE);
                                inputManager.showSoftInput(edtTxtReback, 0);
                            }
                        }, 100);
                    }
                });

                //是否可评论
                final int rebackAble = item.rebackAble;

                ImageView ivPing = holder.getView(R.id.iv_ping);
                TextView tvPing = holder.getView(R.id.tv_ping);
                // rebackAble 0 means comments are allowed; any other value turns off the comment
                // area here and the reply click and long-press delete below.
                if (rebackAble == 0) {//可评论
                    rlPing.setClickable(true);
                    tvPing.setTextColor(getResources().getColor(R.color.black));
                    ivPing.setImageResource(R.drawable.ping);
                } else {//禁止评论
                    rlPing.setClickable(false);
                    tvPing.setTextColor(getResources().getColor(R.color.gr));
                    ivPing.setImageResource(R.drawable.ping_unable);
                }

                //分享
                RelativeLayout rlShare = holder.getView(R.id.rl_share);

                rlShare.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                    }
                });

                //查看更多回复按钮
                TextView tvRebackMore = holder.getView(R.id.tv_comment_more);
                // Asks for all replies of this topic; the REBACK_LIST_MORE result replaces the
                // row's reply list.
                tvRebackMore.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        HashMap<String, Object> map = new HashMap<String, Object>();
                        map.put("tid", tid);
                        doAsyncCommnad(WonderfulMomentService.class, "REBACK_LIST_MORE", map);
                    }
                });

                //回复
                final ListView rebackListView = holder.getView(R.id.list_comment);
                final List<WonderfulMomentReback> rebackList = item.rebackList;
                TextView tvDivider = holder.getView(R.id.tv_divider_bottom);//回复分割线

                if (null != rebackList && rebackList.size() > 0) {
                    if (rebackListView.getVisibility() == View.GONE) {
                        rebackListView.setVisibility(View.VISIBLE);
                    }

                    // Builds one text line per reply and colors parts of it black, while the other
                    // parts keep the TextView's own color.
                    CommonAdapter<WonderfulMomentReback> rebackAdapter = new CommonAdapter<WonderfulMomentReback>(getActivity(), rebackList, R.layout.item_wonderful_moment_reback) {
                        @Override
                        public void convert(AdapterViewHolder holder, WonderfulMomentReback item) {
                            TextView tvRebacker = holder.getView(R.id.tv_rebacker);
                            //回复
                            String createrName = item.createrName;
                            String targetName = item.targetName;
                            String rebackContent = item.rc;

                            String rebackLine;//回复行

                            if (StringUtil.isBlank(targetName)) {//回复topic
                                // Example: creator "Ann" and content "hi" give "Ann:hi"; the span
                                // runs from index 4 to the end, so only the content turns black
                                // and the name and colon keep the default color.
                                rebackLine = createrName + ":" + rebackContent;

                                SpannableString spannableString = new SpannableString(rebackLine);
                                //重置颜色
                                spannableString.setSpan(new ForegroundColorSpan(Color.BLACK), createrName.length() + 1, rebackLine.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                                tvRebacker.setText(spannableString);
                            } else {
                                rebackLine = createrName + "回复" + targetName + ":" + rebackContent;

                                SpannableString spannableString = new SpannableString(rebackLine);
                                //重置其中  回复某某的姓名的颜色
                                spannableString.setSpan(new ForegroundColorSpan(Color.BLACK), createrName.length(), createrName.length() + 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                                //重置内容颜色
                                spannableString.setSpan(new ForegroundColorSpan(Color.BLACK), rebackLine.length() - rebackContent.length(), rebackLine.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                                tvRebacker.setText(spannableString);
                            }
                        }
                    };

                    rebackListView.setAdapter(rebackAdapter);

                    // The "more" link shows only when more than four replies are loaded and the
                    // server flag rebackMore is 1; after the full list loads, the flag is 0 and
                    // the link hides.
                    if (rebackList.size() > 4 && item.rebackMore == 1) {
                        if (tvRebackMore.getVisibility() == View.GONE) {
                            tvRebackMore.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (tvRebackMore.getVisibility() == View.VISIBLE) {
                            tvRebackMore.setVisibility(View.GONE);
                        }
                    }

                    if (tvDivider.getVisibility() == View.GONE) {
                        tvDivider.setVisibility(View.VISIBLE);
                    }

                } else {
                    if (rebackListView.getVisibility() == View.VISIBLE) {
                        rebackListView.setVisibility(View.GONE);
                    }
                    if (tvRebackMore.getVisibility() == View.VISIBLE) {
                        tvRebackMore.setVisibility(View.GONE);
                    }
                    if (tvDivider.getVisibility() == View.VISIBLE) {
                        tvDivider.setVisibility(View.GONE);
                    }
                }

                //回复的长按 点击事件
                //删除回复 长按
                rebackListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                    @Override
                    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                        // Long-press delete works only while comments are allowed, and only for a
                        // YZ or CJZ menuRole or the reply's own creator.
                        if (rebackAble == 0) {//允许回复时才可长按删除
                            if (("YZ".equals(menuRole) || "CJZ".equals(menuRole)) || (rebackList.get(position).creater).equals(UserManager.getUserId(getActivity()))) {
                                //删除
                                String[] rs = {"删除"};

                                new AlertDialog.Builder(getActivity()).setItems(rs, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {//删除选中的回复
                                        // Uses the position captured from the long press to pick
                                        // the reply whose rid is sent.
                                        WonderfulMomentReback wmr = rebackList.get(position);

                                        HashMap<String, Object> map = new HashMap<String, Object>();
                                        map.put("rid", wmr.rid);
                                        map.put("tid", tid);
                                        doAsyncCommnad(WonderfulMomentService.class, "DELETE_REBACK", map);
                                    }
                                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialog) {
                                        dialog.dismiss();
                                    }
                                }).create().show();
                            }
                        }


                        // Returning true consumes the long press, so the item click below does not
                        // fire as well.
                        return true;
                    }
                });

                //点击 某条 回复
                rebackListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // Answering a reply: its creator becomes tar and tarName, which DO_REBACK
                        // sends as the target and the hint shows.
                        if (rebackAble == 0) {//允许回复
                            WonderfulMomentReback reback = rebackList.get(position);
                            topicId = tid;
                            tar = reback.creater;
                            tarName = reback.createrName;

                            if (edtTxtReback.getVisibility() == View.GONE) {
                                edtTxtReback.setVisibility(View.VISIBLE);
                            }
                            if (llReback.getVisibility() == View.GONE) {
                                llReback.setVisibility(View.VISIBLE);
                            }

                            if (!StringUtil.isBlank(tarName)) {
                                edtTxtReback.setHint("回复" + tarName + ":");
                            }
                            edtTxtReback.setFocusable(true);
                            edtTxtReback.setFocusableInTouchMode(true);
                            edtTxtReback.requestFocus();//获取焦点 输入框

                            //延迟弹出输入键盘
                            Timer timer = new Timer();
                            timer.schedule(new TimerTask() {
                                @Override
                                public void run() {
                                    InputMethodManager inputManager =
                                            (InputMethodManager) edtTxtReback.getContext().
                                                    getSystemService(Context.INPUT_METHOD_SERVICE);
                                    inputManager.showSoftInput(edtTxtReback, 0);
                                }
                            }, 100);

                        }
                    }
                });
            }

        };

        // Losing focus hides the reply bar but keeps its text and the stored target.
        edtTxtReback.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    if (llReback.getVisibility() == View.VISIBLE) {
                        //隐藏输入框
                        llReback.setVisibility(View.GONE);
                    }
                }
            }
        });

        listView.setAdapter(adapter);

        //xlistview
        listView.setXListViewListener(this);
        // Pull-up and pull-down both go to onLoadMore and onRefresh of this fragment.
        listView.setPullLoadEnable(true);
        listView.setPullRefreshEnable(true);

        //监听回复按钮
        btnReback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Trimmed first, so input of only spaces is rejected like empty input.
                String content = edtTxtReback.getText().toString().trim();
                if (StringUtil.isBlank(content)) {
                    showToast("不能发送空消息");
                } else {
                    //隐藏输入框
                    llReback.setVisibility(View.GONE);

                    HashMap<String, Object> map = new HashMap<String, Object>();

                    // topicId, tar and tarName come from the last comment or reply click; blank
                    // targets go as "" so the service gets empty strings and not null.
                    map.put("tid", topicId);
                    map.put("sCode", sCode);
                    map.put("content", content);
                    map.put("target", StringUtil.isBlank(tar) ? "" : tar);
                    map.put("targetName", StringUtil.isBlank(tarName) ? "" : tarName);

                    doAsyncCommnad(WonderfulMomentService.class, "DO_REBACK", map);

                }
            }
        });

        return view;
    }

    //加载toolbar的 添加按钮
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Adds the toolbar item whose click is handled in onOptionsItemSelected.
        inflater.inflate(R.menu.add_wonderful_moment, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * 监听menu点击事件
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (R.id.main_toolbar_add == item.getItemId()) {//点击添加
            Intent intent = new Intent(getActivity(), WonderfulMomentAddActivity.class);
            // sName is passed on from this screen's own Intent; the new topic comes back through
            // onActivityResult.
            intent.putExtra("sName", getActivity().getIntent().getStringExtra("sName"));
            intent.putExtra("sCode", sCode);
            startActivityForResult(intent, REQUEST_CODE_TOPIC_ADD);
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * 网络加载
     */
    private void getTopicListRemote() {
        HashMap<String, Object> map = new HashMap<String, Object>();

        map.put("sCode", sCode);
        // Sends the current page and date value; both change only in the TOPIC_LIST_REMOTE result
        // handler.
        map.put("pageNo", pageNo);
        map.put("fDate", fDate);

        doAsyncCommnad(WonderfulMomentService.class, "TOPIC_LIST_REMOTE", map);
    }

    /**
     * xListView回调刷新
     */
    @Override
    public void onRefresh() {
        // Both are reset before the request, so the result handler sees a blank fDate and replaces
        // the list.
        pageNo = 1;//下拉刷新从第一页重新加载
        fDate = "";
        getTopicListRemote();

        //加载完成后需执行onLoad()
    }

    @Override
    public void onLoadMore() {
        // Asks for the page after the last page that returned rows, using the date value that page
        // returned.
        getTopicListRemote();
    }

    /**
     * 无论提交或是刷新成功都需要执行此方法
     */
    private void onLoad() {
        listView.stopRefresh();
        listView.stopLoadMore();

        Date now = new Date();
        // The time of the latest finished load, shown by the list as its refresh time.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);

        String time = sdf.format(now);
        listView.setRefreshTime(time);
    }

    /**
     * 回调刷新页面
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK is handled; then the add screen's result Intent supplies the new topic's
        // fields.
        if (Activity.RESULT_OK == resultCode) {
            switch (requestCode) {
                case REQUEST_CODE_TOPIC_ADD://topic发送成功
                    // Builds the new topic from the returned extras and the current user and puts
                    // it at index 0, with no list reload.
                    WonderfulMoment wm = new WonderfulMoment();
                    wm.tid = data.getStringExtra("tid");
                    wm.tc = data.getStringExtra("content");
                    wm.fileIds = data.getStringExtra("fileIds");
                    wm.zaned = "0";
                    wm.rebackList = new ArrayList<>();
                    // A missing "f" extra defaults to 0, which the row treats as comments allowed.
                    wm.rebackAble = data.getIntExtra("f", 0);//0允许回复
                    wm.rebackMore = 0;
                    wm.cdate = StringUtil.formatDate(data.getStringExtra("cdate"));
                    wm.creater = UserManager.getUserId(getActivity());
                    wm.createrName = data.getStringExtra("createrName");
                    wm.logoId = data.getStringExtra("logoId");
                    wm.likeCount = 0;
                    // The poster is the current user, so the fragment's role decides the face and
                    // badge in convert.
                    wm.role = role;

                    list.add(0, wm);
                    adapter.notifyDataSetChanged();
                    break;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void dialogdo() {
        HashMap<String, Object> map = new HashMap<String, Object>();
        map.put("tid", tids);

        doAsyncCommnad(WonderfulMomentService.class, "DELETE_TOPIC", map);
    }
}
