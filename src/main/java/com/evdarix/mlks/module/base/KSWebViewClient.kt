package com.evdarix.mlks.module.base

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.net.MailTo
import android.net.Uri
import android.net.http.SslError
import android.webkit.SslErrorHandler
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.core.app.ShareCompat
import com.evdarix.letsencrypt.rootstore.CertificateValidationState
import com.evdarix.letsencrypt.rootstore.TrustedCertificateStore
import com.evdarix.lib.mlkc.utilities.logger.Log

open class KSWebViewClient(
    private val activity: Activity,
    private val trustedCertificateStore: TrustedCertificateStore? = null,
) : WebViewClient() {

    companion object {
        val TAG: String = KSWebViewClient::class.java.simpleName
    }

    /**
     * This method is called when the web view fails to load the page due to an SSL certificate error.
     * The default implementation does nothing.
     */
    open fun onReceivedSslError() { }

    /**
     * Delegates to [shouldOverrideUrlLoading] with the url of the request.
     *
     * @param view    The WebView that is initiating the callback.
     * @param request the url to be loaded.
     * @return True if the url was handled by the host application, false otherwise.
     */
    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean =
        shouldOverrideUrlLoading(view, request?.url?.toString())

    /**
     * Notify the host application that an SSL error occurred while loading a
     * resource. When the certificate authority is untrusted, the chain is validated
     * against the [TrustedCertificateStore]; the load proceeds only for a trusted chain,
     * otherwise it is cancelled and [onReceivedSslError] is called.
     *
     * @param view The WebView that is initiating the callback.
     * @param handler An SslErrorHandler object that will handle the user's
     * response.
     * @param error The SSL error object.
     */
    @SuppressLint("WebViewClientOnReceivedSslError")
    override fun onReceivedSslError(view: WebView?, handler: SslErrorHandler?, error: SslError?) {
        // Starts as untrusted, so any error other than SSL_UNTRUSTED, or a missing store, ends in
        // cancellation.
        var certificateValidationState: CertificateValidationState = CertificateValidationState.UntrustedChain
        if (error?.primaryError == SslError.SSL_UNTRUSTED) {
            Log.d(TAG, "The certificate authority ${error.certificate.issuedBy.dName} is not trusted")
            // Only an unknown certificate authority is checked against the store; errors such as
            // an expired certificate or a host mismatch never proceed.
            certificateValidationState = trustedCertificateStore?.validateSslCertificateChain(error.certificate) ?: certificateValidationState
        } else {
            Log.d(TAG, "SSL error ${error?.primaryError}")
        }
        Log.d(TAG, "The certificate authority validation result is $certificateValidationState")

        // The load continues only for a chain the store reports as trusted.
        if (certificateValidationState is CertificateValidationState.TrustedChain) {
            handler?.proceed()
        } else {
            // The default handling runs, then the request is cancelled explicitly and subclasses
            // are told through onReceivedSslError().
            super.onReceivedSslError(view, handler, error)
            /* Cancel any pending request. */
            handler?.cancel()
            Log.e(TAG, "error: $error")
            onReceivedSslError()
        }
    }

    /**
     * Give the host application a chance to take over the control when a new url
     * is about to be loaded in the current WebView. "tel" urls open the dialer and
     * "mailto" urls with a recipient open an email chooser.
     *
     * @param view The WebView that is initiating the callback.
     * @param url the url to be loaded.
     * @return True if the host application wants to leave the current WebView
     * and handle loading the url by itself, otherwise return false.
     */
    @Deprecated("Deprecated in Java")
    override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {

        // A return inside this block exits the whole function. Any other scheme, and mailto with a
        // blank recipient, falls through to the default handling.
        Uri.parse(url)?.apply {
            when (scheme) {
                "tel" -> {
                    // ACTION_DIAL only fills in the number in the dialer and places no call.
                    activity.startActivity(Intent(Intent.ACTION_DIAL, this))
                    return true
                }
                "mailto" -> MailTo.parse(toString())?.takeIf { it.to.isNotBlank() }?.let {
                    ShareCompat.IntentBuilder(activity)
                        .addEmailTo(arrayOf(MailTo.parse(toString()).to))
                        .setEmailCc(arrayOf(MailTo.parse(toString()).cc))
                        .setSubject(MailTo.parse(toString()).subject)
                        .setText(MailTo.parse(toString()).body)
                        .setType("message/rfc822")
                        .startChooser()
                    return true
                }
            }
        }

        return super.shouldOverrideUrlLoading(view, url)
    }

}
