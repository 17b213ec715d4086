/*
 * Static stream helpers: the one method buffers a whole stream in memory, 8 KB at a time, then
 * decodes it as UTF-8.
 */
package com.evdarix.lib.mlkc.utilities;

import androidx.annotation.NonNull;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public final class StreamUtils {

    private StreamUtils() {
    }

    /** Reads the stream to its end as UTF-8 text, and closes it. */
    @NonNull
    public static String toString(@NonNull InputStream inputStream) throws IOException {
        // Binding the argument in try-with-resources closes it even when a read throws.
        try (InputStream in = inputStream) {
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            final byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            // Decoding once at the end, not chunk by chunk, keeps intact a multi-byte character
            // that is split across two reads.
            return out.toString(StandardCharsets.UTF_8.name());
        }
    }
}
