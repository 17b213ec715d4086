package com.evdarix.foundation;

import android.net.Uri;

import java.io.InputStream;

/**
 * One product of a release manifest: a directory (href) under the release directory, read by the
 * reader named in the manifest. Encrypted files are read through the driver of the product.
 */
public class Product {
    public final ContentManifest manifest;
    public final String href;
    public final String readerName;
    public final String readerVersion;
    public final String type;
    public final boolean encrypted;
    public final String key;
    public final FoundationContext context;
    public final String title;
    public final String subtitle;

    public Product(ContentManifest manifest, String href, String readerName, String readerVersion, String type, boolean encrypted, String key, FoundationContext context, String title, String subtitle) {
        this.manifest = manifest;
        this.href = href;
        this.readerName = readerName;
        this.readerVersion = readerVersion;
        this.type = type;
        this.encrypted = encrypted;
        this.key = key;
        this.context = context;
        this.title = title;
        this.subtitle = subtitle;
    }

    public String getHref() {
        return this.href;
    }

    public String getTitle() {
        return this.title;
    }

    /** The product directory: the release directory plus href. */
    public Uri getUri() {
        return Uri.parse("file://" + this.manifest.getPath().getPath() + "/" + this.href);
    }

    public long getDriver(String sousproduct, String code, byte[] app, byte[] usr) {
        return CLayer.mlu_driver_get(getUri().getPath(), code, app, usr);
    }

    /** Opens src, a path relative to the product directory, through the product's driver. */
    public InputStream openEncryptedInputStream(String src) {
        return new FoundationInputStream(this, src, this.key, this.context.getApp(), this.context.getUsr());
    }
}
