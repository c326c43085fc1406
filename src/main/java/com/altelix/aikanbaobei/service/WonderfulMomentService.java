/*
 * Turns each Wonderful Moments command id into one HTTP call to the server and answers the caller
 * through returnMsgActivity with the same cmdId and stamp it was given. Every branch replies with
 * a map whose "s" key marks success and whose "m" key, on failure, carries a message. Server JSON
 * is either parsed into a response model or copied into a map, and request parameters are often
 * echoed back so the receiver knows which post or comment the answer concerns. The upload branch
 * compresses the images before sending and deletes the compressed copies once it has answered.
 */
package com.altelix.aikanbaobei.service;

import android.util.Log;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.altelix.aikanbaobei.R;
import com.altelix.aikanbaobei.models.response.WonderfulMomentRebackResponse;
import com.altelix.aikanbaobei.models.response.WonderfulMomentResponse;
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

/**
 * 精彩一刻service
 */
public class WonderfulMomentService extends ReLoginService {

    /**
     * Expects an ArrayList of local image paths under "list"; on success "d" holds the server's
     * saved names joined by commas.
     */
    public static final String UPLOAD_FILE_MUTIPART = "UPLOAD_FILE_MUTIPART"; // 上传分享的图片
    /**
     * Expects "pageNo", "sCode" and "fDate" params; the reply carries a parsed
     * WonderfulMomentResponse under "momentResponse".
     */
    public static final String TOPIC_LIST_REMOTE = "TOPIC_LIST_REMOTE"; // 话题列表、瞬间分享
    /**
     * Expects "tid"; the reply carries the parsed comments under "rebackResponse".
     */
    public static final String REBACK_LIST_REMOTE = "REBACK_LIST_REMOTE"; // 评论列表
    /**
     * Hits the same endpoint as REBACK_LIST_REMOTE but parses with the date-aware Gson and echoes
     * "tid".
     */
    public static final String REBACK_LIST_MORE = "REBACK_LIST_MORE"; // 加载更多评论列表

    /**
     * Expects "tid"; the server map is returned with "tid" added.
     */
    public static final String CLICK_ZAN = "CLICK_ZAN"; // 点赞
    /**
     * Expects "rid" for the URL and "tid", which is only echoed back.
     */
    public static final String DELETE_REBACK = "DELETE_REBACK"; // 删除评论
    public static final String DELETE_TOPIC = "DELETE_TOPIC"; // 删除话题
    /**
     * Expects "tid", "content", "sCode", "target" and "targetName".
     */
    public static final String DO_REBACK = "DO_REBACK"; // 写评论
    /**
     * Expects "content", "fileIds", "sCode", "sName" and "f".
     */
    public static final String TOPIC_PUBLISH = "TOPIC_PUBLISH"; // 发布瞬间分享


    public WonderfulMomentService() {
        super("WonderfulMomentService");
    }

    @Override
    protected void executeCommand(final String cmdId, final HashMap params, final long stamp) {
        // The superclass runs first for every command, before any branch here is chosen.
        super.executeCommand(cmdId, params, stamp);

        // The branches are tried in order by string equality; a cmdId matching none of them gets
        // no request and no reply from this method.
        if (TOPIC_LIST_REMOTE.equals(cmdId)) { // 话题列表、瞬间分享
            // Each value goes through toString(), so a missing key throws NullPointerException
            // before any request is made; values are inserted into the query without URL encoding.
            String targetUrl = String.format(NetRequest.baseUrl + "/show/spontaneous/moments/info.do?pageNo=%s&sCode=%s&fDate=%s",
                    params.get("pageNo").toString(), params.get("sCode").toString(), params.get("fDate").toString());

            NetRequest.getJsonObjectRequest(this, targetUrl, new NetWorkListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // Every GET branch answers a network error with the same shape: "s" false plus
                    // the localized network-failure text.
                    error.printStackTrace();
                    HashMap<String,Object> error2 = new HashMap<>();
                    error2.put("s",false);
                    error2.put("m",getResources().getString(R.string.error_fail_network));
                    returnMsgActivity(cmdId,error2,stamp);
                }

                @Override
                public void response(Object response) {
                    Log.e("mm",response.toString());
                    // Parsed with GsonUtil's date-format Gson, so date fields in the JSON become
                    // the model's date types.
                    WonderfulMomentResponse momentResponse = GsonUtil.getDateFormat().fromJson(response.toString(),WonderfulMomentResponse.class);

                    HashMap<String,Object> info = new HashMap<>();
                    info.put("s",true);
                    info.put("momentResponse",momentResponse);

                    returnMsgActivity(cmdId,info,stamp);
                }
            });

        } else if (REBACK_LIST_REMOTE.equals(cmdId)) { //评论列表
            // The post id from "tid" is sent as the smId query value.
            String targetUrl = NetRequest.baseUrl + "/show/all/reback/posts/record.do?smId=" + params.get("tid").toString();
            NetRequest.getJsonObjectRequest(this, targetUrl, new NetWorkListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    error.printStackTrace();
                    HashMap<String,Object> error2 = new HashMap<>();
                    error2.put("s",false);
                    error2.put("m",getResources().getString(R.string.error_fail_network));
                    returnMsgActivity(cmdId,error2,stamp);
                }

                @Override
                public void response(Object response) {
                    // Parsed with a plain Gson, unlike REBACK_LIST_MORE, which uses GsonUtil's
                    // date-format instance.
                    WonderfulMomentRebackResponse rebackResponse = new Gson().fromJson(response.toString(),WonderfulMomentRebackResponse.class);

                    HashMap<String,Object> info = new HashMap<>();
                    info.put("s",true);
                    info.put("rebackResponse",rebackResponse);
                    returnMsgActivity(cmdId,info,stamp);
                }
            });
        } else if (CLICK_ZAN.equals(cmdId)) { // 点赞
            String targetUrl = NetRequest.baseUrl + "/add/posts/" + params.get("tid").toString() + "/click/like.do";
            NetRequest.getJsonObjectRequest(this, targetUrl, new NetWorkListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    error.printStackTrace();
                    HashMap<String,Object> error2 = new HashMap<>();
                    error2.put("s",false);
                    error2.put("m",getResources().getString(R.string.error_fail_network));
                    returnMsgActivity(cmdId,error2,stamp);
                }

                @Override
                public void response(Object response) {
                    // The server's own keys, such as "s" and "m", pass through unchanged; "tid" is
                    // added so the receiver can update the matching post.
                    HashMap info = GsonUtil.getHashMap(response.toString());
                    info.put("tid",params.get("tid").toString());
                    returnMsgActivity(cmdId,info,stamp);
                }
            });
        } else if (DELETE_REBACK.equals(cmdId)) { // 删除评论
            // The comment id goes into the path; "tid" is not sent and serves only for the echo in
            // the reply.
            String targetUrl = NetRequest.baseUrl + "/del/reback/posts/" + params.get("rid").toString() +
                    "/record.do";
            NetRequest.getJsonObjectRequest(this, targetUrl, new NetWorkListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    error.printStackTrace();
                    HashMap<String,Object> error2 = new HashMap<>();
                    error2.put("s",false);
                    error2.put("m",getResources().getString(R.string.error_fail_network));
                    returnMsgActivity(cmdId,error2,stamp);
                }

                @Override
                public void response(Object response) {
                    HashMap info = GsonUtil.getHashMap(response.toString());
                    // Both ids are echoed so the receiver can find the deleted comment inside its
                    // post.
                    info.put("tid",params.get("tid").toString());
                    info.put("rid",params.get("rid").toString());
                    returnMsgActivity(cmdId,info,stamp);
                }
            });
        } else if (DELETE_TOPIC.equals(cmdId)) { // 删除话题
            // The post id goes into the path, then the server map is returned with "tid" added.
            String targetUrl = NetRequest.baseUrl + "/del/posts/" + params.get("tid").toString() +
                    "/record.do";
            NetRequest.getJsonObjectRequest(this, targetUrl, new NetWorkListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    error.printStackTrace();
                    HashMap<String,Object> error2 = new HashMap<>();
                    error2.put("s",false);
                    error2.put("m",getResources().getString(R.string.error_fail_network));
                    returnMsgActivity(cmdId,error2,stamp);
                }

                @Override
                public void response(Object response) {
                    HashMap info = GsonUtil.getHashMap(response.toString());
                    info.put("tid",params.get("tid").toString());
                    returnMsgActivity(cmdId,info,stamp);
                }
            });
        } else if (REBACK_LIST_MORE.equals(cmdId)) { // 加载更多评论列表
            // Same URL as REBACK_LIST_REMOTE; only the parser and the added "tid" differ.
            String targetUrl = NetRequest.baseUrl + "/show/all/reback/posts/record.do?smId=" + params.get("tid").toString();
            NetRequest.getJsonObjectRequest(this, targetUrl, new NetWorkListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    error.printStackTrace();
                    HashMap<String,Object> error2 = new HashMap<>();
                    error2.put("s",false);
                    error2.put("m",getResources().getString(R.string.error_fail_network));
                    returnMsgActivity(cmdId,error2,stamp);
                }

                @Override
                public void response(Object response) {
                    WonderfulMomentRebackResponse rebackResponse = GsonUtil.getDateFormat().fromJson(response.toString(),WonderfulMomentRebackResponse.class);

                    HashMap<String,Object> info = new HashMap<>();
                    info.put("s",true);
                    info.put("tid",params.get("tid").toString());
                    info.put("rebackResponse",rebackResponse);

                    returnMsgActivity(cmdId,info,stamp);
                }
            });
        } else if (DO_REBACK.equals(cmdId)) { // 写评论
            // Only "content" and "targetName" are Base64-encoded before insertion; "tid", "sCode"
            // and "target" (sent as arguedId) go in raw.
            String targetUrl = String.format(NetRequest.baseUrl + "/add/reback/posts/record.do?smId=%s&content=%s&sCode=%s&arguedId=%s&arguedName=%s",
                    params.get("tid").toString(), Base64.encodeFromDefaultString(params.get("content").toString()), params.get("sCode").toString(), params.get("target").toString(),
                    Base64.encodeFromDefaultString(params.get("targetName").toString()));
            NetRequest.getJsonObjectRequest(this, targetUrl, new NetWorkListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    error.printStackTrace();
                    HashMap<String,Object> error2 = new HashMap<>();
                    error2.put("s",false);
                    error2.put("m",getResources().getString(R.string.error_fail_network));
                    returnMsgActivity(cmdId,error2,stamp);
                }

                @Override
                public void response(Object response) {
                    Log.e("TTT",response.toString());

                    // The echoed "content" and "targetName" are the original unencoded strings
                    // from params, so the receiver can show the new comment without decoding.
                    HashMap info = GsonUtil.getHashMap(response.toString());
                    info.put("tid",params.get("tid").toString());
                    info.put("target",params.get("target").toString());
                    info.put("targetName",params.get("targetName").toString());
                    info.put("content",params.get("content").toString());
                    returnMsgActivity(cmdId,info,stamp);
                }
            });
        } else if (UPLOAD_FILE_MUTIPART.equals(cmdId)) {
            // Unchecked cast; a "list" value that is not an ArrayList throws ClassCastException
            // here.
            ArrayList<String> pathList = (ArrayList<String>)params.get("list");

            final Map<String,File> files = new HashMap<>();
            // Each path is compressed into the COMPRESS directory under a name built from the
            // current time in milliseconds; the numeric arguments are passed to compressFile
            // as-is.
            for(int i=0;i<pathList.size();i++){
                File compressFile = FileUtils.compressFile(pathList.get(i), FileUtils.getDir( FileUtils.ImageType.COMPRESS)
                        + File.separator + System.currentTimeMillis()
                        + ".JPEG", 720, 1280, 70);
                // The map key is the compressed file's name, so the uploaded part names follow the
                // generated names.
                files.put(compressFile.getName(), compressFile);
            }

            String targetUrl = NetRequest.baseUrl + "/uploadImg/file.do";
            Map<String,String> param = new HashMap<>();
            // The "filename" form field is the current time in milliseconds, as a string.
            param.put("filename",System.currentTimeMillis()+"");
            // Uses Volley listeners directly, so the raw string response arrives here and is
            // checked for re-login before anything is parsed.
            NetRequest.addPutUploadFileRequest(getApplicationContext(), targetUrl, files, param, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {

                    // When needReLogin returns true, this callback returns at once: no reply is
                    // sent and the compressed files are not deleted here.
                    if (needReLogin(response, cmdId, params, stamp)) {
                        return;
                    }

                    HashMap info = new HashMap<>();
                    try {
                        JSONObject obj = new JSONObject(response);
                        // Boolean.valueOf yields true only for "true" in any letter case; any
                        // other value takes the else path.
                        Boolean s = Boolean.valueOf(obj.getString("s"));

                        if (s) {
                            JSONArray saveName = obj.getJSONArray("d");
                            // JSONArray.toString gives the names quoted inside brackets, e.g.
                            // ["a.jpg","b.jpg"]; stripping quotes, brackets and spaces leaves
                            // "a.jpg,b.jpg". Spaces inside a name are removed as well.
                            if (saveName.length() > 0) {
                                // 在名字周围添加了[]符号, 后去掉
                                String name = saveName.toString()
                                        .replace("\"", "")
                                        .replace("[", "")
                                        .replace("]", "")
                                        .replace(" ", "");

                                // 合并上传成功的文件的全名(带服务器的文件名)
                                info.put("s", true);
                                info.put("d", name);
                            } else {
                                // A successful response with an empty "d" array is still reported
                                // as a failed upload.
                                info.put("s", false);
                                info.put("m", "上传失败");
                            }
                        } else {
                            // When "s" is not true, the whole server JSON becomes the reply map,
                            // so its own "m" reaches the receiver.
                            info = GsonUtil.getHashMap(response);
                        }
                    } catch (Exception e) {
                        info.put("s", false);
                        info.put("m", "上传失败");
                        e.printStackTrace();
                    }

                    returnMsgActivity(cmdId, info, stamp);

                    // Runs after the reply on every parsed path, so compressed copies do not pile
                    // up between uploads.
                    FileUtils.deleteCompressFiles(getApplicationContext());
                }

            }, new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {

                    // Logs only the error text, unlike the GET branches, which print a stack
                    // trace.
                    Log.e("errorr", error.toString());

                    HashMap<String, Object> info = new HashMap<String, Object>();
                    info.put("s", false);
                    // A fixed network-error string is used here instead of the
                    // R.string.error_fail_network resource used by the GET branches.
                    info.put("m", "网络连接错误");
                    returnMsgActivity(cmdId, info, stamp);

                    // The error path clears the compressed files too, so a failed upload leaves
                    // none behind.
                    FileUtils.deleteCompressFiles(getApplicationContext());
                }
            });
        } else if (TOPIC_PUBLISH.equals(cmdId)) {
            // "content" and "sName" are Base64-encoded; "fileIds", "sCode" and "f" are inserted as
            // given.
            String targetUrl = String.format(NetRequest.baseUrl + "/add/spontaneous/moments/info.do?content=%s&fileIds=%s&sCode=%s&sName=%s&f=%s",
                    Base64.encodeFromDefaultString(params.get("content").toString()), params.get("fileIds").toString(), params.get("sCode").toString(),
                    Base64.encodeFromDefaultString(params.get("sName").toString()), params.get("f").toString());
            NetRequest.getJsonObjectRequest(this, targetUrl, new NetWorkListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    error.printStackTrace();
                    HashMap<String,Object> error2 = new HashMap<>();
                    error2.put("s",false);
                    error2.put("m",getResources().getString(R.string.error_fail_network));
                    returnMsgActivity(cmdId,error2,stamp);
                }

                @Override
                public void response(Object response) {
                    // The server map is returned unchanged, with no request values echoed back.
                    HashMap info = GsonUtil.getHashMap(response.toString());
                    returnMsgActivity(cmdId,info,stamp);
                }
            });
        }
    }
}
