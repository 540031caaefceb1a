package com.my.android.adman.utils;

import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * Memory cache of the banner images by URL, sized to an eighth of the heap.
 */
public final class ImageCache extends LruCache<String, Bitmap> {

    private static ImageCache cache;

    private ImageCache(int maxBytes) {
        super(maxBytes);
    }

    public static synchronized ImageCache getCache() {
        if (cache == null) {
            cache = new ImageCache((int) Math.min(Integer.MAX_VALUE, Runtime.getRuntime().maxMemory() / 8));
        }
        return cache;
    }

    @Override
    protected int sizeOf(String key, Bitmap value) {
        return Math.max(1, value.getByteCount());
    }
}
