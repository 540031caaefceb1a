package com.my.android.adman.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.my.android.adman.Tracer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.MessageDigest;

/**
 * Banner images kept as files in the app's cache folder, named by the MD5 of their URL. Until
 * init has given a folder, nothing is found and nothing is kept.
 */
public final class DiskImageCache {

    private static final DiskImageCache cache = new DiskImageCache();

    private File dir;

    private DiskImageCache() {
    }

    public static DiskImageCache getCache() {
        return cache;
    }

    public synchronized void init(Context context) {
        if (dir == null) {
            dir = new File(context.getApplicationContext().getCacheDir(), "adman_images");
        }
    }

    private synchronized File getFile(String url) {
        if (dir == null || url == null) {
            return null;
        }
        try {
            byte[] md5 = MessageDigest.getInstance("MD5").digest(url.getBytes("UTF-8"));
            return new File(dir, String.format("%032x", new BigInteger(1, md5)));
        } catch (Exception e) {
            return null;
        }
    }

    public Bitmap get(String url) {
        File file = getFile(url);
        return file != null && file.isFile() ? BitmapFactory.decodeFile(file.getAbsolutePath()) : null;
    }

    /**
     * Writes the stream to the URL's file; null when it can't be written.
     */
    public File put(InputStream in, String url) {
        File file = getFile(url);
        if (file == null || (!file.getParentFile().isDirectory() && !file.getParentFile().mkdirs())) {
            return null;
        }
        try {
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
            } finally {
                out.close();
            }
            return file;
        } catch (Exception e) {
            Tracer.d("image not cached: " + e.getMessage());
            file.delete();
            return null;
        }
    }
}
