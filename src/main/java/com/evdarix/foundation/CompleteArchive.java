/*
 * Unpacks a gzip-compressed tar archive, read from one FileInputStream, into a directory and wraps
 * that directory in a Release. The string and File overloads of unpackTo become a file Uri and
 * meet in the synchronized Uri version, which streams entries through GZIP and tar readers,
 * creates directories, copies file contents and checks each entry path with resolveEntry. Failures
 * are logged and reported as a null result, not thrown. The input stream is closed at the end of
 * each unpack, so a second call on the same instance reads a closed stream and returns null.
 */
package com.evdarix.foundation;

import android.net.Uri;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;

import org.apache.commons.compress.archivers.ArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;

public class CompleteArchive {
    public FoundationContext context;
    /**
     * May be null, in which case unpackTo returns null without touching the target directory.
     */
    public FileInputStream inputStream;

    public CompleteArchive(@NonNull FoundationContext context, @Nullable FileInputStream istream) {
        this.context = context;
        this.inputStream = istream;
    }

    public final void closeQuietly(Closeable closeable) {
        try {
            if (closeable != null) {
                closeable.close();
            }
        } catch (IOException e) {
        }
    }

    /**
     * Rejects any entry whose canonical path leaves root: with root /data/r, the entry ../x
     * resolves to /data/x and throws. Adding the separator keeps a sibling such as /data/rx from
     * passing the prefix test. The IOException ends the unpack in the catch of unpackTo.
     */
    private static File resolveEntry(File root, String name) throws IOException {
        File target = new File(root, name);
        String rootPath = root.getCanonicalPath();
        String targetPath = target.getCanonicalPath();
        if (!targetPath.equals(rootPath) && !targetPath.startsWith(rootPath + File.separator)) {
            throw new IOException("Archive entry outside of target directory: " + name);
        }
        return target;
    }

    public Release unpackTo(String path) {
        return unpackTo(Uri.parse("file://" + path));
    }

    public Release unpackTo(File path) {
        return unpackTo(Uri.parse("file://" + path.getAbsolutePath()));
    }

    @Nullable
    public synchronized Release unpackTo(@NonNull Uri path) {
        Release result;
        if (this.inputStream == null) {
            result = null;
        } else {
            BufferedOutputStream ostream = null;
            TarArchiveInputStream tistream = null;
            try {
                tistream = new TarArchiveInputStream(new GZIPInputStream(new BufferedInputStream(this.inputStream)));
                File root = new File(path.getPath());
                root.mkdirs();
                while (true) {
                    ArchiveEntry ntry = tistream.getNextEntry();
                    if (ntry == null) {
                        break;
                    } else if (ntry.isDirectory()) {
                        resolveEntry(root, ntry.getName()).mkdirs();
                    } else {
                        // A file entry needs its parent directory to exist already, either root or
                        // one made by an earlier directory entry; otherwise FileOutputStream
                        // throws FileNotFoundException, which is caught below.
                        ostream = new BufferedOutputStream(new FileOutputStream(resolveEntry(root, ntry.getName().replace("/./", "/"))));
                        // The buffer is capped at 2048 bytes. A smaller entry gets a buffer of its
                        // exact size, so a 500-byte entry gets a 500-byte buffer; an empty entry
                        // gets one byte, as a read into an empty buffer never reaches -1.
                        byte[] buffer = new byte[ntry.getSize() < 2048 ? (int) Math.max(ntry.getSize(), 1) : 2048];
                        while (true) {
                            // The tar stream reports -1 at the end of the current entry, not of
                            // the whole archive, so leaving this loop only moves on to the next
                            // entry.
                            int readed = tistream.read(buffer);
                            if (readed == -1) {
                                break;
                            }
                            ostream.write(buffer, 0, readed);
                        }
                        closeQuietly(ostream);
                    }
                }
                // Built only after every entry was written; any exception skips it and leaves
                // result null.
                result = new Release(this.context, path);
            } catch (FileNotFoundException e) {
                Log.d("MLFoundation", e.getMessage());
                result = null;
            } catch (IOException e2) {
                Log.d("MLFoundation", e2.getMessage());
                result = null;
            }
            // The tar, file and output streams are closed on every path, including after a failure.
            closeQuietly(tistream);
            closeQuietly(this.inputStream);
            closeQuietly(ostream);
        }
        return result;
    }

    public CompleteArchive(FoundationContext context, String archivefile) throws FileNotFoundException {
        this(context, new FileInputStream(new File(archivefile)));
    }

    public CompleteArchive(FoundationContext context, File archivefile) throws FileNotFoundException {
        this(context, new FileInputStream(archivefile));
    }

    public CompleteArchive(FoundationContext context, Uri archivefile) throws FileNotFoundException {
        this(context, new FileInputStream(archivefile.getPath()));
    }
}
