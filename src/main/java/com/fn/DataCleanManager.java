/*
 * Measures and empties three cache folders: internal cache, external cache and the external
 * ImageCache folder. cacheDirs supplies the folders, and both public methods walk each of them.
 * The size path recurses with getFolderSize and formats the byte total with getFormatSize. The
 * clean path recurses with deleteContents, deleting files before their parent folders. A missing
 * or null folder counts as zero bytes and is skipped when cleaning.
 */
package com.fn;

import android.content.Context;

import java.io.File;
import java.math.BigDecimal;

/**
 * Size and clean-up of the app's caches: the internal and external cache folders and the image
 * cache (ImageCache) kept by LoaderImpl.
 */
public class DataCleanManager {

    private static File[] cacheDirs(Context context) {
        // getExternalCacheDir and getExternalFilesDir can return null when shared storage is
        // unavailable, so entries here may be null and both walkers must accept that.
        return new File[]{context.getCacheDir(), context.getExternalCacheDir(),
                context.getExternalFilesDir("ImageCache")};
    }

    /**
     * Total size of the caches as text, e.g. "0B", "512.5KB", "1.2MB".
     */
    public static String getAppDataCacheSize(Context context) throws Exception {
        long size = 0;
        for (File dir : cacheDirs(context)) {
            size += getFolderSize(dir);
        }
        return getFormatSize(size);
    }

    /**
     * Deletes everything inside the caches, keeping the folders themselves.
     */
    public static void cleanAppDataCache(Context context) {
        for (File dir : cacheDirs(context)) {
            deleteContents(dir);
        }
    }

    private static long getFolderSize(File file) {
        // A null entry from cacheDirs, or a folder that was never created, adds nothing.
        if (file == null || !file.exists()) {
            return 0;
        }
        if (file.isFile()) {
            return file.length();
        }
        long size = 0;
        // listFiles returns null when the folder cannot be read, which is why the loop is guarded.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                size += getFolderSize(child);
            }
        }
        return size;
    }

    /**
     * Files pass through harmlessly: listFiles on a file returns null, so only the caller's delete
     * removes it.
     */
    private static void deleteContents(File dir) {
        if (dir == null) {
            return;
        }
        File[] children = dir.listFiles();
        if (children != null) {
            for (File child : children) {
                // Children are emptied first because File.delete fails on a folder that still has
                // entries.
                deleteContents(child);
                child.delete();
            }
        }
    }

    private static String getFormatSize(long size) {
        if (size < 1024) {
            return size + "B";
        }
        String[] units = {"KB", "MB", "GB", "TB"};
        // Example: 1536 bytes gives 1.5 and stays in KB, so the result is "1.5KB". 1048576 gives
        // 1024, which divides once more to 1.0 and yields "1.0MB".
        double value = size / 1024.0;
        int unit = 0;
        // The unit bound stops the loop at TB, so larger totals are shown as a TB count above
        // 1024.
        while (value >= 1024 && unit < units.length - 1) {
            value /= 1024;
            unit++;
        }
        // Rounds half-up to one decimal, so 1.25 becomes "1.3". toPlainString keeps large values
        // out of exponent notation.
        return new BigDecimal(value).setScale(1, BigDecimal.ROUND_HALF_UP).toPlainString() + units[unit];
    }
}
