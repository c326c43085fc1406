/*
 * Builds and queues Volley HTTP requests against a server whose URL templates are the static
 * strings, with %s placeholders for callers to fill. Those constants are computed once, when the
 * class loads, from baseUrl, which reads the aikanbaobei.baseUrl system property. Two lazily
 * created, process-wide queues are shared: a plain one for the GET, POST and uploadFile calls, and
 * one built on MultiPartStack used only by the two PUT upload methods. The session id flows
 * through SessionManager. The static GET stores it from a Set-Cookie response header, and every
 * static method sends it back as a JSESSIONID cookie once one is saved. Calls made before any
 * response has supplied it therefore go out without the cookie.
 */
package com.altelix.aikanbaobei.network;

import android.content.Context;
import android.text.TextUtils;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.altelix.aikanbaobei.manager.SessionManager;
import com.altelix.aikanbaobei.models.FormImage;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * 此类用于网络请求，包涵所有的网络请求方式
 */
public class NetRequest {
    /**
     *  baseUrl
     */
    public static String baseUrl = System.getProperty("aikanbaobei.baseUrl", "https://app.example/");
    /**
     * 获取HyInfo的url
     */
    public static String getHyInfo = baseUrl+"/getHyInfo/page.do";
    /**
     * 获取图片url前缀
     */
    public static String myYuanMenuImageUrl = baseUrl + "/common/image/$s";
    /**
     * 根据id获取对应的图片集合
     */
    public static String imageUrl = baseUrl + "/getImgByfid/%s/page.do";

    /**
    *  根据id获取对应的小图片集合
    */
    public static String smallImageUrl = baseUrl + "/getSlImgByfid/%s/page.do";
    /**
     * 登陆url
     */
    public static String login = baseUrl + "/login/%s/%s/page.do?channelId=%s&baiduId=%s&platform=3&deviceCode=%s";
    /**
     * 获取消息通知的appid等信息
     */
    public final static String pushInfo = baseUrl + "push/%s/%s/%s/%s/info.do";

    /**
     * 获取学校介绍信息
     */
    public final static String getSchoolIntroduce = baseUrl + "/qrySchoolIntroduction/%s/school.do";

    /**
     * 修改学校介绍信息
     */
    public final static String editSchoolIntroduce = baseUrl + "/addSchoolIntroduction/%s/school.do?introduction=%s&fileid=%s";

    /**
     * 监控信息查询
     */
    public final static String monitorQuery = baseUrl + "qryVideoInfo/%s/%s/video.do?studentId=%s";

    /**
     * 查询开放视频
     */
    public final static String qryOpenVideoInfo = baseUrl + "/qryOpenVideoInfo/%s/school.do";

    /**
     * 查询开放视频的地址
     */
    public final static String qryOpenVideo = baseUrl + "/qryOpenVideo/%s/school.do";

    /**
     * 通过用户id取得学校信息
     */
    public final static String qrySchoolByUid = baseUrl + "/qrySchoolByUid/%s/school.do";

    /**
     * 通过家长id取得孩子信息
     */
    public final static String qryChildByPid = baseUrl + "/qryChildByPid/%s/school.do";

    /**
     * 退出学校
     */
    public final static String quitSchool = baseUrl + "/quitSchool/%s/%s/%s/school.do";

    /**
     * 切换学校
     */
    public final static String changeSchool = baseUrl + "change/mySchool/%s/main.do?childId=%s";

    /**
     * 通过学校编码取得学校信息
     */
    public final static String qrySchoolInfoByScode = baseUrl + "/qrySchoolInfoByScode/%s/%s/school.do";

    /**
     * 获取视频播放列表
     */
    public final static String getVideoList = baseUrl + "/get/video/list/%s/info.do";

    /**
     * 开放视频权限修改
     */
    public final static String updateOpenVideo = baseUrl + "updateOpenVideo/%s/school.do?videoRelation=%s";

    /**
     * 版本信息
     */
    public final static String version = baseUrl + "/check/version/%s/info.do";

    /**
     * 新版本下载
     */
    public final static String downloadAPK = baseUrl + "/downloadAPK/page.do";


    /**
     * Always the shared plain queue from queue(context); instances never use the upload queue.
     */
    RequestQueue requestQueue;
    /**
     * Set only by the two-argument constructor. The instance getJsonObjectRequest uses it as both
     * success and error callback, so after the one-argument constructor it stays null.
     */
    ResponseListener listener;

    /**
     * 整个应用共用的请求队列，上传（MultiPartStack）一个，其它请求一个，第一次用时创建并启动
     */
    private static RequestQueue queue, uploadQueue;

    /**
     * Synchronized so that concurrent first calls create a single queue, which
     * Volley.newRequestQueue also starts. The application context is used so the long-lived static
     * queue doesn't hold on to the caller's Activity.
     */
    private static synchronized RequestQueue queue(Context context) {
        if (queue == null) {
            queue = Volley.newRequestQueue(context.getApplicationContext());
        }
        return queue;
    }

    /**
     * Same lazy pattern, but this queue sends requests through MultiPartStack instead of Volley's
     * default stack.
     */
    private static synchronized RequestQueue uploadQueue(Context context) {
        if (uploadQueue == null) {
            uploadQueue = Volley.newRequestQueue(context.getApplicationContext(), new MultiPartStack());
        }
        return uploadQueue;
    }

    /**
     * Get方式的AIP访问类
     * @param context
     */
    public NetRequest(Context context) {
        // Every instance shares the one static queue, so creating many NetRequest objects never
        // creates more queues.
        requestQueue = queue(context);
    }

    /**
     * Get方式的AIP访问类
     * @param context
     * @param listener
     */
    public NetRequest(Context context, ResponseListener listener) {
        this(context);
        this.listener = listener;
    }

    /**
     * 获取Object请求
     * @param url
     */
    public void getJsonObjectRequest(String url) {
        // Unlike the static overload, this sends no session cookie and doesn't read Set-Cookie.
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, listener, listener);
        requestQueue.add(request);
    }

    /**
     * post请求，通过requestBody把请求数据传过去
     * @param context 上下文
     * @param url 访问地址
     * @param requestBody post过去的内容
     * @param listener 监听
     */
    public static void postStringRequest(final Context context, String url, final HashMap<String, String> requestBody, ResponseListener listener) {
        // 1. 取得共用的RequestQueue对象。
        RequestQueue requestQueue = queue(context);
        // One listener gets both the response and any error, because ResponseListener implements
        // both Volley callbacks.
        StringRequest request = new StringRequest(Request.Method.POST, url, listener, listener) {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // Headers are rebuilt each time Volley asks for them, so the session id is the one
                // saved when the request is actually sent, not when this method ran.
                Map<String, String> headers = new HashMap<String, String>();
                String sessionid = SessionManager.getSession(context);
                // A missing or empty session adds no Cookie header, and the request goes out
                // without one.
                if (!TextUtils.isEmpty(sessionid)) {
                    headers.put("Cookie", "JSESSIONID=" + sessionid);
                }
                return headers;
            }

            @Override
            protected Map<String, String> getParams()
                    throws AuthFailureError {
                // Volley form-encodes these pairs into the POST body as
                // application/x-www-form-urlencoded.
                return requestBody;
            }
        };
        requestQueue.add(request);
    }

    /**
     * postjson
     * @param context 上下文
     * @param url  访问地址
     * @param requestBody post过去的json内容
     * @param listener 监听
     */
    public static void postJsonRequest(final Context context, String url, final JSONObject requestBody, ResponseListener listener) {
        // 1. 取得共用的RequestQueue对象。
        RequestQueue requestQueue = queue(context);
        // Volley serialises requestBody as the JSON body of the POST.
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, url, requestBody, listener, listener) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<String, String>();
                String sessionid = SessionManager.getSession(context);
                if (!TextUtils.isEmpty(sessionid)) {
                    headers.put("Cookie", "JSESSIONID=" + sessionid);
                }
                return headers;
            }
        };
        requestQueue.add(request);
    }

    /**
     * 获取Object 请求
     * @param context 上下文
     * @param url 访问地址
     * @param listener 监听
     */
    public static void getJsonObjectRequest(final Context context, String url, ResponseListener listener) {
        // 1.取得共用的RequestQueue对象
        RequestQueue requestQueue = queue(context);
        // 2.创建一个JsonObjectRequest对象
        final JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, listener, listener) {
            // Runs after the response arrives and before it is delivered to the listener, so the
            // session is already saved when the callback runs.
            @Override
            protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
                Map<String, String> headers = response.headers;
                // 保存服务器返回的会话id
                if (headers.get("Set-Cookie") != null) {
                    // Takes the text between the first '=' and the next ';'. For
                    // 'JSESSIONID=abc123; Path=/', split("=")[1] is 'abc123; Path' and
                    // split(";")[0] gives 'abc123'.
                    String sessionid = headers.get("Set-Cookie").split("=")[1].split(";")[0];
                    SessionManager.saveSession(context, sessionid);
                }
                // Decoding the body into a JSONObject is left to JsonObjectRequest.
                return super.parseNetworkResponse(response);
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                String sessionid = SessionManager.getSession(context);
                if (!TextUtils.isEmpty(sessionid)) {
                    headers.put("Cookie", "JSESSIONID=" + sessionid);
                    // This extra header is sent only together with the session cookie.
                    headers.put("contentType", "charset=UTF-8");
                }
                return headers;
            }

        };
        // A 6000 ms timeout, 0 retries and a backoff multiplier of 1.0 mean a slow GET fails after
        // a single 6-second attempt.
        request.setRetryPolicy(new DefaultRetryPolicy(6000, 0, 1.0f));
        // 3.把request对象加入到RequestQueue对象当中（队列已启动）
        requestQueue.add(request);
    }

    /**
     * 上传文件
     * @param context 上下文
     * @param url 访问地址
     * @param listItem 文件列表
     * @param listener 监听
     */
    public static void uploadFile(final Context context, String url, List<FormImage> listItem, ResponseListener listener) {
        // Uses the plain shared queue, not uploadQueue.
        RequestQueue requestQueue = queue(context);
        PostUploadRequest request = new PostUploadRequest(url, listItem, listener) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<String, String>();
                String sessionid = SessionManager.getSession(context);
                if (!TextUtils.isEmpty(sessionid)) {
                    headers.put("Cookie", "JSESSIONID=" + sessionid);
                }
                return headers;
            }
        };
        requestQueue.add(request);
    }

    /**
     * 发送put请求
     * @param context 上下文
     * @param url 访问地址
     * @param files 文件列表
     * @param params  参数
     * @param responseListener 返回监听
     * @param errorListener 失败后监听
     */
    public static void addPutUploadFileRequest(final Context context, String url, final Map<String, File> files, final Map<String, String> params, Response.Listener<String> responseListener, Response.ErrorListener errorListener) {
        // A null url or success listener drops the request silently, and neither callback is
        // invoked.
        if (url == null || responseListener == null) {
            return;
        }

        // The anonymous subclass takes its headers and both part maps from this method's
        // arguments.
        MultiPartStringRequest multiPartRequest = new MultiPartStringRequest(Request.Method.PUT, url, responseListener, errorListener) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<String, String>();
                String sessionid = SessionManager.getSession(context);
                if (!TextUtils.isEmpty(sessionid)) {
                    headers.put("Cookie", "JSESSIONID=" + sessionid);
                }
                return headers;
            }

            @Override
            public Map<String, File> getFileUploads() {
                // Returns the caller's map object itself, not a copy.
                return files;
            }

            @Override
            public Map<String, String> getStringUploads() {
                return params;
            }

        };
        // A 60000 ms (one-minute) timeout with no retries, so a failed upload is reported once and
        // never resent.
        multiPartRequest.setRetryPolicy(new DefaultRetryPolicy(60000, 0, 1.0f));
        // Goes to the MultiPartStack-backed queue, which is created on first use.
        uploadQueue(context).add(multiPartRequest);
    }

    /**
     * 发送put请求上传较大文件
     * @param context 上下文
     * @param url 访问地址
     * @param files 文件列表
     * @param params 参数列表
     * @param responseListener 返回监听
     * @param errorListener 失败后监听
     */
    public static void addPutUploadFileRequest4BigFile(final Context context, String url,final Map<String, File> files,final Map<String, String> params, Response.Listener<String> responseListener, Response.ErrorListener errorListener) {
        // Same guard, headers and part maps as addPutUploadFileRequest; only the timeout differs.
        if (url == null || responseListener == null) {
            return;
        }
        //创建 MultiPartRequest对象。
        MultiPartStringRequest multiPartRequest = new MultiPartStringRequest(Request.Method.PUT, url, responseListener, errorListener) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<String, String>();
                String sessionid = SessionManager.getSession(context);
                if (!TextUtils.isEmpty(sessionid)) {
                    headers.put("Cookie", "JSESSIONID=" + sessionid);
                }
                return headers;
            }
            @Override
            public Map<String, File> getFileUploads() {
                return files;
            }

            @Override
            public Map<String, String> getStringUploads() {
                return params;
            }
        };
        //设置超时和失败重试的策略
        multiPartRequest.setRetryPolicy(new DefaultRetryPolicy(1200000, 0, 1.0f));
        // Queued with the 1200000 ms (20-minute), no-retry policy, which gives large files time to
        // transfer.
        uploadQueue(context).add(multiPartRequest);
    }

}
