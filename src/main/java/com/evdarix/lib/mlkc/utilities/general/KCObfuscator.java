package com.evdarix.lib.mlkc.utilities.general;

import android.util.Base64;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.evdarix.lib.mlkc.utilities.logger.Log;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The former password encryption: AES/CBC with a fixed key and IV, Base64 text. Only decrypt
 * remains, for KCMigrateMemberEncryptionOperation.
 */
public final class KCObfuscator {

    private static final String TAG = "KCObfuscator";

    private KCObfuscator() {
    }

    /**
     * @return the clear text, or null when cipher cannot be decrypted with key and iv.
     */
    @Nullable
    public static String decrypt(@NonNull String key, @NonNull String iv, @NonNull String cipher) {
        try {
            final Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
            aes.init(Cipher.DECRYPT_MODE,
                    new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"),
                    new IvParameterSpec(iv.getBytes(StandardCharsets.UTF_8)));
            return new String(aes.doFinal(Base64.decode(cipher, Base64.NO_WRAP)), StandardCharsets.UTF_8);
        } catch (Exception e) {
            Log.e(TAG, "Failed to decrypt", e);
            return null;
        }
    }
}
