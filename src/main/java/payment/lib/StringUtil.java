package payment.lib;

public final class StringUtil {
    private StringUtil() {
    }

    /** True for null, empty or whitespace-only text. */
    public static boolean isBlank(String s) {
        // trim only strips characters up to U+0020, so other Unicode spaces count as text.
        return s == null || s.trim().length() == 0;
    }
}
