/*
 * Turns a password string into one Base64 token and back. The key is built once per instance from
 * a string resource, while each call makes a fresh Cipher, so calls share no cipher state.
 * decryptData reads exactly the layout encryptData writes: 12 IV bytes, then the cipher text with
 * the 16-byte GCM tag at its end.
 */
package com.evdarix.lib.mlkc.utilities.general;

import android.content.Context;
import android.util.Base64;

import androidx.annotation.NonNull;

import com.evdarix.lib.mlkc.R;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts the stored member passwords: AES/GCM with the library key (R.string.cipher_key) and a
 * random IV per value, stored in front of the cipher text, all in Base64.
 */
public class Cryptography {

    private static final String TRANSFORMATION = "AES/GCM/NoPadding";
    private static final int IV_LENGTH = 12;
    private static final int TAG_LENGTH_BITS = 128;

    private final SecretKeySpec key;

    public Cryptography(@NonNull Context context) {
        // Cipher.init in both methods throws InvalidKeyException unless the resource's UTF-8 bytes
        // number 16, 24 or 32.
        key = new SecretKeySpec(context.getString(R.string.cipher_key).getBytes(StandardCharsets.UTF_8), "AES");
    }

    @NonNull
    public String encryptData(@NonNull String data) throws GeneralSecurityException {
        final byte[] iv = new byte[IV_LENGTH];
        new SecureRandom().nextBytes(iv);
        final Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(TAG_LENGTH_BITS, iv));
        final byte[] encrypted = cipher.doFinal(data.getBytes(StandardCharsets.UTF_8));
        // A 5-byte input gives 5 + 16 tag bytes from doFinal, so out holds 12 + 21 = 33 bytes.
        final byte[] out = new byte[IV_LENGTH + encrypted.length];
        System.arraycopy(iv, 0, out, 0, IV_LENGTH);
        System.arraycopy(encrypted, 0, out, IV_LENGTH, encrypted.length);
        return Base64.encodeToString(out, Base64.NO_WRAP);
    }

    @NonNull
    public String decryptData(@NonNull String data) throws GeneralSecurityException {
        final byte[] in = Base64.decode(data, Base64.NO_WRAP);
        final Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(TAG_LENGTH_BITS, in, 0, IV_LENGTH));
        // A changed token or a different key fails the tag check, and doFinal throws
        // AEADBadTagException.
        return new String(cipher.doFinal(in, IV_LENGTH, in.length - IV_LENGTH), StandardCharsets.UTF_8);
    }
}
