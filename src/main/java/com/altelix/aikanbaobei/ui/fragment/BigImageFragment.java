/*
 * Shows one zoomable image per page, loaded by file id. newInstance stores the id in the arguments
 * and onCreate reads it back. onCreateView builds the image URL by formatting NetRequest.imageUrl
 * with the id and hands it to the image loader. The toolbar is titled from the host Activity's
 * "ftitle" extra.
 */
package com.altelix.aikanbaobei.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.altelix.aikanbaobei.R;
import com.altelix.aikanbaobei.network.NetRequest;
import com.altelix.aikanbaobei.views.widgets.zoomimageview.PhotoView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.HashMap;

/**
 * 查看大图：一页一张图片，可缩放
 */
public class BigImageFragment extends BaseFragment {

    private String fileId;

    public static BigImageFragment newInstance(String fileId, int position) {
        BigImageFragment fragment = new BigImageFragment();
        Bundle args = new Bundle();
        args.putString("fileId", fileId);
        args.putInt("position", position);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            fileId = getArguments().getString("fileId");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_big_image, container, false);
        String title = getActivity().getIntent().getStringExtra("ftitle");
        // A missing extra gives an empty title rather than null.
        initToolbar(title == null ? "" : title);

        // The same stub picture stands in while loading, for an empty URL and after a load
        // failure. Loaded images are cached in memory and on disc.
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .showStubImage(R.mipmap.icon_stub_square)
                .showImageForEmptyUri(R.mipmap.icon_stub_square)
                .showImageOnFail(R.mipmap.icon_stub_square)
                .cacheInMemory()
                .cacheOnDisc()
                .build();
        PhotoView image = (PhotoView) view.findViewById(R.id.image);
        ImageLoader.getInstance().displayImage(String.format(NetRequest.imageUrl, fileId), image, options);
        return view;
    }

    /**
     * This page sends no commands, so no results arrive here.
     */
    @Override
    protected void onExcutedCommand(String commandId, HashMap rtnExtra) {
    }
}
