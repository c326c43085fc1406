/*
 * Shows the clock-in records handed over by the host activity, each with its time and a small
 * photo. The records arrive as a serializable list of maps under the intent extra "map" and feed a
 * CommonAdapter. Tapping a photo opens BigImageActivity on that one image. No commands are sent,
 * so onExcutedCommand has nothing to handle.
 */
package com.altelix.aikanbaobei.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.altelix.aikanbaobei.R;
import com.altelix.aikanbaobei.network.NetRequest;
import com.altelix.aikanbaobei.ui.activity.BigImageActivity;
import com.altelix.aikanbaobei.util.ViewUtil;
import com.altelix.aikanbaobei.views.adapters.AdapterViewHolder;
import com.altelix.aikanbaobei.views.adapters.CommonAdapter;
import com.altelix.aikanbaobei.views.widgets.NetImage;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SignInDetailFragment extends BaseFragment {

    ListView listView;
    /**
     * Replaced in onCreateView by the list from the intent, so this initial empty list is never
     * shown.
     */
    ArrayList<HashMap> list = new ArrayList<>();
    CommonAdapter<HashMap> adapter;


    @Override
    protected void onExcutedCommand(String commandId, HashMap rtnExtra) {

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_sign_in_detail, container, false);
        initToolbar("打卡记录");

        list = (ArrayList) getActivity().getIntent().getSerializableExtra("map");
        listView = ViewUtil.$(view, R.id.list);
        adapter = new CommonAdapter<HashMap>(getActivity(), list, R.layout.item_list_sign_in_detail) {
            @Override
            public void convert(AdapterViewHolder holder, HashMap item) {
                TextView tv = holder.getView(R.id.tv_time);
                // Each record must carry "TIME", since it is read with toString. Only "FILEID" may
                // be missing.
                tv.setText(item.get("TIME").toString());
                NetImage ri = holder.getView(R.id.ri_photo);
                // A missing FILEID becomes the empty string before it is formatted into
                // NetRequest.smallImageUrl.
                final String fileId = item.get("FILEID")==null?"":item.get("FILEID").toString();
                ri.setImageUrl(String.format(NetRequest.smallImageUrl, fileId));

                ri.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The big-image screen gets a one-element id list and position 0, so it
                        // shows just this photo.
                        Intent intent = new Intent(getActivity(), BigImageActivity.class);
                        intent.putExtra("position", 0);
                        List<String> fileIdList = new ArrayList<String>();
                        fileIdList.add(fileId);
                        intent.putExtra("fileIdList", (Serializable) fileIdList);
                        startActivity(intent);
                    }
                });
            }
        };
        listView.setAdapter(adapter);
        return view;
    }
}
