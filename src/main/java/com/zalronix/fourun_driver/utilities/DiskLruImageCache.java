/*
 * Stores and reads bitmaps in a disk cache with one value per key. putBitmap compresses the bitmap
 * into the entry, then commits and flushes it. getBitmap decodes the stored bytes back into a
 * bitmap. I/O errors are logged, and a failed read gives null.
 */
package com.zalronix.fourun_driver.utilities;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.jakewharton.disklrucache.DiskLruCache;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Bitmaps kept on disk in the app's cache folder, under uniqueName, up to size bytes; the least
 * recently used go first. Keys must be short lower-case words, digits, '-' or '_'.
 */
public class DiskLruImageCache {
    private static final String TAG = DiskLruImageCache.class.getSimpleName();
    /**
     * Null if open fails; both methods would then throw NullPointerException outside their
     * IOException catches.
     */
    private DiskLruCache diskCache;
    private final Bitmap.CompressFormat compressFormat;
    private final int quality;

    public DiskLruImageCache(Context context, String uniqueName, int size, Bitmap.CompressFormat compressFormat, int quality) {
        this.compressFormat = compressFormat;
        this.quality = quality;
        try {
            // Version 1 and a value count of 1. Changing the version makes the library drop all
            // existing entries.
            diskCache = DiskLruCache.open(new File(context.getCacheDir(), uniqueName), 1, 1, size);
        } catch (IOException e) {
            Log.e(TAG, "DiskLruImageCache: ", e);
        }
    }

    public void putBitmap(String key, Bitmap bitmap) {
        DiskLruCache.Editor editor = null;
        try {
            // edit gives null while another edit of the same key is open, and then this bitmap is
            // simply not stored.
            editor = diskCache.edit(key);
            if (editor == null) {
                return;
            }
            // Index 0 is the only value slot, because the cache was opened with a value count of
            // 1.
            try (OutputStream outputStream = editor.newOutputStream(0)) {
                bitmap.compress(compressFormat, quality, outputStream);
            }
            // Commit makes the entry readable, and flush writes the journal so the entry survives
            // a restart.
            editor.commit();
            diskCache.flush();
        } catch (IOException e) {
            Log.e(TAG, "putBitmap: ", e);
            try {
                if (editor != null) {
                    // Abort discards the half-written entry so that a later get does not read it.
                    editor.abort();
                }
            } catch (IOException ignored) {
                Log.e(TAG, "putBitmap: ", ignored);
            }
        }
    }

    public Bitmap getBitmap(String key) {
        // Try-with-resources closes the snapshot after decoding, which releases its open file.
        try (DiskLruCache.Snapshot snapshot = diskCache.get(key)) {
            if (snapshot == null) {
                return null;
            }
            InputStream inputStream = snapshot.getInputStream(0);
            // decodeStream gives null when the bytes are not an image it can read.
            return BitmapFactory.decodeStream(inputStream);
        } catch (IOException e) {
            Log.e(TAG, "getBitmap: ", e);
            return null;
        }
    }
}
