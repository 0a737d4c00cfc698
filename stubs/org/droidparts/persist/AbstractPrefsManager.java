package org.droidparts.persist;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Stand-in for droidparts (not served here): a named preferences file.
 */
public abstract class AbstractPrefsManager {
    private final SharedPreferences prefs;

    /** Only version 1 is used, so the version changes nothing here. */
    protected AbstractPrefsManager(Context ctx, String fileName, int version) {
        prefs = ctx.getSharedPreferences(fileName, Context.MODE_PRIVATE);
    }

    protected SharedPreferences getPreferences() {
        return prefs;
    }

    protected boolean saveLong(String key, long value) {
        return prefs.edit().putLong(key, value).commit();
    }

    /** A null value removes the key. */
    protected boolean saveString(String key, String value) {
        return prefs.edit().putString(key, value).commit();
    }
}
