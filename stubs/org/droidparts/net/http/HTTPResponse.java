package org.droidparts.net.http;

/** Stand-in for droidparts (not served here): the body of an answered request. */
public class HTTPResponse {
    public final byte[] bytes;
    public final String body;

    HTTPResponse(byte[] bytes) {
        this.bytes = bytes;
        this.body = new String(bytes, java.nio.charset.StandardCharsets.UTF_8);
    }
}
