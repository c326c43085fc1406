/*
 * Lets the user pick photos for the cloud album and upload them together. Chosen file paths go
 * into list; refresh copies them into items, the grid's backing list, and appends a null add cell
 * while the count is under PublicWay.num. Tapping the add cell opens a multi-select picker, whose
 * results are turned into paths and appended up to the limit. The commit item sends list and the
 * intent's familyId to PhotoCloudService, and the reply either closes the Activity or re-enables
 * commit.
 */
package com.altelix.aikanbaobei.ui.fragment;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import com.altelix.aikanbaobei.R;
import com.altelix.aikanbaobei.photo.util.PublicWay;
import com.altelix.aikanbaobei.service.PhotoCloudService;
import com.altelix.aikanbaobei.util.FileUtils;
import com.altelix.aikanbaobei.util.ViewUtil;
import com.altelix.aikanbaobei.views.adapters.AdapterViewHolder;
import com.altelix.aikanbaobei.views.adapters.CommonAdapter;
import com.altelix.aikanbaobei.views.widgets.SquareImage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 云相册上传照片：从相册选几张（最多 PublicWay.num 张），提交后一起上传
 */
public class PhotoCloudAddFragment extends BaseFragment {

    private static final int REQUEST_CODE_PICK = 1;

    //选中的照片路径
    ArrayList<String> list = new ArrayList<>();
    //显示的格子：选中的照片，最后一个 null 是添加格子
    List<String> items = new ArrayList<>();
    CommonAdapter<String> adapter;
    private String familyId;
    /**
     * Set false while an upload is in flight, so repeated commit taps send only one request. It is
     * reset only by a failed reply.
     */
    boolean clickAble = true;

    @Override
    protected void onExcutedCommand(String commandId, HashMap rtnExtra) {
        if (PhotoCloudService.UPLOAD_FILE_MUTIPART_PHOTO_CLOUD.equals(commandId)) {
            showToast((String) rtnExtra.get("m"));
            // On success the Activity closes. The reply's message toast above has already been
            // shown either way.
            if ((Boolean) rtnExtra.get("s")) {
                getActivity().finish();
            } else {
                clickAble = true;
            }
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_photo_cloud_add, container, false);
        initToolbar(getString(R.string.text_photo_cloud_add));
        setMenu();
        familyId = getActivity().getIntent().getStringExtra("familyId");

        GridView gridView = ViewUtil.$(view, R.id.gridview);
        adapter = new CommonAdapter<String>(getActivity(), items, R.layout.item_grid_photo_cloud) {
            @Override
            public void convert(AdapterViewHolder holder, String item) {
                SquareImage image = holder.getView(R.id.ni_photo_single);
                // A null item is the trailing add cell; every other item is a local file path
                // shown directly.
                if (item == null) {
                    image.setImageResource(R.drawable.upload_add);
                } else {
                    image.setImageURI(Uri.parse(item));
                }
            }
        };
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Only the add cell reacts to a tap; taps on photo cells do nothing.
                if (items.get(position) == null) {
                    Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                    intent.setType("image/*");
                    intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                    startActivityForResult(intent, REQUEST_CODE_PICK);
                }
            }
        });
        // Must run after the adapter exists, because refresh notifies it. With nothing chosen yet,
        // the first call shows only the add cell.
        refresh();
        return view;
    }

    private void refresh() {
        items.clear();
        items.addAll(list);
        // For example, with a limit of 3, two paths give three cells ending in the add cell, while
        // three paths give three photo cells and no add cell.
        if (list.size() < PublicWay.num) {
            items.add(null);
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (Activity.RESULT_OK == resultCode && REQUEST_CODE_PICK == requestCode && data != null) {
            List<Uri> uris = new ArrayList<>();
            // Multiple selections arrive as ClipData, while a single pick may only set the
            // intent's data URI.
            ClipData clip = data.getClipData();
            if (clip != null) {
                for (int i = 0; i < clip.getItemCount(); i++) {
                    uris.add(clip.getItemAt(i).getUri());
                }
            } else if (data.getData() != null) {
                uris.add(data.getData());
            }
            for (Uri uri : uris) {
                String path = FileUtils.getPathFromUri(getActivity(), uri);
                // URIs that give no path are skipped, and once the limit is reached the rest are
                // dropped. With a limit of 3 and two photos already chosen, picking four adds only
                // the first one that resolves.
                if (path != null && list.size() < PublicWay.num) {
                    list.add(path);
                }
            }
            refresh();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.commit, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (R.id.main_toolbar_commit == item.getItemId()) {
            // An empty selection only shows a toast and leaves clickAble unchanged.
            if (list.isEmpty()) {
                showToast(getString(R.string.error_select_photo));
            } else if (clickAble) {
                clickAble = false;
                HashMap<String, Object> map = new HashMap<>();
                map.put("list", list);
                map.put("familyId", familyId);
                doAsyncCommnad(PhotoCloudService.class, PhotoCloudService.UPLOAD_FILE_MUTIPART_PHOTO_CLOUD, map);
            }
        }
        return super.onOptionsItemSelected(item);
    }
}
