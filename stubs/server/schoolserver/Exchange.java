/*
 * Stand-in for the app's school server (which can't be had): one HTTP/1.1 exchange on a socket.
 * The request line is read leniently (method, target, version split at the first and the last space),
 * because the app's host sends raw characters in URLs (spaces, quotes, brackets, UTF-8) that a strict
 * URI parser refuses. One request per connection ("Connection: close"); chunked request bodies are read.
 */
package schoolserver;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;

public class Exchange {

    /** Header names compared without case; values in the order received. */
    public static class Headers extends TreeMap<String, List<String>> {
        private static final long serialVersionUID = 1L;

        Headers() { super(String.CASE_INSENSITIVE_ORDER); }

        public String getFirst(String name) {
            List<String> v = get(name);
            return v == null || v.isEmpty() ? null : v.get(0);
        }

        public void set(String name, String value) {
            List<String> v = new ArrayList<String>();
            v.add(value);
            put(name, v);
        }

        void add(String name, String value) {
            List<String> v = get(name);
            if (v == null) put(name, v = new ArrayList<String>());
            v.add(value);
        }
    }

    private final Socket socket;
    private final InputStream in;
    private final String method;
    private final String target;
    private final Headers requestHeaders = new Headers();
    private final Map<String, String> responseHeaders = new LinkedHashMap<String, String>();
    private byte[] body;

    /** Reads the request line and headers; null when the connection closed before a request. */
    static Exchange read(Socket socket) throws IOException {
        InputStream in = socket.getInputStream();
        String line = readLine(in);
        if (line == null || line.isEmpty()) return null;
        return new Exchange(socket, in, line);
    }

    private Exchange(Socket socket, InputStream in, String requestLine) throws IOException {
        this.socket = socket;
        this.in = in;
        int first = requestLine.indexOf(' ');
        int last = requestLine.lastIndexOf(' ');
        if (first < 0) throw new IOException("bad request line: " + requestLine);
        method = requestLine.substring(0, first);
        target = last > first && requestLine.startsWith("HTTP/", last + 1)
                ? requestLine.substring(first + 1, last) : requestLine.substring(first + 1);
        for (String h; (h = readLine(in)) != null && !h.isEmpty(); ) {
            int colon = h.indexOf(':');
            if (colon > 0) requestHeaders.add(h.substring(0, colon).trim(), h.substring(colon + 1).trim());
        }
    }

    public String getRequestMethod() { return method; }

    /** The request target exactly as sent (path and query, raw). */
    public String getRequestTarget() { return target; }

    public Headers getRequestHeaders() { return requestHeaders; }

    /** The request body (Content-Length or chunked). */
    public InputStream getRequestBody() throws IOException {
        if (body == null) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            if ("chunked".equalsIgnoreCase(requestHeaders.getFirst("Transfer-Encoding"))) {
                for (int size; (size = Integer.parseInt(readLine(in).split(";")[0].trim(), 16)) > 0; ) {
                    copy(size, out);
                    readLine(in);
                }
                while (!readLine(in).isEmpty()) { /* trailers */ }
            } else if (requestHeaders.getFirst("Content-Length") != null) {
                copy(Long.parseLong(requestHeaders.getFirst("Content-Length")), out);
            }
            body = out.toByteArray();
        }
        return new ByteArrayInputStream(body);
    }

    /** Response headers to send; set(name, value) replaces. */
    public void setResponseHeader(String name, String value) { responseHeaders.put(name, value); }

    /** Sends the status line, the headers (with Date) and the body, then ends the exchange. */
    public void send(int status, byte[] data) throws IOException {
        SimpleDateFormat date = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        date.setTimeZone(TimeZone.getTimeZone("GMT"));
        StringBuilder head = new StringBuilder("HTTP/1.1 " + status + (status == 200 ? " OK" : status == 404 ? " Not Found" : " Status") + "\r\n");
        head.append("Date: ").append(date.format(new Date())).append("\r\n");
        for (Map.Entry<String, String> h : responseHeaders.entrySet()) head.append(h.getKey()).append(": ").append(h.getValue()).append("\r\n");
        head.append("Content-Length: ").append(data.length).append("\r\nConnection: close\r\n\r\n");
        OutputStream out = socket.getOutputStream();
        out.write(head.toString().getBytes(StandardCharsets.UTF_8));
        out.write(data);
        out.flush();
    }

    private void copy(long n, OutputStream out) throws IOException {
        byte[] buf = new byte[65536];
        while (n > 0) {
            int r = in.read(buf, 0, (int) Math.min(buf.length, n));
            if (r < 0) throw new IOException("body ended early");
            out.write(buf, 0, r);
            n -= r;
        }
    }

    /** One header line, CRLF (or LF) stripped, bytes read as UTF-8; null at end of stream. */
    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int b; (b = in.read()) != '\n'; ) {
            if (b < 0) return line.size() == 0 ? null : line.toString("UTF-8");
            line.write(b);
        }
        byte[] bytes = line.toByteArray();
        int n = bytes.length > 0 && bytes[bytes.length - 1] == '\r' ? bytes.length - 1 : bytes.length;
        return new String(bytes, 0, n, StandardCharsets.UTF_8);
    }
}
