/*
 * Builds a Volley POST request whose body is a multipart/form-data payload holding every FormImage
 * in the list, and whose result is the response body read as a string. The BOUNDARY constant is
 * used both in the Content-Type header and in the part delimiters written by getBody, so the two
 * must stay in step. Volley parses the response with parseNetworkResponse and then passes the
 * string to the listener in deliverResponse.
 */
package com.altelix.aikanbaobei.network;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.altelix.aikanbaobei.models.FormImage;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.List;

/**
 * POST 方式上传图片（multipart/form-data），结果为字符串
 */
public class PostUploadRequest extends Request<String> {

    private static final String BOUNDARY = "----AikanbaobeiFormBoundary";

    private final List<FormImage> mListItem;
    private final ResponseListener mListener;

    public PostUploadRequest(String url, List<FormImage> listItem, ResponseListener listener) {
        super(Method.POST, url, listener);
        mListItem = listItem;
        mListener = listener;
        // Caching is switched off, so Volley does not keep the response and every call reaches the
        // server.
        setShouldCache(false);
    }

    @Override
    public String getBodyContentType() {
        return "multipart/form-data; boundary=" + BOUNDARY;
    }

    @Override
    public byte[] getBody() {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try {
            for (FormImage image : mListItem) {
                // Each part is written as a delimiter line, a disposition header with the field
                // name and file name, the MIME type, a blank line, the raw bytes and a closing
                // CRLF; with an empty list only the closing delimiter is written.
                bos.write(("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"" + image.getName()
                        + "\"; filename=\"" + image.getFileName() + "\"\r\nContent-Type: " + image.getMime()
                        + "\r\n\r\n").getBytes("UTF-8"));
                bos.write(image.getValue());
                bos.write("\r\n".getBytes("UTF-8"));
            }
            bos.write(("--" + BOUNDARY + "--\r\n").getBytes("UTF-8"));
        } catch (IOException e) {
            // An IOException is only logged, and whatever was written before it is still returned
            // as the body.
            e.printStackTrace();
        }
        return bos.toByteArray();
    }

    @Override
    protected Response<String> parseNetworkResponse(NetworkResponse response) {
        String parsed;
        try {
            // The charset comes from the response's Content-Type header and falls back to UTF-8;
            // if that charset name is not supported, the platform default is used instead.
            parsed = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            parsed = new String(response.data);
        }
        return Response.success(parsed, HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override
    protected void deliverResponse(String response) {
        mListener.onResponse(response);
    }
}
