/*
 * Holds an unpacked release directory as a file URI and builds its ContentManifest from it on
 * demand.
 */
package com.evdarix.foundation;

import android.net.Uri;

/**
 * An unpacked release directory. Its manifest is read on first use.
 */
public class Release {
    public final FoundationContext context;
    public final Uri path;
    private ContentManifest manifest;

    public Release(FoundationContext context, Uri path) {
        this.context = context;
        this.path = path;
    }

    public Release(FoundationContext context, String path) {
        this(context, Uri.parse("file://" + path));
    }

    public Uri getPath() {
        return this.path;
    }

    /**
     * Synchronized so that two threads calling at once share one manifest rather than each
     * building its own.
     */
    public synchronized ContentManifest getManifest() {
        if (this.manifest == null) {
            this.manifest = new ContentManifest(this.context, this.path);
        }
        return this.manifest;
    }
}
