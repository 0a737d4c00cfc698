/*
 * Static screen and font helpers. The size checks read width, height and orientation through
 * ScreenUtil and compare them with fixed pixel pairs. Some checks also require the orientation to
 * agree with which side is longer, and one accepts either orientation. getTypefaceFromRes copies a
 * raw resource to a temporary file in the cache directory so Typeface can load it from a path,
 * then deletes the file.
 */
package com.zaldenia.playads.deprecated;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Build;

import com.zaldenia.playads.util.ScreenUtil;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.droidparts.util.IOUtils;

/**
 * This helper class contains deprecated screen size code.
 */
public class ScreenUtilDeprecated {

    private static final int SCREEN_HEIGHT_800 = 800;
    private static final int SCREEN_WIDTH_480 = 480;
    private static final int SCREEN_WIDTH_720 = 720;
    private static final int SCREEN_HEIGHT_1184 = 1184;
    private static final int SCREEN_HEIGHT_1196 = 1196;
    private static final int SCREEN_HEIGHT_1280 = 1280;
    private static final int SCREEN_WIDTH_1080 = 1080;
    private static final int SCREEN_HEIGHT_1920 = 1920;

    public static final int SCREEN_ORIENTATION_REVERSE_LANDSCAPE = 8;
    public static final int SCREEN_ORIENTATION_REVERSE_PORTRAIT = 9;

    public static boolean isDisplayXLarge(Context context) {
        // The extra-large size constant is only compared on API 9 and above; older devices always
        // report false.
        if (Build.VERSION.SDK_INT >= 9) {
            Configuration config = context.getResources().getConfiguration();
            return (config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE;
        }
        return false;
    }

    /**
     * Only matches in landscape, where the height must be 480 and the width 800 or 854; any
     * portrait device returns false.
     */
    public static boolean is480x800Fix(Context context) {
        final int SCREEN_WIDTH_854 = 854;
        int width = ScreenUtil.getScreenWidth(context);
        int height = ScreenUtil.getScreenHeight(context);
        if (!ScreenUtil.isPortrait(context)) {
            return height == SCREEN_WIDTH_480 && (width == SCREEN_HEIGHT_800 || width == SCREEN_WIDTH_854);
        }
        return false;
    }

    /**
     * Requires orientation and dimensions to agree: landscape must be 1280 wide by 720 high,
     * portrait 720 wide by 1280 high. A portrait report of 1280x720 does not match.
     */
    public static boolean is720x1280Fix(Context context) {
        int width = ScreenUtil.getScreenWidth(context);
        int height = ScreenUtil.getScreenHeight(context);
        boolean portrait = ScreenUtil.isPortrait(context);

        if ((!portrait && height == SCREEN_WIDTH_720 && width == SCREEN_HEIGHT_1280)
                || (portrait && height == SCREEN_HEIGHT_1280 && width == SCREEN_WIDTH_720)) {
            return true;
        }
        return false;
    }

    /**
     * Same pattern as the 720x1280 check, with 1184 as the long side.
     */
    public static boolean is720x1184Fix(Context context) {
        int width = ScreenUtil.getScreenWidth(context);
        int height = ScreenUtil.getScreenHeight(context);
        boolean portrait = ScreenUtil.isPortrait(context);
        if ((!portrait && height == SCREEN_WIDTH_720 && width == SCREEN_HEIGHT_1184)
                || (portrait && height == SCREEN_HEIGHT_1184 && width == SCREEN_WIDTH_720)) {
            return true;
        }
        return false;
    }

    /**
     * Unlike the other checks this ignores orientation and matches 768 against either 1280 or
     * 1196, with either value as width or height, so four pairs return true.
     */
    public static boolean is768x1196Fix(Context context) {
        int width = ScreenUtil.getScreenWidth(context);
        int height = ScreenUtil.getScreenHeight(context);
        final int SCREEN_WIDTH_768 = 768;
        if ((width == SCREEN_WIDTH_768 && height == SCREEN_HEIGHT_1280)
                || (height == SCREEN_WIDTH_768 && width == SCREEN_HEIGHT_1280)
                || (height == SCREEN_WIDTH_768 && width == SCREEN_HEIGHT_1196)
                || (width == SCREEN_WIDTH_768 && height == SCREEN_HEIGHT_1196)) {
            return true;
        }
        return false;
    }

    /**
     * Same orientation-aware pattern as the 720x1280 check, for 1080 by 1920.
     */
    public static boolean is1080x1920Fix(Context context) {
        int width = ScreenUtil.getScreenWidth(context);
        int height = ScreenUtil.getScreenHeight(context);
        boolean isPortrait = ScreenUtil.isPortrait(context);
        if ((!isPortrait && height == SCREEN_WIDTH_1080 && width == SCREEN_HEIGHT_1920)
                || (isPortrait && height == SCREEN_HEIGHT_1920 && width == SCREEN_WIDTH_1080)) {
            return true;
        }
        return false;
    }

    /**
     * Typeface can load from a file path here, so the raw resource is first copied to a file in
     * the cache directory. Returns null if the directory cannot be created or copying throws an
     * IOException.
     */
    public static Typeface getTypefaceFromRes(Context context, int typefaceId) {
        File cacheDir = context.getCacheDir();
        InputStream inputStream = context.getResources().openRawResource(typefaceId);

        String cachedFontDirectoryPath = cacheDir.getAbsolutePath() + "/gmg_underground_tmp";
        File cachedFontDirectory = new File(cachedFontDirectoryPath);
        if (!cachedFontDirectory.exists()) {
            boolean success = cachedFontDirectory.mkdirs();
            if (!success) {
                // The resource stream is already open at this point, so it is closed before the
                // early return.
                IOUtils.silentlyClose(inputStream);
                return null;
            }
        }
        String uniqueFilename = cachedFontDirectoryPath + "/tmp.raw";
        BufferedOutputStream out = null;
        try {
            byte[] buffer = new byte[inputStream.available()];
            out = new BufferedOutputStream(new FileOutputStream(uniqueFilename));
            int len;
            while ((len = inputStream.read(buffer)) > 0) {
                out.write(buffer, 0, len);
            }
            // Closing here flushes the buffered stream, so the whole font is on disk before
            // Typeface reads the file. The close in finally then runs a second time on the same
            // stream.
            IOUtils.silentlyClose(out);

            Typeface font = Typeface.createFromFile(uniqueFilename);
            File file = new File(uniqueFilename);
            // The temporary copy is removed once the typeface has been created from it.
            file.delete();
            return font;
        } catch (IOException e) {
            return null;
        } finally {
            IOUtils.silentlyClose(out, inputStream);
        }
    }
}
