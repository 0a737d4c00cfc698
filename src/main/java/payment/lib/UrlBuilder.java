package payment.lib;

import android.net.Uri;

import java.util.Map;
import java.util.TreeMap;

/**
 * Builds a server address. sign adds the parameter "sig": the hash of every query parameter
 * written as name=value in name order, followed by the secret.
 */
public class UrlBuilder {
    private final Uri.Builder builder;
    /**
     * Sorted by name, so the signature does not depend on the order of addParam calls. A repeated
     * name keeps only its last value here, while the query gets both.
     */
    private final Map<String, String> params = new TreeMap<String, String>();

    public UrlBuilder(Uri.Builder builder) {
        this.builder = builder;
    }

    public UrlBuilder appendPath(String segment) {
        builder.appendPath(segment);
        return this;
    }

    public UrlBuilder addParam(String name, String value) {
        // A null value is left out of both the query and the signature.
        if (value != null) {
            params.put(name, value);
            builder.appendQueryParameter(name, value);
        }
        return this;
    }

    /**
     * Only parameters added before this call are signed; "sig" itself is not among them.
     */
    public UrlBuilder sign(String secret) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : params.entrySet()) {
            // No separator between pairs: a=1, b=2 and secret s hash "a=1b=2s".
            sb.append(e.getKey()).append('=').append(e.getValue());
        }
        builder.appendQueryParameter("sig", StringHasher.hash(sb.append(secret).toString()));
        return this;
    }

    public Uri build() {
        return builder.build();
    }
}
