/*
 * Volley request that collects form fields and files in two maps for MultiPartStack to write, then
 * decodes the reply as a string and passes it to the listener. The constructor turns caching off,
 * so every send goes to the network.
 */
package com.altelix.aikanbaobei.network;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

/**
 * 带文件和字符串参数的上传请求，结果为字符串；由 MultiPartStack 发送
 */
public class MultiPartStringRequest extends Request<String> implements MultiPartRequest {

    private final Response.Listener<String> mListener;
    /**
     * Both maps are keyed by form field name, so a second value or file under the same name
     * replaces the first.
     */
    private final Map<String, File> mFileUploads = new HashMap<String, File>();
    private final Map<String, String> mStringUploads = new HashMap<String, String>();

    public MultiPartStringRequest(int method, String url, Response.Listener<String> listener,
                                  Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        mListener = listener;
        setShouldCache(false);
    }

    @Override
    public void addStringUpload(String name, String value) {
        mStringUploads.put(name, value);
    }

    @Override
    public void addFileUpload(String param, File filePath) {
        mFileUploads.put(param, filePath);
    }

    @Override
    public Map<String, File> getFileUploads() {
        return mFileUploads;
    }

    @Override
    public Map<String, String> getStringUploads() {
        return mStringUploads;
    }

    @Override
    protected Response<String> parseNetworkResponse(NetworkResponse response) {
        String parsed;
        try {
            // Uses the charset named in the Content-Type header, or UTF-8 when none is given; e.g.
            // "text/plain; charset=ISO-8859-1" decodes as ISO-8859-1.
            parsed = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            // Falls back to the platform default charset when the named one is unsupported.
            parsed = new String(response.data);
        }
        return Response.success(parsed, HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override
    protected void deliverResponse(String response) {
        // A null listener is allowed; the response is then dropped.
        if (mListener != null) {
            mListener.onResponse(response);
        }
    }
}
