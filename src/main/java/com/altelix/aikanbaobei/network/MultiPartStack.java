/*
 * Volley stack that sends any request implementing MultiPartRequest itself and passes all others
 * to HurlStack. For a multipart request it applies the request's timeout and headers, streams
 * every string part and then every file part, closes the body with the end boundary, and wraps the
 * status, body stream and headers in an Apache HttpResponse, the same form HurlStack returns.
 * String parts always come before file parts, each group in its map's iteration order.
 */
package com.altelix.aikanbaobei.network;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.toolbox.HurlStack;

import org.apache.http.HttpResponse;
import org.apache.http.ProtocolVersion;
import org.apache.http.entity.BasicHttpEntity;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.message.BasicStatusLine;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 发送 MultiPartRequest：把字符串参数和文件逐个写成 multipart/form-data 请求体（文件边读边写），
 * 其它请求交给 HurlStack
 */
public class MultiPartStack extends HurlStack {

    /**
     * Each part opens with "--" plus this value, and the body ends with the same text followed by
     * "--", as multipart/form-data requires.
     */
    private static final String BOUNDARY = "----AikanbaobeiMultiPartBoundary";

    @Override
    public HttpResponse performRequest(Request<?> request, Map<String, String> additionalHeaders)
            throws IOException, AuthFailureError {
        if (!(request instanceof MultiPartRequest)) {
            return super.performRequest(request, additionalHeaders);
        }
        MultiPartRequest multiPart = (MultiPartRequest) request;
        HttpURLConnection connection = createConnection(new URL(request.getUrl()));
        int timeoutMs = request.getTimeoutMs();
        connection.setConnectTimeout(timeoutMs);
        connection.setReadTimeout(timeoutMs);
        connection.setUseCaches(false);
        connection.setDoInput(true);
        connection.setDoOutput(true);
        // Sends the body in 64 KB chunks instead of buffering it to learn its length, so a large
        // file is never held whole in memory.
        connection.setChunkedStreamingMode(64 * 1024);
        // Only PUT keeps its verb; every other method is sent as POST, because this request always
        // has a body.
        connection.setRequestMethod(request.getMethod() == Request.Method.PUT ? "PUT" : "POST");
        // Copies the request's headers so additionalHeaders can override them without changing the
        // map the request returned; any Content-Type from either map is replaced just below.
        Map<String, String> headers = new HashMap<String, String>(request.getHeaders());
        headers.putAll(additionalHeaders);
        for (Map.Entry<String, String> header : headers.entrySet()) {
            connection.addRequestProperty(header.getKey(), header.getValue());
        }
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);

        OutputStream out = connection.getOutputStream();
        Map<String, String> strings = multiPart.getStringUploads();
        if (strings != null) {
            for (Map.Entry<String, String> entry : strings.entrySet()) {
                out.write(("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"" + entry.getKey()
                        + "\"\r\nContent-Type: text/plain; charset=UTF-8\r\n\r\n").getBytes("UTF-8"));
                out.write(String.valueOf(entry.getValue()).getBytes("UTF-8"));
                out.write("\r\n".getBytes("UTF-8"));
            }
        }
        Map<String, File> files = multiPart.getFileUploads();
        if (files != null) {
            for (Map.Entry<String, File> entry : files.entrySet()) {
                File file = entry.getValue();
                // Guesses the part type from the file extension, e.g. photo.jpg gives image/jpeg;
                // an unknown extension falls back to application/octet-stream.
                String mime = URLConnection.guessContentTypeFromName(file.getName());
                out.write(("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"" + entry.getKey()
                        + "\"; filename=\"" + file.getName() + "\"\r\nContent-Type: "
                        + (mime == null ? "application/octet-stream" : mime) + "\r\n\r\n").getBytes("UTF-8"));
                // Closed in finally, so the file is released even when a write fails.
                InputStream in = new FileInputStream(file);
                try {
                    byte[] buffer = new byte[8192];
                    int n;
                    while ((n = in.read(buffer)) != -1) {
                        out.write(buffer, 0, n);
                    }
                } finally {
                    in.close();
                }
                out.write("\r\n".getBytes("UTF-8"));
            }
        }
        // Closing the stream ends the chunked upload; the response is read only after this.
        out.write(("--" + BOUNDARY + "--\r\n").getBytes("UTF-8"));
        out.close();

        int code = connection.getResponseCode();
        // getResponseCode returns -1 when no valid HTTP status line was received.
        if (code == -1) {
            throw new IOException("Could not retrieve response code from HttpUrlConnection.");
        }
        BasicHttpResponse response = new BasicHttpResponse(
                new BasicStatusLine(new ProtocolVersion("HTTP", 1, 1), code, connection.getResponseMessage()));
        BasicHttpEntity entity = new BasicHttpEntity();
        // Statuses of 400 and up carry their body on the error stream, because getInputStream
        // throws for them.
        InputStream body = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
        entity.setContent(body);
        entity.setContentLength(connection.getContentLength());
        entity.setContentType(connection.getContentType());
        response.setEntity(entity);
        for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
            if (header.getKey() != null) {
                // A header may carry several values and only the first is kept; the status line
                // appears under a null key and is skipped.
                response.addHeader(new BasicHeader(header.getKey(), header.getValue().get(0)));
            }
        }
        return response;
    }
}
