/*
 * Hashes text deterministically, so equal strings give equal digests; the loop turns the 16 digest
 * bytes into hex pairs.
 */
package com.evdarix.lib.mlkc.utilities.general;

import androidx.annotation.NonNull;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/** MD5 of a string's UTF-8 bytes, as 32 lower-case hex digits. */
public final class KCMD5 {

    private KCMD5() {
    }

    @NonNull
    public static String encode(@NonNull String value) {
        try {
            final byte[] digest = MessageDigest.getInstance("MD5").digest(value.getBytes(StandardCharsets.UTF_8));
            final StringBuilder hex = new StringBuilder(digest.length * 2);
            for (byte b : digest) {
                // Masking yields a value from 0 to 255 and %02x pads it to two digits, so byte
                // 0x0a gives 0a and -1 gives ff.
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
