/*
 * Stand-in for the content layer's native library (JNI), which is not part of this tree and cannot be had here.
 * Its content cipher is unknown, so this stand-in reads product files as they are stored (the backend stand-in
 * ships its archives unencrypted): a driver is a product directory, a handle an open file in it. The token is
 * the MD5 of the app and user keys.
 */
package com.evdarix.foundation;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

public final class CLayer {
    private static final Map<Long, String> drivers = new HashMap<>();
    private static final Map<Long, RandomAccessFile> handles = new HashMap<>();
    private static long next = 1;

    private CLayer() {
    }

    public static synchronized void mlu_get_token(byte[] token, byte[] app, byte[] usr) {
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            md5.update(app == null ? new byte[0] : app);
            md5.update(usr == null ? new byte[0] : usr);
            System.arraycopy(md5.digest(), 0, token, 0, Math.min(16, token.length));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public static synchronized long mlu_driver_get(String productPath, String code, byte[] app, byte[] usr) {
        long id = next++;
        drivers.put(id, productPath);
        return id;
    }

    /** Opens sousproduct (a path under the driver's directory, a "#page" suffix dropped); 0 when it can't be read. */
    public static synchronized long mlu_driver_open(long driver, String sousproduct) {
        String dir = drivers.get(driver);
        if (dir == null || sousproduct == null) {
            return 0;
        }
        try {
            long id = next++;
            handles.put(id, new RandomAccessFile(new File(dir, sousproduct.split("#")[0]), "r"));
            return id;
        } catch (IOException e) {
            return 0;
        }
    }

    /** Reads up to length bytes into buffer; returns the count, 0 at the end or on an error. */
    public static synchronized long mlu_driver_read(long driver, long handle, byte[] buffer, long length) {
        RandomAccessFile file = handles.get(handle);
        if (file == null) {
            return 0;
        }
        try {
            int read = file.read(buffer, 0, (int) Math.min(length, buffer.length));
            return read < 0 ? 0 : read;
        } catch (IOException e) {
            return 0;
        }
    }

    public static synchronized void mlu_driver_close(long driver, long handle) {
        RandomAccessFile file = handles.remove(handle);
        if (file != null) {
            try {
                file.close();
            } catch (IOException ignored) {
            }
        }
    }

    public static synchronized void mlu_purge_drivers_cache() {
        if (handles.isEmpty()) {
            drivers.clear();
        }
    }
}
