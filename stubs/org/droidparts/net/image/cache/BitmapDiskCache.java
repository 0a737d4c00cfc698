package org.droidparts.net.image.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Pair;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;

import org.droidparts.util.Strings;

/** Stand-in for droidparts (not served here): image files in the app's cache folder, by key. */
public class BitmapDiskCache {
    private static BitmapDiskCache instance;
    private final File dir;

    public static synchronized BitmapDiskCache getDefaultInstance(Context ctx) {
        File dir = new File(ctx.getCacheDir(), "img");
        if (instance == null || !instance.dir.equals(dir)) {
            instance = new BitmapDiskCache(dir);
        }
        return instance;
    }

    private BitmapDiskCache(File dir) {
        this.dir = dir;
        dir.mkdirs();
    }

    /** The stored bytes, or null. */
    public byte[] get(String key) {
        File f = file(key);
        try {
            return f.exists() ? Files.readAllBytes(f.toPath()) : null;
        } catch (IOException e) {
            return null;
        }
    }

    public void put(String key, byte[] bytes) {
        try (FileOutputStream out = new FileOutputStream(file(key))) {
            out.write(bytes);
        } catch (IOException e) {
            file(key).delete();
        }
    }

    public void put(String key, Bitmap bm, Pair<Bitmap.CompressFormat, Integer> format) {
        try (FileOutputStream out = new FileOutputStream(file(key))) {
            bm.compress(format.first, format.second, out);
        } catch (IOException e) {
            file(key).delete();
        }
    }

    private File file(String key) {
        return new File(dir, Strings.getSHA1(key));
    }
}
