package com.galtetia.premium.framework.util;

import android.content.Context;
import android.os.Environment;

import java.io.File;

/**
 * Settings of a bitmap cache: how much memory it may hold and where its disk part lives.
 */
public class ImageCache {

    public static class ImageCacheParams {
        /** Kilobytes of memory the cache may hold; 5 MB until setMemCacheSizePercent. */
        public int memCacheSize = 1024 * 5;
        public File diskCacheDir;

        /**
         * uniqueName is the cache's folder under the app's cache directory (the external one when
         * mounted).
         */
        public ImageCacheParams(Context context, String uniqueName) {
            File cacheDir = null;
            if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                cacheDir = context.getExternalCacheDir();
            }
            if (cacheDir == null) {
                cacheDir = context.getCacheDir();
            }
            diskCacheDir = new File(cacheDir, uniqueName);
        }

        /**
         * Sets the memory cache to a share of the app's maximum heap, between 1 % and 80 %
         * (0.01 to 0.8); e.g. 0.25 with a 64 MB heap gives 16 MB.
         */
        public void setMemCacheSizePercent(float percent) {
            if (percent < 0.01f || percent > 0.8f) {
                throw new IllegalArgumentException("setMemCacheSizePercent - percent must be between 0.01 and 0.8 (inclusive)");
            }
            memCacheSize = Math.round(percent * Runtime.getRuntime().maxMemory() / 1024);
        }
    }
}
