/*
 * Lets the user write a new post with optional gallery images and a reply switch, then publishes
 * it in up to two async steps. Picked images are resolved to local paths and shown in a grid. On
 * the commit menu item the text and switch are captured. Any images are uploaded first through
 * UPLOAD_FILE_MUTIPART, and the returned file ids are then sent with the text through
 * TOPIC_PUBLISH. A successful publish hands the new post's fields back to the calling activity as
 * its result and closes it.
 */
package com.altelix.aikanbaobei.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;

import com.altelix.aikanbaobei.R;
import com.altelix.aikanbaobei.service.WonderfulMomentService;
import com.altelix.aikanbaobei.util.FileUtils;
import com.altelix.aikanbaobei.util.StringUtil;
import com.altelix.aikanbaobei.views.adapters.AdapterViewHolder;
import com.altelix.aikanbaobei.views.adapters.CommonAdapter;
import com.altelix.aikanbaobei.views.widgets.SquareImage;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 发布精彩瞬间：文字、图片、是否允许评论
 */
public class WonderfulMomentAddFragment extends BaseFragment {
    private static final int REQUEST_CODE_PICK = 1;

    EditText edtContent;
    CheckBox cbReback;
    ArrayList<String> pathList = new ArrayList<>();//本地图片路径
    CommonAdapter<String> adapter;

    String sCode;
    String sName;
    String content;
    /**
     * Stays empty unless an upload succeeds, so a text-only post publishes with an empty file id
     * string.
     */
    String fileIds = "";
    int f;//0允许回复
    /**
     * Set when a commit starts and cleared only when a command fails. After success the activity
     * finishes, so repeated taps while a request is running do nothing.
     */
    boolean sending = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_wonderful_moment_add, container, false);
        initToolbar("发布精彩瞬间");
        setMenu();

        sCode = getActivity().getIntent().getStringExtra("sCode");
        sName = getActivity().getIntent().getStringExtra("sName");

        edtContent = (EditText) view.findViewById(R.id.edit_content);
        cbReback = (CheckBox) view.findViewById(R.id.cb_reback);

        adapter = new CommonAdapter<String>(getActivity(), pathList, R.layout.item_grid_wonderful_moment) {
            @Override
            public void convert(AdapterViewHolder holder, String item) {
                SquareImage siImage = holder.getView(R.id.ni_photo_single);
                siImage.setImageUrl("file://" + item);
            }
        };
        ((GridView) view.findViewById(R.id.gridview)).setAdapter(adapter);

        //从相册选图片
        view.findViewById(R.id.btn_add_image).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ACTION_PICK on the external images collection opens a gallery chooser, and the
                // choice comes back in onActivityResult under REQUEST_CODE_PICK.
                Intent intent = new Intent(Intent.ACTION_PICK, null);
                intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
                startActivityForResult(intent, REQUEST_CODE_PICK);
            }
        });
        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (Activity.RESULT_OK == resultCode && REQUEST_CODE_PICK == requestCode) {
            // If the Uri cannot be turned into a path, the result is null and the pick is dropped
            // without a message. The same image picked twice is added twice.
            String path = FileUtils.getPathFromUri(getActivity(), data.getData());
            if (path != null) {
                pathList.add(path);
                adapter.notifyDataSetChanged();
            }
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
        if (R.id.main_toolbar_commit == item.getItemId() && !sending) {
            content = edtContent.getText().toString().trim();
            // Checked means replies are allowed and is stored as 0; unchecked is stored as 1.
            f = cbReback.isChecked() ? 0 : 1;
            // A post needs text or at least one image. Whitespace-only text counts as empty
            // because it was trimmed above.
            if (StringUtil.isBlank(content) && pathList.isEmpty()) {
                showToast("请输入内容或选择图片");
            } else {
                sending = true;
                if (pathList.isEmpty()) {
                    publish();
                } else {//先上传图片
                    HashMap<String, Object> map = new HashMap<String, Object>();
                    // The fragment's own path list object is put in the request map.
                    map.put("list", pathList);
                    doAsyncCommnad(WonderfulMomentService.class, WonderfulMomentService.UPLOAD_FILE_MUTIPART, map);
                }
            }
        }
        return super.onOptionsItemSelected(item);
    }

    private void publish() {
        HashMap<String, Object> map = new HashMap<String, Object>();
        map.put("content", content);
        map.put("fileIds", fileIds);
        map.put("sCode", sCode);
        map.put("sName", sName);
        map.put("f", f);
        doAsyncCommnad(WonderfulMomentService.class, WonderfulMomentService.TOPIC_PUBLISH, map);
    }

    @Override
    protected void onExcutedCommand(String commandId, HashMap rtnExtra) {
        // A failure in either the upload or the publish clears sending so the user can retry, and
        // it shows the "m" message.
        boolean s = (Boolean) rtnExtra.get("s");
        if (!s) {
            sending = false;
            showToast(String.valueOf(rtnExtra.get("m")));
        } else if (WonderfulMomentService.UPLOAD_FILE_MUTIPART.equals(commandId)) {
            // The upload's "d" value becomes the fileIds string, and publish runs at once, so a
            // successful upload chains straight into the publish step.
            fileIds = rtnExtra.get("d").toString();
            publish();
        } else if (WonderfulMomentService.TOPIC_PUBLISH.equals(commandId)) {
            Intent intent = new Intent();
            // The server's ID, CDATE, CREATERNAME and LOGOID, plus the locally captured content,
            // fileIds and f, let the caller show the new post. Each server key must be present
            // because toString is called on it.
            intent.putExtra("tid", rtnExtra.get("ID").toString());
            intent.putExtra("content", content);
            intent.putExtra("fileIds", fileIds);
            intent.putExtra("f", f);
            intent.putExtra("cdate", rtnExtra.get("CDATE").toString());
            intent.putExtra("createrName", rtnExtra.get("CREATERNAME").toString());
            intent.putExtra("logoId", rtnExtra.get("LOGOID").toString());
            getActivity().setResult(Activity.RESULT_OK, intent);
            getActivity().finish();
        }
    }
}
