package payment.lib;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/** Numeric hash for the SMS payment and reference codes: the MD5 of the text as a positive number. */
public final class Encoder {
    private Encoder() {
    }

    public static BigInteger hash(String text) {
        // Signum 1 reads the 16 digest bytes as unsigned, so the result lies from 0 to 2^128-1 and
        // is never negative.
        return new BigInteger(1, digest(text));
    }

    static byte[] digest(String text) {
        try {
            return MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
