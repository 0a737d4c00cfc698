/*
 * Collects in-app analytics as one JSON session at a time, held in static state. startSession
 * builds the session with device info under "i" and an empty event list under "l", logEvent and
 * setParam add to it, and endSession detaches it and hands it to a SessionSender thread. Calls
 * must run start, then events, then end; events and parameters given with no session are logged as
 * warnings and dropped. The gzip, backlog-file and network helpers here are shared with
 * SessionSender, which does the upload.
 */
package mobilepayment;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.Display;
import android.view.WindowManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import payment.lib.Logger;
import payment.lib.TelephonyInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Statistics
{

    /**
     * Checked by the public session methods; while false they do nothing.
     */
    private static boolean enabled = true;

    /**
     * The open session, or null before startSession, after endSession or after a failed start.
     */
    private static JSONObject session;

    private static String apkSource;

    /**
     * Name of the backlog file in the cache directory, written by saveToDisk and read, then
     * deleted on a successful send, by SessionSender.
     */
    static String sessionFileName = "session-data.file";


    /**
     * Lookup table for digitAt: indices 0 to 25 give A to Z and 26 to 35 give 0 to 9.
     */
    private static char[] alphanumericChars = new char[]{
            'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H',
            'I', 'J', 'K', 'L', 'M', 'N', 'O', 'P',
            'Q', 'R', 'S', 'T', 'U', 'V', 'W', 'X',
            'Y', 'Z',
            '0', '1', '2', '3', '4', '5', '6', '7', '8', '9'
    };


    public static void startSession(Context context)
    {
        if (enabled) {
            // Starting again replaces any open session without sending it.
            Statistics.session = new JSONObject();
            try {
                session.put("l", new JSONArray());
                session.put("i", collectDeviceInfo(context));
            } catch (JSONException e) {
                Logger.debug.warn("Statistics: Error while starting session", e);

                // A failed start leaves no session, so later events are ignored rather than added
                // to a half-built one.
                Statistics.session = null;
            }
        }
    }

    public static void logEvent(String event)
    {
        // An empty table gives the event an empty "p" object.
        logEvent(event, new Hashtable());
    }

    public static void logEvent(String event, Map params)
    {
        if (enabled) {
            if (Statistics.session != null) {
                JSONObject eventJson;
                try {
                    eventJson = new JSONObject();
                    // Each event becomes an object with "p" for the params, "ts" for epoch
                    // milliseconds and "e" for the name, appended to the "l" array.
                    JSONObject paramsJson = new JSONObject(params);
                    eventJson.put("p", paramsJson);
                    long time = System.currentTimeMillis();
                    eventJson.put("ts", time);
                    eventJson.put("e", event);
                    Statistics.session.getJSONArray("l").put(eventJson);
                } catch (JSONException e) {
                    Logger.debug.error("Statistics: Error while adding event " + event + ", " + e);
                }
            } else {
                Logger.debug.warn("Statistics: Event " + event + " was ignored, session isn't started.");
            }
        }
    }

    public static void setParam(String key, Object value)
    {
        if (enabled) {
            try {
                // Parameters go into the device info object "i"; putOpt skips the call when key or
                // value is null. With no session the lookup throws NullPointerException, which is
                // logged as a warning.
                Statistics.session.getJSONObject("i").putOpt(key, value);
            } catch (JSONException e) {
                Logger.debug.error("Statistics: Error while adding param " + key + "=" + value);
            } catch (NullPointerException e) {
                Logger.debug.warn("Statistics: Can't add parameter " + key + ", session isn't started.");
            }
        }
    }


    public static void endSession(Context context)
    {
        if (enabled) {
            JSONObject oldSession = Statistics.session;
            if (oldSession != null) {
                File cacheDir = context.getCacheDir();
                // The field is cleared before the send starts, so events logged after this point
                // are ignored until the next startSession, while the sender thread works on the
                // detached object.
                Statistics.session = null;
                Thread t = new Thread(new SessionSender(cacheDir, oldSession, context));
                t.start();
            } else {
                Logger.debug.warn("Statistics: session isn't started, endSession was ignored.");
            }
        }
    }

    static JSONArray loadSavedStatistics(File sessionFile)
    {
        FileInputStream fileInputStream = null;
        ByteArrayOutputStream boas = null;
        byte buffer[] = null;
        int len = 0;

        try {
            // The whole file is read into memory; it holds a gzipped JSON array as written by
            // saveToDisk.
            fileInputStream = new FileInputStream(sessionFile);
            boas = new ByteArrayOutputStream();
            buffer = new byte[4096];
            while ((len = fileInputStream.read(buffer)) != -1) boas.write(buffer, 0, len);
            String asJSON = Statistics.decompress(boas.toByteArray());
            // An empty decompressed text falls through to the empty array at the end.
            if (asJSON.length() > 0) {
                JSONArray json = new JSONArray(asJSON);
                // Keep the list bounded by dropping the oldest entry
                if (json.length() > 100) {
                    // Only one entry is dropped per load: a file of 101 sessions loads as 100,
                    // entries 1 to 100 of the original.
                    JSONArray stats = new JSONArray();
                    for (int i = 1; i < json.length(); i++) {
                        stats.put(stats.length(), json.get(i));
                    }

                    return stats;
                } else {
                    return json;
                }
            }
        } catch (IOException e) {
            Logger.debug.warn("IO exception while loading saved statistics.", e);
        } catch (JSONException e) {
            Logger.debug.warn("Can't parse saved statistics.", e);
        } finally {
            if (fileInputStream != null) {
                try {
                    fileInputStream.close();
                } catch (IOException e) {
                    Logger.debug.warn("Statistics: Error closing a stream.", e);
                }
            }
            if (boas != null) {
                try {
                    boas.close();
                } catch (IOException e) {
                    Logger.debug.warn("Statistics: Error closing a stream.", e);
                }
            }
        }

        // Any read, gzip or parse failure also ends here, so an unreadable backlog is treated as
        // empty and is later overwritten or deleted by SessionSender.
        return new JSONArray();
    }


    public static boolean isNetworkConnected(Context context)
    {
        ConnectivityManager cm =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        // if no network is available networkInfo will be null, otherwise check if we are connected
        return networkInfo != null && networkInfo.isConnected();
    }

    static void saveToDisk(byte[] dataToSave, File cacheDir)
    {
        Logger.debug.debug("writing statistics data to disk");
        File file;
        FileOutputStream out;
        try
        {
            file = new File(cacheDir, Statistics.sessionFileName);
            // The stream is opened without append, so each save replaces the file; the bytes
            // written already contain the backlog SessionSender loaded from it.
            out = new FileOutputStream(file);
            try {
                out.write(dataToSave);
            } finally {
                out.close();
            }
        } catch (FileNotFoundException fnf) {
            Logger.debug.error("Statistics: FileNotFoundException while writing JSON to disk");
        } catch (IOException e) {
            Logger.debug.error("Statistics: IOException while writing JSON to disk");
        }
    }


    static byte[] compress(String str) throws IOException
    {
        ByteArrayOutputStream outputStream =
                new ByteArrayOutputStream(str.length());
        GZIPOutputStream gzipOutputStream = new GZIPOutputStream(outputStream);

        gzipOutputStream.write(str.getBytes("UTF8"));

        // Closing the gzip stream writes the remaining deflated data and the gzip trailer, so the
        // bytes must be taken only after it.
        gzipOutputStream.close();

        byte result[] = outputStream.toByteArray();

        outputStream.close();

        return result;
    }

    private static String decompress(byte[] compressed) throws IOException
    {
        ByteArrayInputStream inputStream = new ByteArrayInputStream(compressed);
        GZIPInputStream gzipInputStream = new GZIPInputStream(inputStream);
        byte buffer[] = new byte[64];
        ByteArrayOutputStream result = new ByteArrayOutputStream();
        int len = 0;

        while ((len = gzipInputStream.read(buffer)) != -1) {
            result.write(buffer, 0, len);
        }

        gzipInputStream.close();
        inputStream.close();

        // Decoded once as a whole, as compress encoded it.
        return result.toString("UTF8");
    }

    public static String getApkSource(Context context)
    {
        // The result is cached in the static field, but a null result is not, so every call that
        // found no source reads the APK again.
        if (apkSource == null) {
            try {
                ApplicationInfo ai = context.getPackageManager().getApplicationInfo(
                        context.getPackageName(), 0);
                GregorianCalendar gc = new GregorianCalendar();
                // Opens the installed APK as a zip to read the stored modification time of its
                // manifest entry; a missing entry makes ze null and the call fails into the catch
                // below.
                ZipFile zf = new ZipFile(ai.sourceDir);
                ZipEntry ze = zf.getEntry("AndroidManifest.xml");
                long time = ze.getTime();
                zf.close();
                // The calendar uses the device's default time zone, so the fields below are local
                // time.
                gc.setTime(new java.util.Date(time));
                // The source is encoded in the manifest's timestamp, marked by February 2002
                if (gc.get(Calendar.YEAR) == 2002 && gc.get(Calendar.MONTH) == 1) {
                    // Three characters come from the timestamp: 10 seconds, day 3 and minute 12
                    // give indices 5, 2 and 12, which is "FCM"; minutes above 35 give '_'.
                    apkSource = new String(new char[]{
                            Statistics.digitAt(gc.get(Calendar.SECOND) / 2),
                            Statistics.digitAt(gc.get(Calendar.DAY_OF_MONTH) - 1),
                            Statistics.digitAt(gc.get(Calendar.MINUTE)),
                    });
                } else {
                    apkSource = null;
                }
            } catch (Exception e) {
                Logger.debug.warn("getApkSource", e);
                apkSource = null;
            }
        }
        return apkSource;
    }

    private static char digitAt(int n)
    {
        // Any index outside 0 to 35, such as minute 40, gives '_'.
        return 0 <= n && n < alphanumericChars.length ?
                alphanumericChars[n] :
                '_';
    }

    private static JSONObject collectDeviceInfo(Context context) throws JSONException
    {
        JSONObject json = new JSONObject();
        Object obj;

        // put with a null value removes the key, so an APK without a source marker sends no "src"
        // entry.
        json.put("src", Statistics.getApkSource(context));
        json.put("v", "9.1");
        // With the constant "2-u", the all-digit test fails, "b" becomes "2" and only the -u
        // pattern matches, so "plugin" is "unity"; a value without a known suffix would leave
        // "plugin" out.
        if ("2-u".matches("[0-9]{1,3}")) {
            json.put("b", "2-u");
            json.put("plugin", JSONObject.NULL);
        } else {
            json.put("b", "2-u".substring(0, 1));
            if ("2-u".matches("[0-9]{1,3}-c")) {
                json.put("plugin", "corona");
            }
            if ("2-u".matches("[0-9]{1,3}-m")) {
                json.put("plugin", "marmalade");
            }
            if ("2-u".matches("[0-9]{1,3}-u")) {
                json.put("plugin", "unity");
            }
        }
        json.put("ts", System.currentTimeMillis());
        json.put("d", false);
        json.put("brand", android.os.Build.BRAND);
        json.put("model", android.os.Build.MODEL);
        json.put("android", android.os.Build.VERSION.RELEASE);
        json.put("android id",
                Settings.Secure.getString(context.getContentResolver(),
                        Settings.Secure.ANDROID_ID));
        json.put("package", context.getPackageName());
        // A null installer is stored as JSONObject.NULL so that the "installer" key stays present
        // instead of being removed by put.
        if ((obj = getInstallerPackage(context)) == null) obj = JSONObject.NULL;
        json.put("installer", obj);
        json.put("locale", context.getResources().getConfiguration().locale.toString());
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Point screenSize = new Point();
        int screenWidth;
        int screenHeight;
        // Display.getSize exists from API level 13; older devices use the separate width and
        // height getters.
        if (android.os.Build.VERSION.SDK_INT >= 13) {
            windowManager.getDefaultDisplay().getSize(screenSize);
            screenWidth = screenSize.x;
            screenHeight = screenSize.y;
        } else {
            Display display = windowManager.getDefaultDisplay();
            screenWidth = display.getWidth();
            screenHeight = display.getHeight();
        }
        json.put("scw", screenWidth);
        json.put("sch", screenHeight);
        TelephonyInfo.CarrierInfo carrierInfo = TelephonyInfo.getCarrierInfo(context);
        json.put("mcc", carrierInfo.getMcc());
        json.put("mnc", carrierInfo.getMnc());
        json.put("sim", TelephonyInfo.getSimState(context));
        json.put("tablet", TelephonyInfo.isTablet(context));
        // The phone number is stored only when one is available; otherwise "msisdn" is false and
        // "phone number" is JSONObject.NULL.
        boolean hasMSISDN = !TextUtils.isEmpty(TelephonyInfo.getPhoneNumber(context));
        json.put("msisdn", hasMSISDN);
        json.put("phone number", hasMSISDN ? TelephonyInfo.getPhoneNumber(context) : JSONObject.NULL);
        json.put("user id", TelephonyInfo.getUserId(context));
        json.put("network", TelephonyInfo.getNetworkType(context));
        json.put("nfc", hasSystemFeature(context, "android.hardware.nfc"));
        json.put("telephony", hasSystemFeature(context, "android.hardware.telephony"));
        json.put("brc", MpUtils.isPaymentBroadcastEnabled(context));

        return json;
    }

    private static boolean hasSystemFeature(Context context, String name)
    {
        PackageManager pm = context.getPackageManager();
        if (pm.hasSystemFeature(name)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns null when the package manager knows no installer; collectDeviceInfo maps that to
     * JSONObject.NULL.
     */
    private static String getInstallerPackage(Context context)
    {
        String packageName = context.getPackageName();
        return context.getPackageManager().getInstallerPackageName(packageName);
    }
}
