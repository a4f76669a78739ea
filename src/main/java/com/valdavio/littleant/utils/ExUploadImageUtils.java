/*
 * Loads images for ImageViews through a shared LruCache and a two-thread pool. display() records
 * which url each view last asked for, answers a cache hit at once, and otherwise downloads and
 * decodes on a worker. It then caches the bitmap and posts it to the main thread. There the
 * mWanted map is checked, so the bitmap is set only if the view still wants that url.
 */
package com.valdavio.littleant.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Shows pictures from the network: fetched and decoded on a worker thread, kept in a memory
 * cache, set on the main thread.
 */
public class ExUploadImageUtils {

    private static ExUploadImageUtils sInstance;

    /**
     * At most two downloads run at once, and further requests wait in the pool's queue.
     */
    private final ExecutorService mExecutor = Executors.newFixedThreadPool(2);

    private final Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * The 8 * 1024 * 1024 = 8,388,608 limit is in bytes, because sizeOf returns each bitmap's byte
     * count. For example, a 500x500 ARGB_8888 bitmap takes 1,000,000 bytes, so about eight fit
     * before the least recently used are evicted.
     */
    private final LruCache<String, Bitmap> mCache = new LruCache<String, Bitmap>(8 * 1024 * 1024) {
        @Override
        protected int sizeOf(String key, Bitmap value) {
            return value.getByteCount();
        }
    };

    /**
     * The last url asked for each view, so a recycled row shows only its own picture.
     */
    private final Map<ImageView, String> mWanted = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());

    public static synchronized ExUploadImageUtils getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new ExUploadImageUtils();
        }
        return sInstance;
    }

    /**
     * An empty url leaves the view as it is, and so does a picture that fails to load.
     */
    public void display(final String url, final ImageView imageView) {
        // The url is recorded before the empty check, so a null or empty url also cancels a load
        // still pending for this view: its later url.equals check fails.
        mWanted.put(imageView, url);
        if (url == null || url.isEmpty()) {
            return;
        }
        Bitmap cached = mCache.get(url);
        // A cache hit is set directly on the calling thread, which must therefore be the main
        // thread.
        if (cached != null) {
            imageView.setImageBitmap(cached);
            return;
        }
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = load(url);
                if (bitmap == null) {
                    return;
                }
                // The bitmap is cached even when the view has moved on, so the next request for
                // this url is a hit.
                mCache.put(url, bitmap);
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Runs on the main thread. A view rebound to another url in the meantime
                        // keeps its newer picture.
                        if (url.equals(mWanted.get(imageView))) {
                            imageView.setImageBitmap(bitmap);
                        }
                    }
                });
            }
        });
    }

    private static Bitmap load(String url) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            // Each timeout is 15,000 ms, so one stalled request can hold a pool thread for up to
            // 15 s to connect and up to 15 s per read.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            InputStream in = connection.getInputStream();
            try {
                // BitmapFactory.decodeStream returns null for data it cannot decode, and display()
                // treats that like a failed download.
                return BitmapFactory.decodeStream(in);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            Log.d("xgw2", "image " + url + ": " + e.getMessage());
            return null;
        } finally {
            // The connection is released whether the load succeeded or not.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
