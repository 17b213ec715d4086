package com.evdarix.mlks.module.base

import android.content.Context
import android.os.Bundle
import android.view.View

/**
 * A web page of the kiosk (legal pages, the member's web sign-in...), shown as a dialog or
 * pushed in the root activity, titled with the given title.
 */
class KSWebViewDialogFragment : KSBaseWebViewDialogFragment() {

    fun isDialog(): Boolean = showsDialog

    override fun getTitle(ctx: Context): String? = arguments?.getString(ARG_TITLE)?.takeIf { it.isNotEmpty() }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        arguments?.getString(ARG_URL)?.let { setURL(it) }
    }

    companion object {
        private const val ARG_URL = "url"
        private const val ARG_TITLE = "title"

        @JvmStatic
        fun newInstance(url: String, title: String?) = KSWebViewDialogFragment().apply {
            arguments = Bundle().apply {
                putString(ARG_URL, url)
                putString(ARG_TITLE, title)
            }
        }
    }
}
