package org.droidparts.net.http;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for droidparts (not served here): blocking HTTP requests over HttpURLConnection with
 * fixed headers. A status of 400 or more throws HTTPException with the status and body.
 */
public class RESTClient {
    private final Map<String, String> headers = new HashMap<>();
    private final boolean followRedirects;

    public RESTClient(Context ctx) {
        this(ctx, null, true);
    }

    RESTClient(Context ctx, String userAgent, boolean followRedirects) {
        this.followRedirects = followRedirects;
        putHeader("User-Agent", userAgent);
    }

    /** A null value removes the header. */
    public void putHeader(String key, String value) {
        if (value == null) {
            headers.remove(key);
        } else {
            headers.put(key, value);
        }
    }

    public HTTPResponse get(String uri) throws HTTPException {
        return send("GET", uri, null, null);
    }

    HTTPResponse send(String method, String uri, String contentType, String body) throws HTTPException {
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(uri).openConnection();
            conn.setRequestMethod(method);
            conn.setInstanceFollowRedirects(followRedirects);
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);
            for (Map.Entry<String, String> h : headers.entrySet()) {
                conn.setRequestProperty(h.getKey(), h.getValue());
            }
            if (body != null) {
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", contentType);
                try (OutputStream out = conn.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            int code = conn.getResponseCode();
            InputStream in = code < 400 ? conn.getInputStream() : conn.getErrorStream();
            HTTPResponse res = new HTTPResponse(in == null ? new byte[0] : readAll(in));
            conn.disconnect();
            if (code >= 400) {
                throw new HTTPException("HTTP " + code + ": " + res.body);
            }
            return res;
        } catch (IOException e) {
            throw new HTTPException(e);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        try (InputStream is = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = is.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        }
    }
}
