package com.melnetor.h86b002f;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Shows images by URL: cached ones at once, others after a download off the UI thread; until then,
 * and when the download fails, the placeholder.
 */
public class ImageLoader {
    private MemoryCache memoryCache = new MemoryCache();
    // The URL each view should show last; a recycled row may have been given another one meanwhile.
    private Map<ImageView, String> imageViews = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());
    private ExecutorService executorService = Executors.newFixedThreadPool(3);
    private Handler handler = new Handler(Looper.getMainLooper());

    public void DisplayImage(final String url, final ImageView imageView, int placeholderId) {
        imageViews.put(imageView, url);

        Bitmap bitmap = memoryCache.get(url);
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
            return;
        }

        imageView.setImageResource(placeholderId);
        executorService.submit(new Runnable() {
            @Override public void run() {
                final Bitmap loaded = getBitmap(url);
                if (loaded == null) return;
                memoryCache.put(url, loaded);

                handler.post(new Runnable() {
                    @Override public void run() {
                        if (url.equals(imageViews.get(imageView))) imageView.setImageBitmap(loaded);
                    }
                });
            }
        });
    }

    private Bitmap getBitmap(String url) {
        try {
            InputStream input = new URL(url).openStream();
            try {
                return BitmapFactory.decodeStream(input);
            } finally {
                input.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    public void clearCache() {
        memoryCache.clear();
    }
}
