package payment.lib;

import java.nio.charset.StandardCharsets;

/**
 * Product names as stored and sent in the SMS body: every byte outside letters, digits and
 * "-._~%" becomes %XX, so the name is one token. Encoding an encoded name changes nothing.
 */
public final class ProductCodec {
    private ProductCodec() {
    }

    public static String encode(String product) {
        if (product == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (byte b : product.getBytes(StandardCharsets.UTF_8)) {
            // Bytes are read unsigned, so every byte of a multi-byte UTF-8 character is escaped,
            // e.g. "é" gives %C3%A9.
            char c = (char) (b & 0xff);
            // % is kept as it is, which is what makes encoding an encoded name change nothing.
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || "-._~%".indexOf(c) >= 0) {
                sb.append(c);
            } else {
                sb.append(String.format("%%%02X", b & 0xff));
            }
        }
        return sb.toString();
    }
}
