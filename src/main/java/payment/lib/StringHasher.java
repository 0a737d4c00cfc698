package payment.lib;


/** Signatures for server requests: the lowercase hex MD5 of the text. */
public final class StringHasher {
    private StringHasher() {
    }

    public static String hash(String text) {
        StringBuilder sb = new StringBuilder();
        for (byte b : Encoder.digest(text)) {
            // Masked to unsigned so each byte gives exactly two digits, e.g. -1 gives "ff", not
            // "ffffffff".
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }
}
