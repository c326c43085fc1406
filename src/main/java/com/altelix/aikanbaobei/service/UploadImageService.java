/*
 * Uploads the single local file named by the "filePath" parameter to the image endpoint, using
 * NetRequest's put-upload helper. Extra form fields are a timestamp "filename" plus "flag" and
 * "schoolCode", each copied only when present. The server reply is checked with needReLogin, and
 * when that returns false the reply's JSON map is broadcast back under the caller's stamp. Network
 * errors broadcast s=false with a localized message, and other command ids do nothing here.
 */
package com.altelix.aikanbaobei.service;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.altelix.aikanbaobei.R;
import com.altelix.aikanbaobei.network.NetRequest;
import com.altelix.aikanbaobei.util.GsonUtil;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * 上传一张图片（头像、学校、食谱等），结果 d 为文件 id 列表
 */
public class UploadImageService extends ReLoginService {

    public static final String UPLOAD_IMAGE = "uploadImage";

    public UploadImageService() {
        super("UploadImageService");
    }

    @Override
    protected void executeCommand(final String cmdId, HashMap params, final long stamp) {
        super.executeCommand(cmdId, params, stamp);
        if (UPLOAD_IMAGE.equals(cmdId)) {
            // "filePath" is required; calling toString on a missing entry throws.
            File file = new File(params.get("filePath").toString());
            Map<String, File> files = new HashMap<>();
            // The map holds one entry, keyed by the file's own name.
            files.put(file.getName(), file);
            Map<String, String> param = new HashMap<>();
            // The "filename" field is the current time in milliseconds, written as a decimal
            // string.
            param.put("filename", "" + System.currentTimeMillis());
            if (params.get("flag") != null) {
                param.put("flag", params.get("flag").toString());
            }
            if (params.get("schoolCode") != null) {
                param.put("schoolCode", params.get("schoolCode").toString());
            }
            NetRequest.addPutUploadFileRequest(getApplicationContext(), NetRequest.baseUrl + "/uploadImg/file.do",
                    files, param, new Response.Listener<String>() {
                        @Override
                        public void onResponse(String s) {
                            // When needReLogin returns true, this callback sends no broadcast of
                            // its own.
                            if (!needReLogin(s, cmdId, params, stamp)) {
                                returnMsgActivity(cmdId, GsonUtil.getHashMap(s), stamp);
                            }
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError volleyError) {
                            HashMap<String, Object> map = new HashMap<>();
                            map.put("s", false);
                            map.put("m", getResources().getString(R.string.error_fail_network));
                            returnMsgActivity(cmdId, map, stamp);
                        }
                    });
        }
    }
}
