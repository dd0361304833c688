package com.melnetor.h86b002f;

import android.graphics.Bitmap;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Bitmaps by URL; a null URL is a key like any other, so it never throws.
 */
public class MemoryCache {
    private Map<String, Bitmap> cache = Collections.synchronizedMap(new HashMap<String, Bitmap>());

    public Bitmap get(String url) {
        return cache.get(url);
    }

    public void put(String url, Bitmap bitmap) {
        cache.put(url, bitmap);
    }

    public void clear() {
        cache.clear();
    }
}
