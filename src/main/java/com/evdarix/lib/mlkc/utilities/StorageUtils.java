/*
 * Chooses a directory for storing files of a given size among the app's external files directories
 * and its internal files directory. A candidate qualifies only if it exists, is mounted when
 * external, and has more than 2.1 times the required space free. Two preference orders are offered
 * and getMostPertinentStorage selects between them, while getFileSize estimates a remote file's
 * size from an HTTP HEAD request.
 */
package com.evdarix.lib.mlkc.utilities;

import android.content.Context;
import android.os.Environment;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public final class StorageUtils {

    public static File findNonRemovableExternalStorage(Context context, int requiredSpace) {
        // The array can hold null entries for storage that is currently unavailable, hence the
        // null test below.
        File[] allStorages = ContextCompat.getExternalFilesDirs(context, null);

        // The first qualifying entry in array order is returned.
        for (File file : allStorages) {
            if ((file != null) &&
                !isExternalStorageRemovable(file) &&
                isExternalStorageMounted(file) &&
                hasEnoughSpace(requiredSpace, file.getFreeSpace())) {
                return file;
            }
        }

        return null;
    }

    public static File findRemovableExternalStorage(Context context, int requiredSpace) {
        File[] allStorages = ContextCompat.getExternalFilesDirs(context, null);

        for (File file : allStorages) {
            if ((file != null) &&
                isExternalStorageRemovable(file) &&
                isExternalStorageMounted(file) &&
                hasEnoughSpace(requiredSpace, file.getFreeSpace())) {
                return file;
            }
        }

        return null;
    }

    public static File getStoragePreferringNonRemovable(Context context, int requiredSpace) {
        File nonRemovableExternalStorage = findNonRemovableExternalStorage(context, requiredSpace);
        if (nonRemovableExternalStorage != null) {
            return nonRemovableExternalStorage;
        }

        // In this order internal storage is tried before any removable medium.
        File filesDir = context.getFilesDir();
        if ((filesDir != null) && hasEnoughSpace(requiredSpace, filesDir.getFreeSpace())) {
            return filesDir;
        }

        return findRemovableExternalStorage(context, requiredSpace);
    }

    public static File getStoragePreferringRemovable(Context context, int requiredSpace) {
        File removableExternalStorage = findRemovableExternalStorage(context, requiredSpace);
        if (removableExternalStorage != null) {
            return removableExternalStorage;
        }

        File nonRemovableExternalStorage = findNonRemovableExternalStorage(context, requiredSpace);
        if (nonRemovableExternalStorage != null) {
            return nonRemovableExternalStorage;
        }

        File filesDir = context.getFilesDir();
        if ((filesDir != null) && hasEnoughSpace(requiredSpace, filesDir.getFreeSpace())) {
            return filesDir;
        }

        // Null when no location has enough room, which getMostPertinentStorage passes on to its
        // caller.
        return null;
    }

    //================================================================================
    // Public Static Methods
    //================================================================================

    public static boolean hasEnoughSpace(long requiredSpace, long freeSpace) {
        // Free space must strictly exceed 2.1 times the need; e.g. 100 MB required passes only
        // with more than 210 MB free, and a need of 0 accepts any positive free space.
        return 2 * requiredSpace + (0.1 * requiredSpace) < freeSpace;
    }

    public static int getFileSize(@NonNull String url) {
        HttpURLConnection conn = null;

        try {
            URL urlObject = new URL(url);
            conn = (HttpURLConnection) urlObject.openConnection();
            // HEAD asks for headers only, so the size is read without downloading the body.
            conn.setRequestMethod("HEAD");
            conn.setConnectTimeout(10000);
            conn.setUseCaches(false);
            conn.connect();
            // getContentLength gives -1 when the length is unknown or exceeds Integer.MAX_VALUE,
            // so very large files also get the fallback below.
            final int length = conn.getContentLength();
            conn.disconnect();

            // The fallback value equals 80 × 1024 × 1024 bytes.
            if (length == -1) {
                // Rather than returning -1 which we can't handle, we return 80 Mo.
                return 83886080;
            } else {
                return length;
            }
        } catch (IOException e) {
            // Rather than returning -1 which we can't handle, we return 80 Mo.
            return 83886080;
        }
    }

    @Nullable
    public static File getMostPertinentStorage(@NonNull Context context, int requiredSpace, boolean prefersRemovableStorage) {
        if (prefersRemovableStorage) {
            return getStoragePreferringRemovable(context, requiredSpace);
        } else {
            return getStoragePreferringNonRemovable(context, requiredSpace);
        }
    }

    public static boolean isExternalStorageMounted(@NonNull File file) {
        // The per-path state must equal MEDIA_MOUNTED, so read-only or unmounted volumes are
        // rejected.
        return Environment.getExternalStorageState(file).equals(Environment.MEDIA_MOUNTED);
    }

    public static boolean isExternalStorageRemovable(@NonNull File file) {
        return Environment.isExternalStorageRemovable(file);
    }

}
