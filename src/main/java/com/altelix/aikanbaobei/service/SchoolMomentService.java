/*
 * Runs school-moment commands for the app's screens: the command id picks one HTTP request, built
 * from values in the params map, and each reply is reduced to a HashMap holding "s" (success) plus
 * either data or a message "m". Every reply map goes back through returnMsgActivity with the same
 * cmdId and stamp, so the receiver can match it to its request. The upload command first writes
 * compressed copies of the chosen images, sends them in one upload request and removes the copies
 * once a result is delivered. The other commands (add, list, delete, like) each make one request
 * through NetRequest.getJsonObjectRequest. Any other cmdId gets no reply from this class.
 */
package com.altelix.aikanbaobei.service;

import android.util.Log;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.altelix.aikanbaobei.R;
import com.altelix.aikanbaobei.models.response.SchoolMomentResponse;
import com.altelix.aikanbaobei.network.NetRequest;
import com.altelix.aikanbaobei.util.Base64;
import com.altelix.aikanbaobei.util.FileUtils;
import com.altelix.aikanbaobei.util.GsonUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class SchoolMomentService extends ReLoginService {

    public static final String UPLOAD_FILE_SCHOOL_MOMENT = "UPLOAD_FILE_SCHOOL_MOMENT";
    public static final String SCHOOL_MOMENT_ADD = "SCHOOL_MOMENT_ADD";
    public static final String SCHOOL_MOMENT_LIST_REMOTE = "SCHOOL_MOMENT_LIST_REMOTE";
    public static final String SCHOOL_MOMENT_DELETE = "SCHOOL_MOMENT_DELETE";
    public static final String SCHOOL_MOMENT_CLICK_ZAN = "SCHOOL_MOMENT_CLICK_ZAN";

    public SchoolMomentService() {
        super("SchoolMomentService");
    }

    @Override
    protected void executeCommand(final String cmdId, HashMap params, final long stamp) {
        // The base class's handling runs before the dispatch below, for every command id.
        super.executeCommand(cmdId, params, stamp);
        if (UPLOAD_FILE_SCHOOL_MOMENT.equals(cmdId)) {
            //上传动态图片
            ArrayList<String> list = (ArrayList<String>) params.get("list");
            Map<String, File> files = new HashMap<>();
            for (int i = 0; i < list.size(); i++) {
                // Each copy is named from the current millis plus its index i, for example
                // <millis>_0.JPEG and <millis>_1.JPEG. Two images compressed in the same
                // millisecond therefore still get distinct names, and distinct keys in the files
                // map.
                File file = FileUtils.compressFile(list.get(i), FileUtils.getDir(FileUtils.ImageType.COMPRESS) + File.separator + System.currentTimeMillis() + "_" + i + ".JPEG", 720, 1280, 70);
                files.put(file.getName(), file);
            }
            String url = NetRequest.baseUrl + "/uploadImg/page3.do";

            Map<String, String> param = new HashMap<>();
            // The only extra form field is a filename made from the current time in millis.
            param.put("filename", "" + System.currentTimeMillis());
            NetRequest.addPutUploadFileRequest(getApplicationContext(), url, files, param, new Response.Listener<String>() {
                @Override
                public void onResponse(String s) {
                    // When needReLogin reports true, this listener sends no result and deletes no
                    // compressed copies.
                    if (!needReLogin(s, cmdId, params, stamp)) {
                        HashMap map = new HashMap();
                        try {
                            JSONObject jObject = new JSONObject(s);
                            // Boolean.valueOf gives true only for the text "true", in any letter
                            // case; any other value takes the server-error branch.
                            boolean suc = Boolean.valueOf(jObject.getString("s"));
                            if (suc) {
                                JSONArray jarray = jObject.getJSONArray("d");
                                if (jarray.length() > 0) {
                                    // The id array is flattened into a comma-joined string by
                                    // stripping quotes, brackets and spaces. For example,
                                    // ["12","34"] becomes 12,34. Any space inside an id is
                                    // stripped as well.
                                    String str = jarray.toString().replace("\"", "").replace("[", "").replace("]", "").replace(" ", "");
                                    map.put("s", true);
                                    map.put("d", str);
                                } else {
                                    map.put("s", false);
                                    map.put("m", "上传失败");
                                }
                            } else {
                                // On a server-side failure, the server's own reply map is passed
                                // back unchanged.
                                map = GsonUtil.getHashMap(s);
                            }
                        } catch (Exception e) {
                            map.put("s", false);
                            map.put("m", "上传失败");
                            e.printStackTrace();
                        }
                        SchoolMomentService.this.returnMsgActivity(cmdId, map, stamp);
                        // The compressed copies are deleted only after the result has been
                        // returned, on both the success path and the error path.
                        FileUtils.deleteCompressFiles(getApplicationContext());
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {
                    Log.e("errorr", volleyError.toString());
                    HashMap<String, Object> map = new HashMap<>();
                    map.put("s", false);
                    map.put("m", "网络连接错误");
                    SchoolMomentService.this.returnMsgActivity(cmdId, map, stamp);
                    FileUtils.deleteCompressFiles(getApplicationContext());
                }
            });
        } else if (SCHOOL_MOMENT_ADD.equals(cmdId)) {
            //添加动态请求
            String urlDif = "";
            // "from" picks the endpoint. Any value other than "notice" or "moment" leaves urlDif
            // empty, so the query string follows baseUrl directly. A missing "from" throws.
            if ("notice".equals(params.get("from").toString())) {
                urlDif = "/add/notice/info.do?";
            } else if ("moment".equals(params.get("from").toString())) {
                urlDif = "/add/school/campus/style/info.do?";
            }
            // Only title, content and sName are Base64-encoded; fileIds, sCode, classIds and
            // roleType are inserted as they are. Because baseUrl and urlDif become part of the
            // format string, a '%' in either of them would be read as a format specifier. Every
            // one of the seven keys must be present, or toString throws.
            String url = String.format(NetRequest.baseUrl + urlDif + "title=%s&content=%s&fileIds=%s&sCode=%s&sName=%s&classIds=%s&roleType=%s", Base64.encodeFromDefaultString(params.get("title").toString()),
                    Base64.encodeFromDefaultString(params.get("content").toString()), params.get("fileIds").toString(), params.get("sCode").toString(),
                    Base64.encodeFromDefaultString(params.get("sName").toString()), params.get("classIds").toString(), params.get("roleType").toString());
            NetRequest.getJsonObjectRequest(this, url, new NetWorkListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {
                    volleyError.printStackTrace();
                    HashMap hashMap = new HashMap();
                    hashMap.put("s", false);
                    hashMap.put("m", getResources().getString(R.string.error_fail_network));
                    returnMsgActivity(cmdId, hashMap, stamp);
                }

                @Override
                public void response(Object o) {
                    // The reply is passed on as a map, without checking its "s" value.
                    HashMap hashMap = GsonUtil.getHashMap(o.toString());
                    returnMsgActivity(cmdId, hashMap, stamp);
                }
            });
        } else if (SCHOOL_MOMENT_LIST_REMOTE.equals(cmdId)) {
            //请求动态列表
            String url = String.format(NetRequest.baseUrl + "/show/school/campus/style/info.do?pageNo=%s&sCode=%s&fDate=%s", params.get("pageNo").toString(), params.get("sCode").toString(), params.get("fDate").toString());
            // pageNo, sCode and fDate must all be present in params, because toString on a missing
            // value throws before the request is sent.
            NetRequest.getJsonObjectRequest(SchoolMomentService.this, url, new NetWorkListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {
                    volleyError.printStackTrace();
                    HashMap hashMap = new HashMap();
                    hashMap.put("s", false);
                    hashMap.put("m", getResources().getString(R.string.error_fail_network));
                    returnMsgActivity(cmdId, hashMap, stamp);
                }

                @Override
                public void response(Object o) {
                    Log.e("mm", o.toString());
                    // The reply is parsed into a SchoolMomentResponse with the date-aware Gson
                    // from GsonUtil.getDateFormat(). The result map's "s" is then set to true
                    // whatever the server's own status was.
                    SchoolMomentResponse schoolMomentResponse = GsonUtil.getDateFormat().fromJson(o.toString(), SchoolMomentResponse.class);
                    HashMap hashMap = new HashMap();
                    hashMap.put("s", true);
                    hashMap.put("schoolMomentResponse", schoolMomentResponse);
                    returnMsgActivity(cmdId, hashMap, stamp);
                }
            });
        } else if (SCHOOL_MOMENT_DELETE.equals(cmdId)) {
            // The moment id (tid) is placed in the URL path, between /del/campus/style/ and
            // /record.do.
            String url = NetRequest.baseUrl + "/del/campus/style/" + params.get("tid").toString() + "/record.do";
            NetRequest.getJsonObjectRequest(this, url, new NetWorkListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {
                    volleyError.printStackTrace();
                    HashMap hashMap = new HashMap();
                    hashMap.put("s", false);
                    hashMap.put("m", getResources().getString(R.string.error_fail_network));
                    returnMsgActivity(cmdId, hashMap, stamp);
                }

                @Override
                public void response(Object o) {
                    HashMap hashMap = GsonUtil.getHashMap(o.toString());
                    // tid is copied into the reply so the receiver can tell which moment was
                    // deleted.
                    hashMap.put("tid", params.get("tid").toString());
                    returnMsgActivity(cmdId, hashMap, stamp);
                }
            });
        } else if (SCHOOL_MOMENT_CLICK_ZAN.equals(cmdId)) {
            // A like uses the same tid-in-path scheme as delete, ending in /click/like.do.
            String url = NetRequest.baseUrl + "/add/cs/" + params.get("tid").toString() + "/click/like.do";
            NetRequest.getJsonObjectRequest(this, url, new NetWorkListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {
                    volleyError.printStackTrace();
                    HashMap hashMap = new HashMap();
                    hashMap.put("s", false);
                    hashMap.put("m", getResources().getString(R.string.error_fail_network));
                    returnMsgActivity(cmdId, hashMap, stamp);
                }

                @Override
                public void response(Object o) {
                    HashMap hashMap = GsonUtil.getHashMap(o.toString());
                    // As with delete, tid is echoed back so the receiver knows which moment the
                    // like result concerns.
                    hashMap.put("tid", params.get("tid").toString());
                    returnMsgActivity(cmdId, hashMap, stamp);
                }
            });
        }
    }
}
