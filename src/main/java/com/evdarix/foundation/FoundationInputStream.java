/*
 * Reads a product's content through a native driver: the constructor gets a driver from the
 * Product and opens a handle on the named sub-product, each read asks CLayer for bytes from that
 * handle, and close releases it.
 */
package com.evdarix.foundation;

import androidx.annotation.NonNull;

import java.io.IOException;
import java.io.InputStream;

public class FoundationInputStream extends InputStream {
    /**
     * Shared by every instance, so driver lookup and opening never run in two constructors at
     * once.
     */
    public static final Object lock = new Object();
    public boolean closed;
    public long driver;
    public long handle;

    public FoundationInputStream(Product product, String sousproduct, String code, byte[] app, byte[] usr) {
        this.closed = false;
        synchronized (lock) {
            this.driver = product.getDriver(sousproduct, code, app, usr);
            this.handle = CLayer.mlu_driver_open(this.driver, sousproduct);
        }
    }

    @Override // java.io.InputStream
    public int read() throws IOException {
        byte[] b = new byte[1];
        // Anything other than exactly one byte counts as end of stream; the mask turns the signed
        // byte into 0 to 255.
        if (CLayer.mlu_driver_read(this.driver, this.handle, b, 1L) == 1) {
            return b[0] & 255;
        }
        return -1;
    }

    @Override // java.io.InputStream
    public int read(@NonNull byte[] b) throws IOException {
        int readed = (int) CLayer.mlu_driver_read(this.driver, this.handle, b, b.length);
        if (readed == 0) {
            return -1;
        }
        return readed;
    }

    @Override // java.io.InputStream
    public int read(@NonNull byte[] b, int off, int len) throws IOException {
        // The native call fills a fresh buffer from index 0, so the bytes are copied into b at off
        // afterwards; a zero-byte native read is reported as end of stream.
        byte[] buffer = new byte[len];
        int readed = (int) CLayer.mlu_driver_read(this.driver, this.handle, buffer, len);
        if (readed > 0) {
            System.arraycopy(buffer, 0, b, off, readed);
        }
        if (readed == 0) {
            return -1;
        }
        return readed;
    }

    @Override // java.io.InputStream, java.io.Closeable, java.lang.AutoCloseable
    public synchronized void close() throws IOException {
        // The flag makes close run once even if called again or from finalize; each close also
        // purges the native driver cache.
        if (!this.closed) {
            this.closed = true;
            CLayer.mlu_driver_close(this.driver, this.handle);
            CLayer.mlu_purge_drivers_cache();
        }
    }

    @Override // java.lang.Object
    public void finalize() throws Throwable {
        close();
        super.finalize();
    }
}
