/*
 * Collects a title, content and gallery images for a school notice or a school moment. The
 * intent's from extra decides what commit does. For notice, the data moves on to
 * SchoolNoticeAddChoiceActivity and this Activity closes. Otherwise the images are uploaded, the
 * returned file ids are sent with the text in a second command, and on success the new item's
 * details go back to the caller as the Activity's result. clickAble and the progress bar guard
 * this two-step submission until it ends or fails.
 */
package com.altelix.aikanbaobei.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;

import com.altelix.aikanbaobei.R;
import com.altelix.aikanbaobei.photo.util.PublicWay;
import com.altelix.aikanbaobei.service.SchoolMomentService;
import com.altelix.aikanbaobei.ui.activity.SchoolNoticeAddChoiceActivity;
import com.altelix.aikanbaobei.util.FileUtils;
import com.altelix.aikanbaobei.util.ViewUtil;
import com.altelix.aikanbaobei.views.adapters.AdapterViewHolder;
import com.altelix.aikanbaobei.views.adapters.CommonAdapter;
import com.altelix.aikanbaobei.views.widgets.GridViewScroll;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * 添加校园通知 / 校园风采：标题、内容、相册里选的图片
 * 通知（from=notice）下一步到 SchoolNoticeAddChoiceActivity 选发布对象；风采（from=moment）在这里上传并发布
 */
public class SchoolMomentAddFragment extends BaseFragment implements View.OnClickListener, AdapterView.OnItemLongClickListener {

    private static final int REQUEST_CODE_PICK = 1;

    EditText edtTitle, edtContent;
    ProgressBar proBar;
    CommonAdapter<String> adapter;
    /**
     * 选中图片的本地路径
     */
    ArrayList<String> list = new ArrayList<>();
    /**
     * title and content are captured at commit and reused by the second command and the result
     * intent, so edits made in between are not sent. sCode, sName and from are replaced by intent
     * extras in onCreateView.
     */
    String sCode = "", sName = "", from = "", title = "", content = "", fileIds = "";
    boolean clickAble = true;

    @Override
    protected void onExcutedCommand(String commandId, HashMap rtnExtra) {

        // Step one of the moment path: the upload reply's "d" holds the file ids that step two
        // needs.
        if ("UPLOAD_FILE_SCHOOL_MOMENT".equals(commandId)) {

            if ((Boolean) rtnExtra.get("s")) {

                fileIds = rtnExtra.get("d").toString();
                HashMap<String, Object> hashMap = new HashMap<>();
                hashMap.put("title", title);
                hashMap.put("content", content);
                hashMap.put("sCode", sCode);
                hashMap.put("sName", sName);
                hashMap.put("fileIds", fileIds);
                hashMap.put("from", from);
                hashMap.put("roleType", "");
                hashMap.put("classIds", "");
                // Returning here keeps commit disabled and the progress bar showing while step two
                // runs.
                doAsyncCommnad(SchoolMomentService.class, "SCHOOL_MOMENT_ADD", hashMap);
                return;
            }
        } else if ("SCHOOL_MOMENT_ADD".equals(commandId)) {

            if ((Boolean) rtnExtra.get("s")) {

                Intent intent = new Intent();
                // The caller gets the server's ID and CDATE along with the submitted text and file
                // ids.
                intent.putExtra("tid", rtnExtra.get("ID").toString());
                intent.putExtra("title", title);
                intent.putExtra("content", content);
                intent.putExtra("fileIds", fileIds);
                intent.putExtra("cdate", rtnExtra.get("CDATE").toString());
                getActivity().setResult(Activity.RESULT_OK, intent);
                getActivity().finish();
                return;
            }
        }
        // Reached on a failed reply from either step and for any other command id. It re-enables
        // commit, hides the progress bar and shows the reply's "m" message.
        clickAble = true;
        proBar.setVisibility(View.GONE);
        showToast(rtnExtra.get("m").toString());
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_school_moment_add, container, false);
        Intent intent = getActivity().getIntent();
        initToolbar(intent.getStringExtra("bt"));
        setMenu();

        sCode = intent.getStringExtra("sCode");
        sName = intent.getStringExtra("sName");
        // The fields default to empty strings, but a missing extra here sets them to null;
        // "notice".equals(from) then picks the moment path.
        from = intent.getStringExtra("from");

        edtTitle = ViewUtil.$(view, R.id.edt_title);
        edtContent = ViewUtil.$(view, R.id.edt_content);
        proBar = ViewUtil.$(view, R.id.proBar);
        Button btnAdd = ViewUtil.$(view, R.id.btn_add_picture);
        btnAdd.setOnClickListener(this);

        GridViewScroll gridView = ViewUtil.$(view, R.id.gridview);
        // The grid is backed directly by list, so changing list and notifying the adapter is
        // enough to redraw it.
        adapter = new CommonAdapter<String>(getActivity(), list, R.layout.item_grid_school_moment_add) {
            @Override
            public void convert(AdapterViewHolder holder, String item) {
                // Paths are local files, so they are shown through file URIs.
                holder.setImageUrl(R.id.image, Uri.fromFile(new File(item)).toString());
            }
        };
        gridView.setAdapter(adapter);
        gridView.setOnItemLongClickListener(this);
        return view;
    }

    /**
     * 从相册选一张图片，最多 PublicWay.num 张
     */
    @Override
    public void onClick(View v) {

        // Checked before opening the picker because each pick adds one image. For example, with a
        // limit of 3 and three images already chosen, only the toast appears.
        if (list.size() >= PublicWay.num) {
            showToast("最多选择" + PublicWay.num + "张图片");
            return;
        }
        Intent intent = new Intent(Intent.ACTION_PICK, null);
        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        startActivityForResult(intent, REQUEST_CODE_PICK);
    }

    /**
     * 长按移除一张选中的图片
     */
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

        // The adapter is backed by list itself, so position indexes it directly. Returning true
        // consumes the long press.
        list.remove(position);
        adapter.notifyDataSetChanged();
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (REQUEST_CODE_PICK == requestCode && Activity.RESULT_OK == resultCode && data != null) {
            // ACTION_PICK returns one image in data.getData(); a URI without a resolvable path is
            // ignored.
            String path = FileUtils.getPathFromUri(getActivity(), data.getData());
            if (path != null) {
                list.add(path);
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

        // While a moment upload is running, the commit item does nothing.
        if (R.id.main_toolbar_commit == item.getItemId() && clickAble) {

            title = edtTitle.getText().toString().trim();
            content = edtContent.getText().toString().trim();
            // The trimmed title is checked first, then the image count, and each failed check only
            // shows a toast.
            if (title.length() == 0) {
                showToast("请输入标题");
            } else if (list.size() == 0) {
                showToast("请选择图片");
            } else if ("notice".equals(from)) {
                Intent intent = new Intent(getActivity(), SchoolNoticeAddChoiceActivity.class);
                intent.putExtra("sCode", sCode);
                intent.putExtra("sName", sName);
                intent.putExtra("title", title);
                intent.putExtra("content", content);
                // The ArrayList of paths is passed as a Serializable extra.
                intent.putExtra("list", list);
                intent.putExtra("from", from);
                startActivity(intent);
                getActivity().finish();
            } else {
                // Disabled before sending, so a second tap cannot start another upload.
                clickAble = false;
                proBar.setVisibility(View.VISIBLE);
                HashMap<String, Object> map = new HashMap<>();
                map.put("list", list);
                doAsyncCommnad(SchoolMomentService.class, "UPLOAD_FILE_SCHOOL_MOMENT", map);
            }
        }
        return super.onOptionsItemSelected(item);
    }
}
