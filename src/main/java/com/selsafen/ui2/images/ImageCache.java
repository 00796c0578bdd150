/*
 * Keeps decoded contact photos in an in-memory LRU cache sized from the heap limit, and provides a
 * retained fragment that carries the cache across activity recreation.
 */
package com.selsafen.ui2.images;

import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.LruCache;

public final class ImageCache {
    
    public LruCache<String, Bitmap> memoryCache;

    public ImageCache() {
        // Budget in kilobytes: one tenth of the maximum heap, so 64 MB gives 6554.
        final int cacheSize = Math.round(0.1f * Runtime.getRuntime().maxMemory() / 1024);
        memoryCache = new LruCache<String, Bitmap>(cacheSize) {

            @Override
            protected final int sizeOf(String key, Bitmap bitmap) {
                final int bitmapSize = Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1
                ? bitmap.getByteCount() / 1024
                : bitmap.getRowBytes() * bitmap.getHeight() / 1024;
                // Entries are weighed in kilobytes; a bitmap under 1 KB counts as 1, so every
                // entry uses some budget.
                return bitmapSize == 0 ? 1 : bitmapSize;
            }
        };
    }
    
    public static final class RetainedCacheFragment extends Fragment {
        
        public Object imageCache;

        @Override
        public final void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Keeps this fragment, and the cache it holds, across configuration changes.
            setRetainInstance(true);
        }
    }
}
