package payment.lib;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * The SDK's texts, images and files. Texts come from strings_<language>.properties under the
 * resource path that MpUtils.setResourcePath stores, or else from the copy shipped beside this
 * class; the shipped English strings.properties is the fallback for missing keys.
 */
public final class Localizer {
    /**
     * strings is cleared and reloaded on each load, while fallback is read only once.
     */
    private static final Properties strings = new Properties();
    private static final Properties fallback = new Properties();
    private static String basePath = "";

    private Localizer() {
    }

    public static synchronized void load(Context context) {
        String path = context.getSharedPreferences(PrefsUtils.PREFS, Context.MODE_PRIVATE).getString("resouce_path", "");
        // Adds a trailing slash, so "res" becomes "res/". An empty path stays empty, and names are
        // then opened as assets.
        basePath = path.length() == 0 || path.endsWith("/") ? path : path + "/";
        // Cleared first so keys from a previous language do not survive a locale change.
        strings.clear();
        String name = "strings_" + Locale.getDefault().getLanguage() + ".properties";
        InputStream in = openFile(context, basePath + name);
        // When the file is missing under the resource path, the copy shipped beside the class for
        // the same language is used.
        if (in == null) {
            in = Localizer.class.getResourceAsStream(name);
        }
        read(strings, in);
    }

    public static synchronized void loadFallback(Context context) {
        // Read only while empty, so repeated refresh calls read the file once.
        if (fallback.isEmpty()) {
            read(fallback, Localizer.class.getResourceAsStream("strings.properties"));
        }
    }

    public static void refresh(Context context) {
        load(context);
        loadFallback(context);
    }

    private static void read(Properties into, InputStream in) {
        if (in == null) {
            // A missing file leaves the table as it is, which is empty after load's clear.
            return;
        }
        try {
            into.load(new InputStreamReader(in, StandardCharsets.UTF_8));
            in.close();
        } catch (IOException e) {
            Logger.warn("Could not read strings", e);
        }
    }

    /**
     * The text for key, filled with args when any are given; the key itself when unknown. A filled
     * text keeps its '%' doubled, so that a caller's own String.format with the same args (as
     * PaymentResultRunnable does) is the one that gives the text as shown.
     */
    public static String getString(Context context, String key, String... args) {
        // A key in the language file wins over the same key in the fallback.
        String text = strings.getProperty(key, fallback.getProperty(key));
        if (text == null) {
            Logger.warn("Missing string " + key);
            return key;
        }
        return args.length > 0 ? String.format(text, (Object[]) args).replace("%", "%%") : text;
    }

    /** The app's drawable resource payment_<name>. */
    public static Drawable getDrawable(Context context, String name) {
        int id = context.getResources().getIdentifier("payment_" + name, "drawable", context.getPackageName());
        // getIdentifier returns 0 when no such resource exists.
        return id == 0 ? null : context.getResources().getDrawable(id);
    }

    public static int dpToPx(Context context, float dp) {
        // Rounded to the nearest pixel: 12dp at density 1.5 gives 18px.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                context.getResources().getDisplayMetrics()));
    }

    public static String getBasePath() {
        return basePath;
    }

    /** Opens a file by absolute path, or an asset by relative path; null when neither exists. */
    public static InputStream openFile(Context context, String path) {
        try {
            File file = new File(path);
            if (file.isAbsolute()) {
                // An absolute path that cannot be read gives null, not an exception.
                return file.canRead() ? new FileInputStream(file) : null;
            }
            return context.getAssets().open(path);
        } catch (IOException e) {
            return null;
        }
    }

    /** The service tags in a downloaded bundle: one for each entry xml/<tag>.xml. */
    public static List<String> listServiceFiles(Context context, String bundleName) throws IOException {
        List<String> tags = new ArrayList<String>();
        ZipFile zip = new ZipFile(new File(context.getFilesDir(), bundleName));
        try {
            for (Enumeration<? extends ZipEntry> e = zip.entries(); e.hasMoreElements(); ) {
                String name = e.nextElement().getName();
                // Only direct children of xml/ count: "xml/a/b.xml" is skipped because a '/'
                // follows index 4.
                if (name.startsWith("xml/") && name.endsWith(".xml") && name.indexOf('/', 4) < 0) {
                    // Strips the 4-character "xml/" and ".xml", so "xml/news.xml" gives the tag
                    // news.
                    tags.add(name.substring(4, name.length() - 4));
                }
            }
        } finally {
            zip.close();
        }
        return tags;
    }

    /** Reads one entry of a downloaded bundle into memory; null when the entry is missing. */
    public static InputStream openServiceFile(Context context, String bundleName, String entry) throws IOException {
        ZipFile zip = new ZipFile(new File(context.getFilesDir(), bundleName));
        try {
            // Zip entry names carry no leading slash, so "/xml/a.xml" is looked up as "xml/a.xml".
            ZipEntry ze = zip.getEntry(entry.startsWith("/") ? entry.substring(1) : entry);
            if (ze == null) {
                return null;
            }
            InputStream in = zip.getInputStream(ze);
            // Copied into memory because the entry stream cannot be read after the zip is closed
            // in finally.
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            UrlUtil.copyStream(in, out);
            return new java.io.ByteArrayInputStream(out.toByteArray());
        } finally {
            zip.close();
        }
    }
}
