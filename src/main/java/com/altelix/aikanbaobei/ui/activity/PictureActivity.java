/*
 * Lets the user take or pick a photo, confirm it and upload it, then returns the server id and
 * local path to the caller as the result. onCreate immediately offers gallery or camera, and
 * onActivityResult turns the choice into filePath and opens an upload prompt. Confirming calls
 * uploadFile, which dispatches an asynchronous "uploadImage" command with the flag and school code
 * from start; its reply is handled in onExcutedCommand. Cancels, failures and a missing network
 * end the activity, either with RESULT_CANCELED or without setting a result.
 */
package com.altelix.aikanbaobei.ui.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.Toast;

import com.altelix.aikanbaobei.network.NetConnectionState;
import com.altelix.aikanbaobei.service.UploadImageService;
import com.altelix.aikanbaobei.util.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class PictureActivity extends BaseActivity {

    private static final int REQUEST_CODE_PICK = 1;
    private static final int REQUEST_CODE_CAPTURE = 2;

    private static final String EXTRA_FLAG = "flag";
    private static final String EXTRA_SCHOOL_CODE = "schoolCode";
    private static final String EXTRA_FILE_PATH = "filePath";

    /**
     * Local path of the image to upload. It is set before the camera launches or after a gallery
     * pick, and saved in onSaveInstanceState so it survives recreation while another app is in
     * front.
     */
    private String filePath = "";

    /**
     * 上传图片的flag,头像：tx ; 校园风景：yxc  校园简介：xxjj
     */
    private String flag = null;
    private String schoolCode = null;
    /**
     * Starts without extras, so flag and schoolCode arrive as null and are sent that way in the
     * upload parameters.
     */
    public static void start(Activity context, int request) {
        Intent intent = new Intent(context, PictureActivity.class);
        context.startActivityForResult(intent, request);
    }
    public static void start(Activity context, int request, String flag) {
        Intent intent = new Intent(context, PictureActivity.class);
        intent.putExtra(EXTRA_FLAG   , flag);
        context.startActivityForResult(intent, request);
    }

    public static void start(Activity context, int request, String flag, String schoolCode) {
        Intent intent = new Intent(context, PictureActivity.class);
        intent.putExtra(EXTRA_FLAG, flag);
        intent.putExtra(EXTRA_SCHOOL_CODE   , schoolCode);
        context.startActivityForResult(intent, request);
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        flag = getIntent().getStringExtra(EXTRA_FLAG);
        schoolCode = getIntent().getStringExtra(EXTRA_SCHOOL_CODE);
        // Restores the camera target path, which was chosen before the camera launched and is not
        // part of the result intent.
        if (savedInstanceState != null) {
            filePath = savedInstanceState.getString(EXTRA_FILE_PATH);
        }

        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle("选择照片来源")
                .setNegativeButton("相册", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        Intent intent = new Intent(Intent.ACTION_PICK, null);
                        intent.setDataAndType(
                                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
                        startActivityForResult(intent, REQUEST_CODE_PICK);
                    }
                })
                .setPositiveButton("拍照", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        // The current time in milliseconds names the file, so each capture gets a
                        // new name under the image directory. That path is handed to the camera as
                        // its output location.
                        String fileName = String.valueOf(new Date().getTime());
                        filePath = FileUtils.getDir("image") + fileName + ".jpg";
                        Uri uri = Uri.fromFile(new File(filePath));
                        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
                        startActivityForResult(intent, REQUEST_CODE_CAPTURE);
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Dismissing the source dialog without a choice counts as cancellation.
                        setResult(RESULT_CANCELED);
                        PictureActivity.this.onBackPressed();
                    }
                })
                .create();
        dialog.show();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(EXTRA_FILE_PATH, filePath);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Any result other than RESULT_OK, such as backing out of the camera or gallery, cancels
        // and closes this activity.
        if (RESULT_OK == resultCode) {
            switch (requestCode) {
                case REQUEST_CODE_PICK:
                    Uri uri = data.getData();
                    // The gallery returns a content URI, which FileUtils turns into a file path
                    // for the upload.
                    filePath = FileUtils.getPathFromUri(this, uri);
                    showAshUpload();
                    break;
                case REQUEST_CODE_CAPTURE:
                    // The camera wrote to the path chosen before launch, so filePath already
                    // points at the photo.
                    showAshUpload();
                    break;
            }
        } else {
            setResult(RESULT_CANCELED);
            finish();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void showAshUpload() {
        final AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle("上传图片")

                .setPositiveButton("上传", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // The upload is dispatched before the progress dialog is created. The
                        // dialog is cancelable, and cancelling it finishes the activity without
                        // setting a result, so the caller sees the default canceled result.
                        uploadFile(filePath);

                        progressDialog = ProgressDialog.show(PictureActivity.this, "", "正在上传", true, true, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                PictureActivity.this.finish();
                            }
                        });
                    }
                })
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        setResult(RESULT_CANCELED);
                        PictureActivity.this.finish();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        dialog.dismiss();
                        finish();
                    }
                })
                .create();
        dialog.show();
    }

    /**
     * Created when an upload is confirmed and dismissed when any command completes. It stays null
     * if no upload was started.
     */
    ProgressDialog progressDialog = null;

    private void uploadFile(String filePath) {
        // Without a connection, the upload is not attempted and the caller gets RESULT_CANCELED.
        boolean boolNet = NetConnectionState.checkNet(this);
        if (!boolNet) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }

        HashMap<String, Object> params = new HashMap<>();
        params.put("filePath", filePath);
        params.put(EXTRA_FLAG   , flag);
        params.put(EXTRA_SCHOOL_CODE, schoolCode);
        // The parameter map uses the keys filePath, flag and schoolCode; onExcutedCommand
        // recognises the reply by the same command id.
        doAsyncCommnad(UploadImageService.class, "uploadImage", params);
    }

    @Override
    protected void onExcutedCommand(String commandId, HashMap rtnExtra) {
        if (progressDialog != null) progressDialog.dismiss();
        // Command ids are compared ignoring case. Any other command only dismisses the progress
        // dialog.
        if ("uploadImage".equalsIgnoreCase(commandId)) {
            if (rtnExtra != null) {

                // The reply map holds a boolean success flag under "s", a list of ids under "d"
                // and a message under "m".
                boolean state = (boolean) rtnExtra.get("s");

                if (state) {
                    ArrayList<String> ids = (ArrayList<String>) rtnExtra.get("d");
                    if (ids != null && ids.size() > 0) {
                        // Only the first returned id is used. It is sent back with the uploaded
                        // path in the RESULT_OK intent.
                        String id = ids.get(0);
                        Intent intent = new Intent();
                        intent.putExtra("id", id);
                        intent.putExtra("filePath", filePath);
                        setResult(RESULT_OK, intent);
                        finish();
                    } else {
                        // A successful reply with no ids is still treated as a failed upload.
                        Toast.makeText(getApplicationContext(), "上传失败", Toast.LENGTH_SHORT).show();
                        setResult(RESULT_CANCELED);
                        finish();
                    }

                } else {
                    Log.e("a", "ddddd");
                    // The message returned in the reply is shown as the toast text.
                    Toast.makeText(getApplicationContext(), rtnExtra.get("m").toString(), Toast.LENGTH_SHORT).show();
                    setResult(RESULT_CANCELED);
                    finish();
                }
            } else {
                // A null reply finishes the activity without setting a result.
                finish();
            }
        }
    }

    /**
     * Resolves a picked image's URI to a file path by reading the MediaStore DATA column of the
     * first row. When the URI text from index 10 onward starts with a particular gallery package
     * name, it returns null without querying.
     */
    public static String selectImage(Context context, Intent data) {
        String picturePath = null;
        Uri selectImage = data.getData();
        if (selectImage != null) {
            String uri = selectImage.toString();
            if (uri.substring(10, uri.length()).startsWith("com.sec.android.gallery3d")) {
                return picturePath;
            }
        }
        String[] filePathColumn = {MediaStore.Images.Media.DATA};
        Cursor cursor = context.getContentResolver().query(selectImage, filePathColumn, null, null, null);
        cursor.moveToFirst();
        int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
        picturePath = cursor.getString(columnIndex);
        cursor.close();
        return picturePath;
    }

    /**
     * Names match the flag values documented on the flag field.
     */
    public enum UploadImageFlag {
        /**
         * 头像
         */
        tx,
        /**
         * 校园风景
         */
        yxc,
        /**
         * 校园简介
         */
        xxjj,
    }


}
