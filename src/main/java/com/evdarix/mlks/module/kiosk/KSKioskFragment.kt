package com.evdarix.mlks.module.kiosk

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.evdarix.mlks.R
import com.evdarix.mlks.module.base.KSFragment
import com.evdarix.mlks.module.kiosk.catalog.KSKioskCatalogFragment
import com.evdarix.mlks.module.kiosk.search.SearchFragment

/**
 * The kiosk's home: the catalogue of categories in display mode 1, else the pager of every
 * catalogue title (mode 0) under the catalogue's search button, shown in the container the
 * catalogue's search screen goes into.
 */
class KSKioskFragment : KSFragment() {

    override fun getTitle(ctx: Context): String? = ctx.getString(R.string.ks_kiosk_title)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val layout = FrameLayout(inflater.context)
        layout.id = R.id.app_main_container
        layout.addView(FrameLayout(inflater.context).apply { id = R.id.ks_kiosk_content })
        return layout
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        if (savedInstanceState == null) {
            val content = if (mConfiguration.kioskDisplayMode() == DISPLAY_MODE_CATALOG) {
                KSKioskCatalogFragment()
            } else {
                KSTitlePagerFragment.newInstance(null, null)
            }
            childFragmentManager.beginTransaction().replace(R.id.ks_kiosk_content, content).commit()
        }
        if (mConfiguration.kioskDisplayMode() != DISPLAY_MODE_CATALOG) {
            val button = layoutInflater.inflate(R.layout.view_catalog_search_button, view as ViewGroup, false)
            view.addView(button)
            button.findViewById<View>(R.id.floatingButton).setOnClickListener { openSearch() }
        }
    }

    /**
     * The title search over the kiosk, in the root activity's container as the catalogue's search
     * button opens it (a screen pushed from it comes back to it); Back removes it.
     */
    private fun openSearch() {
        requireActivity().supportFragmentManager.beginTransaction()
            .add(R.id.ks_root_container, SearchFragment(), SearchFragment::class.java.name)
            .addToBackStack(SearchFragment::class.java.name)
            .commit()
    }

    companion object {
        const val DISPLAY_MODE_CATALOG = 1
    }
}
