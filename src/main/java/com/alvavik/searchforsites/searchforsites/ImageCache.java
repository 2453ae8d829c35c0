/*
 * A process-wide singleton LRU store mapping string keys to bitmaps. Callers fetch the shared
 * instance, look a bitmap up by key, and add it after decoding.
 */
package com.alvavik.searchforsites.searchforsites;

import android.graphics.Bitmap;
import android.util.LruCache;

// In-memory cache of decoded images (icons, marker images), sized to an eighth of the heap.
public class ImageCache {
    private static ImageCache instance;
    private final LruCache<String, Bitmap> cache;

    private ImageCache() {
        // Capacity and sizeOf are both in kilobytes, so a 256 MB heap gives 32768 KB. Entries
        // under 1 KB still count as 1, so every entry uses part of the limit.
        cache = new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 1024 / 8)) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                return Math.max(1, bitmap.getByteCount() / 1024);
            }
        };
    }

    public static synchronized ImageCache getInstance() {
        if (instance == null) {
            instance = new ImageCache();
        }
        return instance;
    }

    public Bitmap getImageFromWarehouse(String key) {
        // A null key is ignored both ways: a get returns null and an add does nothing.
        return key == null ? null : cache.get(key);
    }

    public void addImageToWarehouse(String key, Bitmap bitmap) {
        if (key != null && bitmap != null) {
            cache.put(key, bitmap);
        }
    }
}
