/*
 * Runs the baby evaluation entry screen in one of two modes, chosen by the MODULE_TO extra. Detail
 * mode hides the form, loads one entry with the GRID command, plays its video and sends likes,
 * reloading the entry after each like reply. Form mode loads the entry with the NAME command and
 * lets the user add or remove photos, pick a video and withdraw the entry. Commit runs a chain:
 * image upload, then video upload, then info commit, each started from onExcutedCommand when the
 * previous reply succeeds. The fields pictures, fileIds, videoId and sending carry state between
 * those steps.
 */
package com.altelix.aikanbaobei.ui.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.Spinner;
import android.widget.TextView;

import com.altelix.aikanbaobei.R;
import com.altelix.aikanbaobei.models.response.EvaluationBabyInfo;
import com.altelix.aikanbaobei.models.response.EvaluationBabySingleResponse;
import com.altelix.aikanbaobei.network.NetRequest;
import com.altelix.aikanbaobei.service.BabyEvaluationService;
import com.altelix.aikanbaobei.util.FileUtils;
import com.altelix.aikanbaobei.util.StringUtil;
import com.altelix.aikanbaobei.views.adapters.AdapterViewHolder;
import com.altelix.aikanbaobei.views.adapters.CommonAdapter;
import com.altelix.aikanbaobei.views.widgets.NetImage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

/**
 * 宝贝评选：TO_GRID 看一个报名（照片、视频、点赞）并点赞；TO_SIGN_UP、TO_NAME 报名或修改报名（姓名、年级、照片、视频）、撤销报名
 */
public class BabyEvaluationSignUpFragment extends BaseFragment {
    private static final int REQUEST_CODE_PICK_IMAGE = 1;
    private static final int REQUEST_CODE_PICK_VIDEO = 2;

    /**
     * True only when MODULE_TO equals TO_GRID; it decides which views are shown and what a tap on
     * the video does.
     */
    boolean grid;// 详情模式
    /**
     * These ids start empty and are filled from the intent, and then again by show from the server
     * reply.
     */
    String studentId = "";
    String enrollId = "";
    String schoolCode = "";
    // 报名照片：已上传的文件ID，或新选的本地路径（以/开头）
    ArrayList<String> pictures = new ArrayList<>();
    CommonAdapter<String> adapter;
    /**
     * Id of the uploaded video; empty means there is none. It is replaced by show and by a
     * non-empty video upload reply.
     */
    String videoId = "";
    /**
     * Cleared once a video upload returns a non-empty id.
     */
    String videoPath = "";// 新选的视频
    /**
     * Millisecond-based base name of the thumbnail JPEG written to the thumbnail directory; it is
     * sent along with the video upload.
     */
    String thumbnailName = "";
    /**
     * Comma-joined ids built during commit: the ids already on the server come first, followed by
     * the ids from the image upload reply.
     */
    String fileIds = "";
    /**
     * Set when a commit starts and cleared only by a reply with s=false, so repeated taps on
     * commit are ignored while the chain runs.
     */
    boolean sending = false;

    TextView textName;
    EditText edtName;
    TextView textSchool;
    Spinner spnGrade;
    TextView textZan;
    NetImage imageVideo;
    View btnRevert;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_baby_evaluation_sign_up, container, false);
        Intent intent = getActivity().getIntent();
        grid = BabyEvaluationFragment.TO_GRID.equals(intent.getStringExtra(BabyEvaluationFragment.MODULE_TO));

        textName = (TextView) view.findViewById(R.id.text_name);
        edtName = (EditText) view.findViewById(R.id.edit_baby_name);
        textSchool = (TextView) view.findViewById(R.id.text_school);
        spnGrade = (Spinner) view.findViewById(R.id.spinner_class);
        textZan = (TextView) view.findViewById(R.id.text_zan);
        imageVideo = (NetImage) view.findViewById(R.id.image_video);
        btnRevert = view.findViewById(R.id.btn_revert);

        ArrayAdapter<String> gradeAdapter = new ArrayAdapter<>(getActivity(), R.layout.spinner_checked_text,
                getResources().getStringArray(R.array.evaluation_grades));
        gradeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spnGrade.setAdapter(gradeAdapter);

        adapter = new CommonAdapter<String>(getActivity(), pictures, R.layout.item_grid_wonderful_moment) {
            @Override
            public void convert(AdapterViewHolder holder, String item) {
                // Local paths start with "/" and load as file URLs; any other item is a file id
                // put into the smallImageUrl template.
                holder.setImageUrl(R.id.ni_photo_single, item.startsWith("/") ? "file://" + item
                        : String.format(NetRequest.smallImageUrl, item));
            }
        };
        GridView gridView = (GridView) view.findViewById(R.id.gridview);
        gridView.setAdapter(adapter);

        imageVideo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (grid) {// 播放视频
                    // With no video id, a tap in detail mode does nothing.
                    if (!StringUtil.isBlank(videoId)) {
                        Intent play = new Intent(Intent.ACTION_VIEW);
                        play.setDataAndType(Uri.parse(String.format(NetRequest.imageUrl, videoId)), "video/*");
                        startActivity(play);
                    }
                } else {// 从相册选视频
                    Intent pick = new Intent(Intent.ACTION_PICK, null);
                    pick.setDataAndType(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "video/*");
                    startActivityForResult(pick, REQUEST_CODE_PICK_VIDEO);
                }
            }
        });

        if (grid) {
            initToolbar(getString(R.string.title_evaluation_detail));
            // Detail mode reads only enrollId; studentId, which the like button sends, is filled
            // in later by show.
            enrollId = intent.getStringExtra("enrollId");
            view.findViewById(R.id.layout_form).setVisibility(View.GONE);
            view.findViewById(R.id.text_video_pick).setVisibility(View.GONE);
            view.findViewById(R.id.btn_zan).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    HashMap<String, Object> map = new HashMap<>();
                    map.put("studentId", studentId);
                    map.put("enrollId", enrollId);
                    doAsyncCommnad(BabyEvaluationService.class, BabyEvaluationService.EVALUATION_ZAN_ADD, map);
                }
            });
            loadGrid();
        } else {
            initToolbar(getString(R.string.title_evaluation_sign_up));
            setMenu();
            String state;
            // TO_SIGN_UP reads the serialized EvaluationBabyInfo; any other form mode reads the
            // three ids as separate string extras.
            if (BabyEvaluationFragment.TO_SIGN_UP.equals(intent.getStringExtra(BabyEvaluationFragment.MODULE_TO))) {
                EvaluationBabyInfo babyInfo = (EvaluationBabyInfo) intent.getSerializableExtra("babyInfo");
                studentId = babyInfo.getSid();
                enrollId = babyInfo.getEid();
                schoolCode = babyInfo.getSchoolCode();
            } else {
                studentId = intent.getStringExtra("studentId");
                enrollId = intent.getStringExtra("enrollId");
                schoolCode = intent.getStringExtra("schoolCode");
            }
            state = intent.getStringExtra("state");
            // Only enrollId is turned from null into an empty string here.
            if (enrollId == null) {
                enrollId = "";
            }
            view.findViewById(R.id.layout_zan).setVisibility(View.GONE);
            // State "1" shows the withdraw button; show checks this again against the state the
            // server returns.
            btnRevert.setVisibility("1".equals(state) ? View.VISIBLE : View.GONE);
            // 点照片去掉这张
            gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                    // The adapter shows pictures directly, so the grid position is the list index;
                    // removing an item works the same for a server id or a local path.
                    pictures.remove(position);
                    adapter.notifyDataSetChanged();
                }
            });
            view.findViewById(R.id.btn_add_image).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent pick = new Intent(Intent.ACTION_PICK, null);
                    pick.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
                    startActivityForResult(pick, REQUEST_CODE_PICK_IMAGE);
                }
            });
            btnRevert.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    new AlertDialog.Builder(getActivity()).setMessage(R.string.text_evaluation_revert_confirm)
                            .setPositiveButton(R.string.widget_dialog_ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    HashMap<String, Object> map = new HashMap<>();
                                    map.put("studentId", studentId);
                                    map.put("enrollId", enrollId);
                                    doAsyncCommnad(BabyEvaluationService.class, BabyEvaluationService.EVALUATION_BABY_SIGNUP_REVERT, map);
                                }
                            })
                            .setNegativeButton(R.string.widget_dialog_cancel, null).show();
                }
            });
            HashMap<String, Object> map = new HashMap<>();
            map.put("studentId", studentId);
            map.put("enrollId", enrollId);
            // Loads the current entry so that show fills the form.
            doAsyncCommnad(BabyEvaluationService.class, BabyEvaluationService.EVALUATION_BABY_SIGNUP_NAME, map);
        }
        return view;
    }

    private void loadGrid() {
        HashMap<String, Object> map = new HashMap<>();
        map.put("enrollId", enrollId);
        doAsyncCommnad(BabyEvaluationService.class, BabyEvaluationService.EVALUATION_BABY_SIGNUP_GRID, map);
    }

    /**
     * 显示一个报名：详情用文字，表单填进输入框
     */
    private void show(EvaluationBabyInfo info) {
        textName.setText(info.getName());
        edtName.setText(info.getName());
        // classId is a 1-based grade and the spinner position is 0-based. For example, "3" selects
        // position 2 and appends that item's text to the school name; a blank classId gives 0,
        // which leaves the spinner unchanged.
        int grade = StringUtil.isBlank(info.getClassId()) ? 0 : Integer.parseInt(info.getClassId());
        String school = info.getSchoolName() == null ? "" : info.getSchoolName();
        textSchool.setText(grade > 0 ? school + " " + spnGrade.getAdapter().getItem(grade - 1) : school);
        if (grade > 0) {
            spnGrade.setSelection(grade - 1);
        }
        textZan.setText(info.getClickCount());
        studentId = info.getSid();
        enrollId = info.getEid() == null ? "" : info.getEid();
        // The withdraw button appears only in form mode, and only when the server state is "1".
        btnRevert.setVisibility(!grid && "1".equals(info.getState()) ? View.VISIBLE : View.GONE);
        pictures.clear();
        if (!StringUtil.isBlank(info.getFileIds())) {
            // The server ids replace the whole list, including local picks that were not yet
            // committed; for example, "a,b" gives two entries.
            pictures.addAll(Arrays.asList(info.getFileIds().split(",")));
        }
        adapter.notifyDataSetChanged();
        videoId = info.getVideoId() == null ? "" : info.getVideoId();
        // Without a server thumbnail, the image already shown is kept.
        if (!StringUtil.isBlank(info.getVideoImg())) {
            imageVideo.setImageUrl(String.format(NetRequest.smallImageUrl, info.getVideoImg()));
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (Activity.RESULT_OK == resultCode && data != null) {
            // A URI that cannot be resolved to a path is ignored for both request codes.
            String path = FileUtils.getPathFromUri(getActivity(), data.getData());
            if (path != null && REQUEST_CODE_PICK_IMAGE == requestCode) {
                pictures.add(path);
                adapter.notifyDataSetChanged();
            } else if (path != null && REQUEST_CODE_PICK_VIDEO == requestCode) {
                // 视频缩略图存到缩略图目录，和视频一起上传
                Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(path, MediaStore.Images.Thumbnails.MINI_KIND);
                String name = String.valueOf(System.currentTimeMillis());
                File thumbnail = new File(FileUtils.getDir(FileUtils.ImageType.THUMBNAIL), name + ".JPEG");
                try {
                    // A video with no readable frame jumps to the catch block, so videoPath and
                    // thumbnailName keep their earlier values and a toast is shown.
                    if (bitmap == null) {
                        throw new IOException("no frame: " + path);
                    }
                    FileOutputStream out = new FileOutputStream(thumbnail);
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
                    out.close();
                    // The video is accepted only after its thumbnail file has been written.
                    videoPath = path;
                    thumbnailName = name;
                    imageVideo.setImageUrl("file://" + thumbnail.getAbsolutePath());
                } catch (IOException e) {
                    showToast(getString(R.string.text_evaluation_video_unreadable));
                }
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
        // Commit is ignored while an earlier chain is still running.
        if (R.id.main_toolbar_commit == item.getItemId() && !sending) {
            if (StringUtil.isBlank(edtName.getText().toString().trim())) {
                showToast(getString(R.string.text_evaluation_no_name));
            } else if (pictures.isEmpty()) {
                showToast(getString(R.string.text_evaluation_no_picture));
            } else {
                sending = true;
                // 先传新选的照片，再传视频，最后提交报名
                ArrayList<String> list = new ArrayList<>();
                fileIds = "";
                // The picture list is split in two. For example, ["id1", "/x/a.jpg"] gives fileIds
                // "id1" and an upload list of ["/x/a.jpg"].
                for (String picture : pictures) {
                    if (picture.startsWith("/")) {
                        list.add(picture);
                    } else {
                        fileIds += (fileIds.isEmpty() ? "" : ",") + picture;
                    }
                }
                HashMap<String, Object> map = new HashMap<>();
                map.put("list", list);
                // The image upload is sent even when the list is empty, because its reply is what
                // starts the next step.
                doAsyncCommnad(BabyEvaluationService.class, BabyEvaluationService.EVALUATION_IMAGE_UPLOAD, map);
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onExcutedCommand(String commandId, HashMap rtnExtra) {
        // Every reply must carry a boolean "s"; a false value ends any running chain.
        boolean s = (Boolean) rtnExtra.get("s");
        if (!s) {
            // Resetting sending here lets the user try the commit again after a failed step.
            sending = false;
            showToast(String.valueOf(rtnExtra.get("m")));
        } else if (BabyEvaluationService.EVALUATION_BABY_SIGNUP_GRID.equals(commandId)
                || BabyEvaluationService.EVALUATION_BABY_SIGNUP_NAME.equals(commandId)) {
            EvaluationBabySingleResponse response = (EvaluationBabySingleResponse) rtnExtra.get("evaluationBabySingleResponse");
            // The wrapped response has its own success flag and message, separate from the outer
            // "s".
            if (response.getS()) {
                show(response.getBabyInfo());
            } else {
                showToast(response.getM());
            }
        } else if (BabyEvaluationService.EVALUATION_ZAN_ADD.equals(commandId)) {
            showToast(String.valueOf(rtnExtra.get("m")));
            // Reloads the entry so the new like count is shown.
            loadGrid();
        } else if (BabyEvaluationService.EVALUATION_IMAGE_UPLOAD.equals(commandId)) {
            // Non-empty ids are appended; for example, fileIds "id1" plus "id2,id3" gives
            // "id1,id2,id3".
            String ids = rtnExtra.get("d").toString();
            if (!ids.isEmpty()) {
                fileIds += (fileIds.isEmpty() ? "" : ",") + ids;
            }
            HashMap<String, Object> map = new HashMap<>();
            // The video upload is sent even when videoPath is empty, and its reply leads on to the
            // info commit.
            map.put("filePath", videoPath);
            map.put("thumbnailName", thumbnailName);
            doAsyncCommnad(BabyEvaluationService.class, BabyEvaluationService.EVALUATION_VIDEO_UPLOAD, map);
        } else if (BabyEvaluationService.EVALUATION_VIDEO_UPLOAD.equals(commandId)) {
            String id = rtnExtra.get("d").toString();
            // An empty reply keeps the earlier videoId, so an existing video stays attached.
            if (!id.isEmpty()) {
                videoId = id;
                videoPath = "";
            }
            HashMap<String, Object> map = new HashMap<>();
            map.put("studentId", studentId);
            map.put("fileIds", fileIds);
            map.put("videoId", videoId);
            // Converts the 0-based spinner position back to the 1-based classId that show reads;
            // for example, position 2 gives "3".
            map.put("classId", String.valueOf(spnGrade.getSelectedItemPosition() + 1));
            map.put("enrollId", enrollId);
            // For example, "id1,id2" gives "id1".
            map.put("logoId", fileIds.split(",")[0]);// 第一张照片作封面
            map.put("name", edtName.getText().toString().trim());
            map.put("schoolCode", schoolCode);
            doAsyncCommnad(BabyEvaluationService.class, BabyEvaluationService.EVALUATION_INFO_COMMIT, map);
        } else if (BabyEvaluationService.EVALUATION_INFO_COMMIT.equals(commandId)) {
            showToast(String.valueOf(rtnExtra.get("m")));
            // A successful commit closes the screen.
            getActivity().finish();
        } else if (BabyEvaluationService.EVALUATION_BABY_SIGNUP_REVERT.equals(commandId)) {
            EvaluationBabySingleResponse response = (EvaluationBabySingleResponse) rtnExtra.get("evaluationBabySingleResponse");
            showToast(response.getM());
            // The screen closes only when the wrapped response reports success; otherwise only its
            // message is shown.
            if (response.getS()) {
                getActivity().finish();
            }
        }
    }
}
