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

/**
 * The kiosk's home: the catalogue of categories in display mode 1, else the pager of every
 * catalogue title (mode 0), shown in the container the catalogue's search screen goes into.
 */
class KSKioskFragment : KSFragment() {

    override fun getTitle(ctx: Context): String? = ctx.getString(R.string.ks_kiosk_title)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val layout = FrameLayout(inflater.context)
        layout.id = R.id.app_main_container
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
            childFragmentManager.beginTransaction().replace(R.id.app_main_container, content).commit()
        }
    }

    companion object {
        const val DISPLAY_MODE_CATALOG = 1
    }
}
