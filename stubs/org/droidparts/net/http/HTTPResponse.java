package org.droidparts.net.http;

/** Stand-in for droidparts (not served here): status and body of an answered request. */
public class HTTPResponse {
    public final int code;
    public final byte[] bytes;
    public final String body;

    HTTPResponse(int code, byte[] bytes) {
        this.code = code;
        this.bytes = bytes;
        this.body = new String(bytes, java.nio.charset.StandardCharsets.UTF_8);
    }
}
