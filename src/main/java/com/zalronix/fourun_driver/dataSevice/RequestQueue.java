/*
 * Keeps one process-wide Volley request queue and an image loader backed by a two-level bitmap
 * cache. getInstance builds the single instance on first use with the context it is given, and
 * later calls ignore their context. Requests go through addToRequestQueue, which forces a
 * 60-second timeout. Images are looked up in memory first, then on disk, under a key made from the
 * URL's hash code.
 */
package com.zalronix.fourun_driver.dataSevice;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

import com.zalronix.fourun_driver.utilities.DiskLruImageCache;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;

public class RequestQueue {

    private static RequestQueue mInstance;
    private com.android.volley.RequestQueue mRequestQueue;
    private ImageLoader mImageLoader;
    private static Context mCtx;

    /**
     * Initial timeout in milliseconds given to DefaultRetryPolicy for every request: 60000 ms is
     * 60 seconds.
     */
    private int MY_SOCKET_TIMEOUT_MS = 60000;

    private RequestQueue(final Context context) {
        mCtx = context;
        mRequestQueue = getRequestQueue();

        mImageLoader = new ImageLoader(mRequestQueue,
                new ImageLoader.ImageCache() {

                    // An LruCache without an overridden sizeOf counts entries, so this holds up to
                    // 20 bitmaps whatever their byte size.
                    private LruCache<String, Bitmap> memoryCache = new LruCache<String, Bitmap>(20);
                    // Disk cache named "image-cache", built with a size limit of 10000000 and
                    // storing bitmaps as PNG at quality 100.
                    private DiskLruImageCache diskCache = new DiskLruImageCache(mCtx, "image-cache", 10000000, Bitmap.CompressFormat.PNG, 100);

                    @Override
                    public Bitmap getBitmap(String url) {
                        Bitmap b;
                        try {
                            // A disk hit is returned but not copied into the memory cache, so
                            // repeated lookups of a disk-only image keep reading from disk.
                            b = memoryCache.get(String.valueOf(url.hashCode()));
                            if (b == null && diskCache != null) {
                                b = diskCache.getBitmap(String.valueOf(url.hashCode()));
                            }
                            return b;
                        } catch (NullPointerException e) {
                            throw new IllegalStateException("Disk Cache Not initialized");
                        }
                    }

                    @Override
                    public void putBitmap(String url, Bitmap bitmap) {
                        try {
                            memoryCache.put(String.valueOf(url.hashCode()), bitmap);
                            if (diskCache != null) {
                                diskCache.putBitmap(String.valueOf(url.hashCode()), bitmap);
                            }
                        } catch (NullPointerException e) {
                            throw new IllegalStateException("Disk Cache Not initialized");
                        }

                    }


                }
        );
    }

    public static synchronized RequestQueue getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new RequestQueue(context);
        }
        return mInstance;
    }


    /**
     * Replaces the queue without stopping the old one; later addToRequestQueue calls use the new
     * queue, while the image loader keeps the queue it was built with.
     */
    public void resetRequestQueue() {
        mRequestQueue = Volley.newRequestQueue(mCtx.getApplicationContext());
    }

    public com.android.volley.RequestQueue getRequestQueue() {
        if (mRequestQueue == null) {
            // The application context is used, so the queue does not hold on to an activity passed
            // as context.
            mRequestQueue = Volley.newRequestQueue(mCtx.getApplicationContext());
        }
        return mRequestQueue;
    }

    public <T> void addToRequestQueue(Request<T> req) {
        // Overwrites any retry policy already set on the request, using Volley's default retry
        // count and backoff multiplier.
        req.setRetryPolicy(new DefaultRetryPolicy(
                MY_SOCKET_TIMEOUT_MS,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        getRequestQueue().add(req);
    }

    public ImageLoader getImageLoader() {
        return mImageLoader;
    }
}
