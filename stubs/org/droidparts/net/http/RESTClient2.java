package org.droidparts.net.http;

import android.content.Context;
import android.net.Uri;
import android.os.Build;

import java.util.Map;

import org.json.JSONObject;

/** Stand-in for droidparts (not served here): the REST client with form and JSON posts. */
public class RESTClient2 extends RESTClient {

    public RESTClient2(Context ctx, String userAgent, boolean followRedirects) {
        super(ctx, userAgent, followRedirects);
    }

    public static String getUserAgent(String nameAndVersion) {
        return nameAndVersion + " (Android " + Build.VERSION.RELEASE + "; " + Build.MODEL + ")";
    }

    public HTTPResponse post(String uri, Map<String, String> form) throws HTTPException {
        Uri.Builder b = new Uri.Builder();
        for (Map.Entry<String, String> e : form.entrySet()) {
            b.appendQueryParameter(e.getKey(), e.getValue());
        }
        String body = b.build().getEncodedQuery();
        return send("POST", uri, "application/x-www-form-urlencoded", body == null ? "" : body);
    }

    public HTTPResponse post(String uri, JSONObject json) throws HTTPException {
        return send("POST", uri, "application/json", json.toString());
    }
}
