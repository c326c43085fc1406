/*
 * Shows one school notice or moment read-only from the hosting activity's intent extras. The title
 * and content go straight into text views, and the comma-separated "fileIds" extra is split into
 * image ids that a ListView draws one image per row. The fragment sends no async command of its
 * own, so onExcutedCommand has nothing to handle.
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
import com.altelix.aikanbaobei.util.StringUtil;
import com.altelix.aikanbaobei.util.ViewUtil;
import com.altelix.aikanbaobei.views.adapters.AdapterViewHolder;
import com.altelix.aikanbaobei.views.adapters.CommonAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 校园通知 / 校园风采详情：标题、内容和全部图片
 */
public class SchoolMomentDetailFragment extends BaseFragment {

    @Override
    protected void onExcutedCommand(String commandId, HashMap rtnExtra) {
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_school_moment_detail, container, false);
        initToolbar("详情");

        Intent intent = getActivity().getIntent();
        TextView tvTitle = ViewUtil.$(view, R.id.tv_title);
        tvTitle.setText(intent.getStringExtra("title"));
        TextView tvContent = ViewUtil.$(view, R.id.tv_content);
        tvContent.setText(intent.getStringExtra("content"));

        List<String> fileIdList = new ArrayList<>();
        String fileIds = intent.getStringExtra("fileIds");
        // A null or blank extra leaves the list empty, so no image rows appear; otherwise each
        // piece is trimmed, so "a1, b2" becomes ["a1", "b2"].
        if (!StringUtil.isBlank(fileIds)) {
            for (String id : fileIds.split(",")) {
                fileIdList.add(id.trim());
            }
        }
        ListView listView = ViewUtil.$(view, R.id.listview);
        listView.setAdapter(new CommonAdapter<String>(getActivity(), fileIdList, R.layout.item_list_image) {
            @Override
            public void convert(AdapterViewHolder holder, String item) {
                // Each id is substituted into the NetRequest.imageUrl format string to build the
                // full address that the holder loads.
                holder.setImageUrl(R.id.image, String.format(NetRequest.imageUrl, item));
            }
        });
        return view;
    }
}
