package org.droidparts.inner;

/** Stand-in for droidparts (not served here): reflection without checked exceptions. */
public final class ReflectionUtils {

    public static Class<?> classForName(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private ReflectionUtils() {
    }
}
