package org.droidparts.util;

import java.io.Closeable;

/** Stand-in for droidparts (not served here): I/O helpers. */
public final class IOUtils {

    public static void silentlyClose(Closeable... closeables) {
        for (Closeable c : closeables) {
            try {
                if (c != null) {
                    c.close();
                }
            } catch (Exception e) {
                // closing is best effort
            }
        }
    }

    private IOUtils() {
    }
}
