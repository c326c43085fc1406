/*
 * Holds one bitmap to send as a form file part under a field name and file name, always labelled
 * image/jpeg.
 */
package com.altelix.aikanbaobei.models;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

/**
 * 表单上传的一张图片
 */
public class FormImage {
    /** 表单字段名 */
    private String mName;
    /** 文件名 */
    private String mFileName;
    private Bitmap mBitmap;

    public FormImage(String name, String fileName, Bitmap bitmap) {
        mName = name;
        mFileName = fileName;
        mBitmap = bitmap;
    }

    public String getName() {
        return mName;
    }

    public String getFileName() {
        return mFileName;
    }

    public String getMime() {
        return "image/jpeg";
    }

    /** JPEG 字节 */
    public byte[] getValue() {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // Compresses anew at quality 80 on every call, so each call costs time and the bytes
        // follow the bitmap's current pixels.
        mBitmap.compress(Bitmap.CompressFormat.JPEG, 80, bos);
        return bos.toByteArray();
    }
}
