/*
 * Decides whether a store purchase can be accepted by checking its signature against a public key.
 * verifyPurchase rejects empty input, generatePublicKey rebuilds the key from its encoded bytes,
 * and verify checks the signature over the signed text. Empty input, a bad key, bad Base64 and a
 * mismatched signature all come back as false with a log line rather than as an exception.
 */
package com.evdarix.lib.mlkc.utilities.purchase.backend.googleplay.support

import android.text.TextUtils
import android.util.Base64
import com.evdarix.lib.mlkc.utilities.logger.Log
import java.security.GeneralSecurityException
import java.security.KeyFactory
import java.security.PublicKey
import java.security.Signature
import java.security.spec.X509EncodedKeySpec

/**
 * Checks Google Play purchase data against its signature with the app's licence public key
 * (base64 X.509 RSA key, SHA1withRSA signature).
 */
object Security {
    private const val TAG = "IABUtil/Security"
    private const val KEY_FACTORY_ALGORITHM = "RSA"
    private const val SIGNATURE_ALGORITHM = "SHA1withRSA"

    /** True only when signedData carries a valid signature made with the key's private half. */
    @JvmStatic
    fun verifyPurchase(base64PublicKey: String, signedData: String, signature: String): Boolean {
        if (TextUtils.isEmpty(signedData) || TextUtils.isEmpty(base64PublicKey) || TextUtils.isEmpty(signature)) {
            Log.e(TAG, "Purchase verification failed: missing data.")
            return false
        }
        return try {
            verify(generatePublicKey(base64PublicKey), signedData, signature)
        } catch (e: GeneralSecurityException) {
            Log.e(TAG, "Purchase verification failed: $e")
            false
        } catch (e: IllegalArgumentException) {
            Log.e(TAG, "Purchase verification failed: bad base64 ($e)")
            false
        }
    }

    private fun generatePublicKey(encodedPublicKey: String): PublicKey {
        val decodedKey = Base64.decode(encodedPublicKey, Base64.DEFAULT)
        return KeyFactory.getInstance(KEY_FACTORY_ALGORITHM).generatePublic(X509EncodedKeySpec(decodedKey))
    }

    private fun verify(publicKey: PublicKey, signedData: String, signature: String): Boolean {
        val signatureBytes = Base64.decode(signature, Base64.DEFAULT)
        val sig = Signature.getInstance(SIGNATURE_ALGORITHM)
        sig.initVerify(publicKey)
        // Kotlin's toByteArray uses UTF-8, so these bytes must equal the ones that were signed.
        sig.update(signedData.toByteArray())
        // A well-formed signature that does not match gives false here; malformed signature bytes
        // throw SignatureException instead, which verifyPurchase catches.
        if (!sig.verify(signatureBytes)) {
            Log.e(TAG, "Signature verification failed.")
            return false
        }
        return true
    }
}
