/*
 * Shows score records in an XListView with pull-to-refresh and pull-to-load-more. A counter kept
 * in storage under the key zzcAcount is reset to 1 when the view is created. onRefresh lowers it
 * by one, never below 1, and onLoadMore raises it by one when the last result had rows. Each
 * gesture stores the counter and then issues SCORE_RECORD again with null params. Every result
 * replaces the adapter's rows and updates the refresh-time label.
 */
package com.altelix.aikanbaobei.ui.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.altelix.aikanbaobei.R;
import com.altelix.aikanbaobei.models.response.IntegralRecord;
import com.altelix.aikanbaobei.service.SettingService;
import com.altelix.aikanbaobei.util.SPUtils;
import com.altelix.aikanbaobei.util.ViewUtil;
import com.altelix.aikanbaobei.views.adapters.AdapterViewHolder;
import com.altelix.aikanbaobei.views.adapters.CommonAdapter;
import com.altelix.aikanbaobei.views.widgets.XListView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class IntegralRecordsLoad extends BaseFragment implements XListView.IXListViewListener {

    private XListView lv_list;
    List<IntegralRecord> list = new ArrayList<IntegralRecord>();
    CommonAdapter<IntegralRecord> adapter;

    /**
     * Mirrors the stored zzcAcount counter. downRef is the working copy used by onRefresh.
     */
    private int zzcAcount;
    private int downRef;
    private int totalAcount;


    @Override
    protected void onExcutedCommand(String commandId, HashMap rtnExtra) {
        if ("SCORE_RECORD".equals(commandId)) {
            Boolean s = (Boolean) rtnExtra.get("s");
            if (s) {
                // An empty result only stops both indicators, so the previous rows stay on screen.
                // The list field still becomes that empty list, which onLoadMore checks next time.
                list = (ArrayList) rtnExtra.get("allScoreRecord");
                if (list.size() == 0) {
                    lv_list.stopRefresh();
                    lv_list.stopLoadMore();
                } else {
                    adapter.setList(list);
                    adapter.notifyDataSetChanged();
                    Toast.makeText(getActivity(), "加载完成", Toast.LENGTH_SHORT).show();
                }
            } else {
                showToast(rtnExtra.get("m").toString());
            }
            // Runs for every SCORE_RECORD outcome, success or failure, so the refresh time is
            // always updated.
            onLoad();
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_integral_record, container, false);
        initToolbar("积分记录");
        setMenu();

        // The counter goes back to 1 each time the view is created.
        zzcAcount = 1;
        SPUtils.putInt(getActivity(), "zzcAcount", zzcAcount);
        Log.e("看看计数器的值", "---" + zzcAcount);

        lv_list = ViewUtil.$(view, R.id.myList);
        adapter = new CommonAdapter<IntegralRecord>(getActivity(), list, R.layout.integral_item) {

            @Override
            public void convert(AdapterViewHolder holder, IntegralRecord item) {
                TextView text_time = holder.getView(R.id.text_time);
                text_time.setText(item.getTime());

                TextView text_name = holder.getView(R.id.text_name);
                text_name.setText(item.getName());

                int optype = Integer.parseInt(item.getOptype());
                TextView text_score = holder.getView(R.id.text_score);
                if (optype == 1) {
                    text_score.setText("+" + item.getScore());
                    text_score.setTextColor(Color.GREEN);
                } else {
                    text_score.setText("-" + item.getScore());
                    text_score.setTextColor(Color.RED);
                }

            }
        };
        lv_list.setAdapter(adapter);
        // Pull gestures call onRefresh and onLoadMore on this fragment.
        lv_list.setXListViewListener(this);
        lv_list.setPullLoadEnable(true);
        lv_list.setPullRefreshEnable(true);
        doAsyncCommnadIr(SettingService.class, "SCORE_RECORD", null);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    /**
     * Called right after each request is started, so both indicators stop without waiting for the
     * result.
     */
    private void getIntegralRecordsLoadListRemote() {
        lv_list.stopRefresh();
        lv_list.stopLoadMore();
    }

    @Override
    public void onRefresh() {
        downRef = SPUtils.getInt(getActivity(), "zzcAcount");
        int tmp = 1;
        // Example: a stored 3 becomes 2, while a stored 1 or 0 becomes 1. The counter is stored,
        // and a request is started in either branch.
        if (downRef <= 1) {
            downRef = 1;
            SPUtils.putInt(getActivity(), "zzcAcount", downRef);
            Log.e("下拉 看看 计数器的值", "小于等于1---" + downRef);
            doAsyncCommnadIr(SettingService.class, "SCORE_RECORD", null);
            getIntegralRecordsLoadListRemote();
        } else {
            downRef = subtraction(downRef, tmp);
            Log.e("下拉 看看 计数器的值", "大于1---" + downRef);
            SPUtils.putInt(getActivity(), "zzcAcount", downRef);
            doAsyncCommnadIr(SettingService.class, "SCORE_RECORD", null);
            getIntegralRecordsLoadListRemote();
        }
    }

    @Override
    public void onLoadMore() {
        downRef = SPUtils.getInt(getActivity(), "zzcAcount");

        zzcAcount = SPUtils.getInt(getActivity(), "zzcAcount");
        int tmp = 1;
        // Checks the rows from the last result. When there are none, the counter is left unchanged
        // and no request is made. Otherwise the counter goes up, for example from 2 to 3, and is
        // stored before the request.
        if (list.size() == 0) {
            zzcAcount = SPUtils.getInt(getActivity(), "zzcAcount");

            Log.e("---list为0时，看看计时器---", zzcAcount + "");
            getIntegralRecordsLoadListRemote();
        } else {
            zzcAcount = sum(zzcAcount, tmp);

            SPUtils.putInt(getActivity(), "zzcAcount", zzcAcount);
            Log.e("上拉 看看 计数器的值", "---3---" + zzcAcount);
            doAsyncCommnadIr(SettingService.class, "SCORE_RECORD", null);
            getIntegralRecordsLoadListRemote();
        }
    }

    /**
     * Plain int addition, used to step the counter up.
     */
    public int sum(int fir, int sec) {
        return fir + sec;
    }

    public int subtraction(int fir, int sec) {
        return fir - sec;
    }

    /**
     * Formats the current time as yyyy-MM-dd HH:mm:ss with Locale.CHINA for the list's refresh
     * label.
     */
    private void onLoad() {
        Date now = new Date();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
        String time = sdf.format(now);
        lv_list.setRefreshTime(time);
    }

    /**
     * Splits an eight-digit yyyyMMdd-style int by division: 12345678 gives "1234年".
     */
    private String getYear(int date) {
        return date / 10000 + "年";
    }

    /**
     * For 12345678, 123456 % 100 gives "56月".
     */
    private String getMonth(int date) {
        return (date / 100) % 100 + "月";
    }

    /**
     * For 12345678, the remainder 78 gives "78日".
     */
    private String getDay(int date) {
        return date % 100 + "日";
    }

    private int getVisibile(String date) {
        String tmp = date.substring(0, 4);
        String tmpDay = date.substring(0, 6);
        return 0;
    }


}
