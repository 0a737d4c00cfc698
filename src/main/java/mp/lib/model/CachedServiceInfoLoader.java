/*
 * Reads a saved service XML from the app's files directory and parses it with SmallXmlParser. The
 * file is keyed by service id and by the SIM's MCC and MNC. Shared preferences hold two values per
 * service and carrier, under keys built from the same three parts: a version string and a lock
 * flag. When the flag is set, loadCachedService fails before it touches the file.
 * ServiceFetchListener uses this class as its fallback after an online fetch fails, and
 * ServiceFetcher reads the saved version to decide whether a cached copy exists.
 */
package mp.lib.model;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import payment.lib.Logger;
import payment.lib.PrefsUtils;
import payment.lib.ServiceException;
import payment.lib.SmallXmlParser;
import payment.lib.TelephonyInfo;

public class CachedServiceInfoLoader {
    private final Context context;
    private final String serviceId;
    private final String appSecret;
    private final String mcc;
    private final String mnc;

    public CachedServiceInfoLoader(Context context, String serviceId, String appSecret, TelephonyInfo.CarrierInfo simInfo) {
        this.context = context;
        this.serviceId = serviceId;
        this.appSecret = appSecret;
        // MCC and MNC are captured once, so a SIM change after construction does not affect this
        // loader.
        this.mcc = simInfo.getMcc();
        this.mnc = simInfo.getMnc();
    }

    public ServiceInfo loadCachedService() throws ServiceException {
        ServiceInfo result = null;
        this.checkNotLocked();
        // Builds the path "<filesDir>/<serviceId>/<mcc>/<mnc>/"; for example, service "abc" with
        // mcc "248" and mnc "01" gives ".../abc/248/01/".
        String savedServiceFolderPath = this.context.getFilesDir().getAbsolutePath() + File.separator + this.serviceId + File.separator + this.mcc + File.separator + this.mnc + File.separator;
        File cachedXmlFile = new File(savedServiceFolderPath + "FortumoService.xml");
        // A missing or unreadable file raises a ServiceException; null is returned only when
        // parsing fails with a plain IOException.
        if (cachedXmlFile.exists() && cachedXmlFile.canRead()) {
            Logger.debug.debug("Trying to load small XML from cache file " + cachedXmlFile.getAbsolutePath() + " ...");
            InputStream in = null;

            try {
                in = new FileInputStream(cachedXmlFile);
                Logger.info("got ServiceInfo from small XML.");
            } catch (FileNotFoundException e) {
                throw new ServiceException(true, 4, "cached xml not found");
            }

            SmallXmlParser parser = new SmallXmlParser(this.context, this.serviceId, this.appSecret);
            ServiceInfo info;
            try {
                info = parser.parse(in);
            } catch (IOException e) {
                // A ServiceException from the parser is rethrown as is; any other IOException
                // gives a null result, which callers treat as "no cached service".
                if (e instanceof ServiceException) {
                    throw (ServiceException)e;
                }

                info = null;
            } finally {
                // The stream is closed on every path, and errors while closing are ignored.
                try {
                    in.close();
                } catch (IOException e) {
                }
            }

            result = info;
        } else {
            throw new ServiceException(true, 4, "no cached xml available");
        }

        return result;
    }

    private void checkNotLocked() throws ServiceException {
        // Mode 0 is Context.MODE_PRIVATE.
        SharedPreferences prefs = this.context.getSharedPreferences("com.fortumo.android.PREFS", 0);
        // The version key plus the suffix "_locked"; for example,
        // "bundle_version_abc_248_01_locked".
        String key = "bundle_version_" + this.serviceId + "_" + this.mcc + "_" + this.mnc + "_locked";
        boolean locked = prefs.getBoolean(key, false);
        if (locked) {
            throw new ServiceException(true, 4, "service xml locked");
        }
    }

    public static String getCachedVersion(Context context, String serviceId, TelephonyInfo.CarrierInfo simInfo) {
        SharedPreferences prefs = context.getSharedPreferences("com.fortumo.android.PREFS", 0);
        String key = "bundle_version_" + serviceId + "_" + simInfo.getMcc() + "_" + simInfo.getMnc();
        // Returns "" when no version has been saved; ServiceFetcher treats an empty value as "no
        // cached version".
        return prefs.getString(key, "");
    }

    public static void saveCachedVersion(Context context, String serviceId, TelephonyInfo.CarrierInfo simInfo, String version) {
        SharedPreferences prefs = context.getSharedPreferences("com.fortumo.android.PREFS", 0);
        SharedPreferences.Editor editor = prefs.edit();
        String key = "bundle_version_" + serviceId + "_" + simInfo.getMcc() + "_" + simInfo.getMnc();
        editor.putString(key, version);
        PrefsUtils.apply(editor);
    }

    /**
     * Sets the flag that checkNotLocked reads. Returns false only if writing the preference
     * throws.
     */
    public boolean lockCache() {
        boolean result = true;

        try {
            SharedPreferences prefs = this.context.getSharedPreferences("com.fortumo.android.PREFS", 0);
            SharedPreferences.Editor editor = prefs.edit();
            String key = "bundle_version_" + this.serviceId + "_" + this.mcc + "_" + this.mnc + "_locked";
            editor.putBoolean(key, true);
            PrefsUtils.apply(editor);
        } catch (Exception e) {
            Logger.error("Unexpected exception:", e);
            result = false;
        }

        return result;
    }
}
