/*
 * Lists the user's score records in a ListView. onCreateView binds a CommonAdapter over the list
 * field and starts SCORE_RECORD through doAsyncCommnadIr. onExcutedCommand then swaps in the
 * "allScoreRecord" entry from the result and refreshes the adapter. Each row shows a time, a name
 * and a signed, coloured score.
 */
package com.altelix.aikanbaobei.ui.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.altelix.aikanbaobei.R;
import com.altelix.aikanbaobei.models.response.IntegralRecord;
import com.altelix.aikanbaobei.service.SettingService;
import com.altelix.aikanbaobei.views.adapters.AdapterViewHolder;
import com.altelix.aikanbaobei.views.adapters.CommonAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class IntegralRecordFragment extends BaseFragment {

    private ListView lv_list;
    /**
     * Starts empty so the adapter has a list to show before the first result arrives.
     */
    List<IntegralRecord> list = new ArrayList<IntegralRecord>();
    CommonAdapter<IntegralRecord> adapter;
    @Override
    protected void onExcutedCommand(String commandId, HashMap rtnExtra) {
        if ("SCORE_RECORD".equals(commandId)) {
            Boolean s = (Boolean) rtnExtra.get("s");
            if (s) {
                // The field is reassigned to the result's list and passed to the adapter through
                // setList. When "s" is false, the "m" message is toasted instead and the rows stay
                // as they were.
                list = (ArrayList) rtnExtra.get("allScoreRecord");
                System.out.println(" list before : " + list);
                adapter.setList(list);
                adapter.notifyDataSetChanged();
                System.out.println(" list after  : " + list);
            } else {
                showToast(rtnExtra.get("m").toString());
            }
        }
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_integral_record, container, false);
        initToolbar("积分记录");
        setMenu();

        lv_list = (ListView) view.findViewById(R.id.myList);
        adapter = new CommonAdapter<IntegralRecord>(getActivity(), list, R.layout.integral_item) {

            @Override
            public void convert(AdapterViewHolder holder, IntegralRecord item) {
                TextView text_time = holder.getView(R.id.text_time);
                text_time.setText(item.getTime());

                TextView text_name = holder.getView(R.id.text_name);
                text_name.setText(item.getName());

                // optype must be numeric, because Integer.parseInt throws NumberFormatException
                // otherwise. Only 1 counts as a gain: a score "5" with optype 1 shows "+5" in
                // green, and with optype 2 it shows "-5" in red.
                int optype = Integer.parseInt(item.getOptype());
                System.out.println("optype:" + optype);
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

        doAsyncCommnadIr(SettingService.class, "SCORE_RECORD", null);

        return view;
    }
}
