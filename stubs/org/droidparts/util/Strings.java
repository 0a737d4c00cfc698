package org.droidparts.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/** Stand-in for droidparts (not served here): string helpers. */
public final class Strings {

    public static boolean isNotEmpty(CharSequence str) {
        return str != null && str.length() > 0;
    }

    /** Lower-case hex of the SHA-1 digest of the UTF-8 bytes. */
    public static String getSHA1(String str) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(str.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private Strings() {
    }
}
