/*
 * Stand-in for the app's backend (development and tests only): one parsed request to the stand-in
 * HTTP API. Reads the URL query (percent-decoding only: the app's client never sends '+' for a
 * space) merged with the app's hand-built multipart body (unquoted names, no closing boundary),
 * the uploads in it and the cookies the client sends back.
 */
package backend;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Req {
    final String method, path;
    final Map<String, String> params = new LinkedHashMap<>();
    final Map<String, byte[]> uploads = new LinkedHashMap<>();
    final Map<String, String> cookies = new LinkedHashMap<>();
    Store.User me;
    Store.Session session;

    private Req(String method, String path) {
        this.method = method;
        this.path = path;
    }

    static Req read(HttpExchange ex) throws IOException {
        Req r = new Req(ex.getRequestMethod(), ex.getRequestURI().getRawPath());
        String query = ex.getRequestURI().getRawQuery();
        if (query != null) parsePairs(query, r.params, true);
        List<String> cookieHeaders = ex.getRequestHeaders().get("Cookie");
        if (cookieHeaders != null) {
            for (String h : cookieHeaders) {
                for (String c : h.split(";")) {
                    int eq = c.indexOf('=');
                    if (eq > 0) r.cookies.put(c.substring(0, eq).trim(), c.substring(eq + 1).trim());
                }
            }
        }
        byte[] body = readAll(ex.getRequestBody());
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (body.length > 0 && type != null) {
            Matcher m = Pattern.compile("boundary=(\"?)([^\";]+)\\1").matcher(type);
            if (type.startsWith("multipart/") && m.find()) r.parseMultipart(body, m.group(2));
            else if (type.startsWith("application/x-www-form-urlencoded"))
                parsePairs(new String(body, StandardCharsets.UTF_8), r.params, false);
        }
        return r;
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        return out.toByteArray();
    }

    /** Splits a&b=c pairs at the first '='; existing keys win unless override is set. */
    private static void parsePairs(String text, Map<String, String> into, boolean override) {
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            if (eq <= 0) continue;
            String k = decode(pair.substring(0, eq)), v = decode(pair.substring(eq + 1));
            if (override || !into.containsKey(k)) into.put(k, v);
        }
    }

    /** Parts start with "--" + boundary + CRLF; the last part may end at EOF (no closing line). */
    private void parseMultipart(byte[] body, String boundary) {
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
            if (start + 1 < body.length && body[start] == '\r' && body[start + 1] == '\n') start += 2;
            int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (headerEnd < 0) break;
            String headers = new String(body, start, headerEnd - start, StandardCharsets.UTF_8);
            int contentStart = headerEnd + 4;
            int next = indexOf(body, ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1), contentStart);
            int contentEnd = next >= 0 ? next : body.length;
            if (next < 0 && contentEnd >= contentStart + 2 && body[contentEnd - 2] == '\r' && body[contentEnd - 1] == '\n')
                contentEnd -= 2;
            byte[] content = java.util.Arrays.copyOfRange(body, contentStart, Math.max(contentStart, contentEnd));
            Matcher name = Pattern.compile("(?i)\\bname=(\"([^\"]*)\"|([^;\\r\\n]*))").matcher(headers);
            if (name.find()) {
                String n = (name.group(2) != null ? name.group(2) : name.group(3)).trim();
                if (headers.toLowerCase().contains("filename=")) uploads.put(n, content);
                else if (!params.containsKey(n)) params.put(n, decode(new String(content, StandardCharsets.UTF_8)));
            }
            pos = next >= 0 ? next + 2 : -1;
        }
    }

    private static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = Math.max(0, from); i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) if (hay[i + j] != needle[j]) continue outer;
            return i;
        }
        return -1;
    }

    /** Percent-decoding as UTF-8; a '%' not followed by two hex digits stays as it is. */
    static String decode(String s) {
        if (s.indexOf('%') < 0) return s;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] raw = s.getBytes(StandardCharsets.UTF_8);
        for (int i = 0; i < raw.length; i++) {
            if (raw[i] == '%' && i + 2 < raw.length && hex(raw[i + 1]) >= 0 && hex(raw[i + 2]) >= 0) {
                out.write(hex(raw[i + 1]) * 16 + hex(raw[i + 2]));
                i += 2;
            } else {
                out.write(raw[i]);
            }
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    private static int hex(byte b) {
        if (b >= '0' && b <= '9') return b - '0';
        if (b >= 'a' && b <= 'f') return b - 'a' + 10;
        if (b >= 'A' && b <= 'F') return b - 'A' + 10;
        return -1;
    }

    String get(String k) {
        String v = params.get(k);
        return v == null ? "" : v.trim();
    }

    boolean has(String k) { return !get(k).isEmpty(); }

    int num(String k, int def) {
        try {
            return Integer.parseInt(get(k));
        } catch (NumberFormatException e) {
            return def;
        }
    }

    /** The "form" parameter (a JSON object in the query); lenient when the text is not valid JSON. */
    Map<String, Object> form() { return json("form"); }

    Map<String, Object> json(String k) {
        String text = get(k);
        Map<String, Object> m = Json.parseObject(text);
        if (m != null) return m;
        m = new LinkedHashMap<>();
        Matcher pair = Pattern.compile("\"([^\"]+)\"\\s*:\\s*(\"(.*?)\"|[-\\w.]+)\\s*(?=,\\s*\"|\\s*}|$)").matcher(text);
        while (pair.find()) m.put(pair.group(1), pair.group(3) != null ? pair.group(3) : pair.group(2));
        return m;
    }

    static String f(Map<String, Object> form, String k) { return Json.str(form.get(k)).trim(); }

    /** The first uploaded file (field upload, photo or stream), or null. */
    byte[] upload() {
        for (String k : new String[] {"upload", "photo", "stream"}) {
            byte[] b = uploads.get(k);
            if (b != null && b.length > 0) return b;
        }
        for (byte[] b : uploads.values()) if (b.length > 0) return b;
        return null;
    }
}
