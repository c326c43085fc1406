/*
 * Stand-in for the app's school server (which can't be had): multipart/form-data parser (server.md 0.5).
 * The app's part headers are unknown, so it is lenient: a part is a file if it has a filename
 * attribute or a non-text Content-Type; everything else is a form field.
 */
package schoolserver;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class Multipart {

    public static final class Part {
        public final String name;        // Content-Disposition name
        public final String fileName;    // Content-Disposition filename, or null
        public final String contentType; // or null
        public final byte[] data;

        Part(String name, String fileName, String contentType, byte[] data) {
            this.name = name;
            this.fileName = fileName;
            this.contentType = contentType;
            this.data = data;
        }

        public boolean isFile() {
            return fileName != null || (contentType != null && !contentType.toLowerCase(Locale.ROOT).startsWith("text/"));
        }

        public String text() {
            Charset cs = StandardCharsets.UTF_8;
            String c = param(contentType, "charset");
            try {
                if (c != null) cs = Charset.forName(c);
            } catch (Exception ignored) {
                // keep UTF-8
            }
            return new String(data, cs);
        }
    }

    private static final Pattern PARAM = Pattern.compile("(?i)(?:^|;)\\s*([a-z0-9_*-]+)\\s*=\\s*(\"([^\"]*)\"|[^;]*)");

    private Multipart() {
    }

    /** A ;-separated header parameter (quoted or not), or null. */
    static String param(String header, String name) {
        if (header == null) return null;
        Matcher m = PARAM.matcher(header);
        while (m.find()) {
            if (m.group(1).equalsIgnoreCase(name)) return m.group(3) != null ? m.group(3) : m.group(2).trim();
        }
        return null;
    }

    /** The boundary of a multipart/form-data Content-Type, or null if it is not one. */
    public static String boundary(String contentType) {
        if (contentType == null || !contentType.toLowerCase(Locale.ROOT).startsWith("multipart/")) return null;
        String b = param(contentType, "boundary");
        return b == null || b.isEmpty() ? null : b;
    }

    public static List<Part> parse(byte[] body, String boundary) {
        List<Part> parts = new ArrayList<Part>();
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] next = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            pos += delim.length;
            if (pos + 1 < body.length && body[pos] == '-' && body[pos + 1] == '-') break; // closing delimiter
            int lineEnd = indexOf(body, new byte[]{'\n'}, pos);
            if (lineEnd < 0) break;
            int headStart = lineEnd + 1;
            int headEnd = indexOf(body, new byte[]{'\r', '\n', '\r', '\n'}, headStart - 2);
            if (headEnd < 0) break;
            int dataStart = headEnd + 4;
            int dataEnd = indexOf(body, next, dataStart);
            if (dataEnd < 0) break;
            String name = null, fileName = null, type = null;
            String head = headEnd > headStart ? new String(body, headStart, headEnd - headStart, StandardCharsets.UTF_8) : "";
            for (String line : head.split("\r\n")) {
                int colon = line.indexOf(':');
                if (colon < 0) continue;
                String key = line.substring(0, colon).trim();
                String value = line.substring(colon + 1).trim();
                if (key.equalsIgnoreCase("Content-Disposition")) {
                    name = param(value, "name");
                    fileName = param(value, "filename");
                } else if (key.equalsIgnoreCase("Content-Type")) {
                    type = value;
                }
            }
            parts.add(new Part(name, fileName, type, Arrays.copyOfRange(body, dataStart, dataEnd)));
            pos = dataEnd + 2;
        }
        return parts;
    }

    private static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) if (hay[i + j] != needle[j]) continue outer;
            return i;
        }
        return -1;
    }
}
