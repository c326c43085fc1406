/*
 * Local file helpers used around image upload. They create folders under the app's directory on
 * external storage, downscale an image to JPEG before sending, clear those compressed copies, and
 * turn a picker Uri into a file path. When the normal route yields nothing, compressFile and
 * getPathFromUri both fall back to a byte copy through the private copy helper, so callers still
 * get a file.
 */
package com.altelix.aikanbaobei.util;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 本地文件：应用目录、图片压缩、从 Uri 取文件路径
 */
public class FileUtils {

    public enum ImageType {
        /** 上传前压缩的图片 */
        COMPRESS,
        /** 视频缩略图 */
        THUMBNAIL
    }

    /**
     * 应用在存储卡上的子目录（末尾带分隔符），不存在时创建
     */
    public static String getDir(String name) {
        // mkdirs does nothing when the folder already exists, and its result is not checked.
        File dir = new File(Environment.getExternalStorageDirectory(), "aikanbaobei" + File.separator + name);
        dir.mkdirs();
        return dir.getAbsolutePath() + File.separator;
    }

    public static String getDir(ImageType type) {
        // The lowercased enum name is the folder name, so COMPRESS maps to
        // ".../aikanbaobei/compress/".
        return getDir(type.name().toLowerCase());
    }

    /**
     * 把图片缩到不超过 maxWidth x maxHeight 后按 quality 存成 JPEG；读不出图片时原样复制
     */
    public static File compressFile(String srcPath, String outPath, int maxWidth, int maxHeight, int quality) {
        File out = new File(outPath);
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // With inJustDecodeBounds set, only outWidth and outHeight are filled in and no pixels are
        // decoded.
        BitmapFactory.decodeFile(srcPath, options);
        int sample = 1;
        // The sample doubles while halving once more would still reach a limit. For a 4000x3000
        // image with 1280x1280 limits, 4000/2 = 2000 ≥ 1280 gives sample 2, then 1000 and 750 stop
        // the loop, so the image is decoded at 2000x1500.
        while (options.outWidth / (sample * 2) >= maxWidth || options.outHeight / (sample * 2) >= maxHeight) {
            sample *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        Bitmap bitmap = BitmapFactory.decodeFile(srcPath, options);
        try {
            if (bitmap == null) {
                // When the source cannot be decoded, its bytes are copied unchanged, so the output
                // is not necessarily a JPEG.
                copy(new java.io.FileInputStream(srcPath), out);
            } else {
                OutputStream os = new FileOutputStream(out);
                bitmap.compress(Bitmap.CompressFormat.JPEG, quality, os);
                os.close();
                bitmap.recycle();
            }
        } catch (IOException e) {
            // IO errors are only logged. The returned File is still the intended output path,
            // which may be missing or partly written.
            e.printStackTrace();
        }
        return out;
    }

    /**
     * 删除上传前压缩的图片
     */
    public static void deleteCompressFiles(Context context) {
        // listFiles returns null when the folder cannot be read, and that case is skipped.
        File[] files = new File(getDir(ImageType.COMPRESS)).listFiles();
        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }
    }

    /**
     * 相册等返回的 Uri 对应的本地文件路径；内容提供者不给路径时先复制到缓存目录
     */
    public static String getPathFromUri(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        // For other Uris the media DATA column is queried first. A missing cursor, an empty cursor
        // or a null value falls through to copying.
        Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.Images.Media.DATA}, null, null, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst() && cursor.getString(0) != null) {
                    return cursor.getString(0);
                }
            } finally {
                cursor.close();
            }
        }
        try {
            // The copy is named after the current time in milliseconds and always ends in .jpg,
            // whatever the content is.
            File file = new File(context.getCacheDir(), System.currentTimeMillis() + ".jpg");
            copy(context.getContentResolver().openInputStream(uri), file);
            return file.getAbsolutePath();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Closes both streams when done, including the input passed in, so callers must not use that
     * stream again.
     */
    private static void copy(InputStream in, File out) throws IOException {
        OutputStream os = new FileOutputStream(out);
        try {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                os.write(buffer, 0, n);
            }
        } finally {
            in.close();
            os.close();
        }
    }
}
