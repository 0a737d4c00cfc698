package org.droidparts.persist;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Stand-in for droidparts (not served here): a named preferences file. A file written under another
 * version is cleared.
 */
public abstract class AbstractPrefsManager {
    private static final String VERSION = "__prefs_version";
    private final SharedPreferences prefs;

    protected AbstractPrefsManager(Context ctx, String fileName, int version) {
        prefs = ctx.getSharedPreferences(fileName, Context.MODE_PRIVATE);
        if (prefs.getInt(VERSION, version) != version) {
            prefs.edit().clear().apply();
        }
        prefs.edit().putInt(VERSION, version).apply();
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
