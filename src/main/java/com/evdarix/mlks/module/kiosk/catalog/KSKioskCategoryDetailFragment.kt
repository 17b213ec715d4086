/*
 * Reads the category's object id from the arguments and hosts a title pager for that category as a
 * child fragment. newInstance must be used, so the id is in the arguments. getTitle falls back to
 * the kiosk title when the category is not found or the context is not the root activity.
 */
package com.evdarix.mlks.module.kiosk.catalog

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.evdarix.lib.mlkc.model.KCCategory
import com.evdarix.lib.mlkc.utilities.Utils
import com.evdarix.mlks.R
import com.evdarix.mlks.core.KSRootActivity
import com.evdarix.mlks.module.base.KSFragment
import com.evdarix.mlks.module.kiosk.KSTitlePagerFragment

/** One category's screen: the pager of its titles, under the category's name. */
class KSKioskCategoryDetailFragment : KSFragment() {

    /**
     * Queried from Realm on every read, with no caching; a missing argument or a deleted category
     * gives null.
     */
    private val category: KCCategory?
        get() = Utils.getRealmInstance().where(KCCategory::class.java)
            .equalTo("objectId", arguments?.getString(CATEGORY_OBJECTID)).findFirst()

    override fun getTitle(ctx: Context): String? =
        category?.let { (ctx as? KSRootActivity)?.appConfiguration?.categoryName(it) } ?: ctx.getString(R.string.ks_kiosk_title)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val layout = FrameLayout(inflater.context)
        layout.id = R.id.app_main_container
        return layout
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Runs only on a fresh start: after recreation the child fragment manager restores the
        // pager itself, and replacing it again would discard the restored one.
        if (savedInstanceState == null) {
            childFragmentManager.beginTransaction()
                .replace(R.id.app_main_container, KSTitlePagerFragment.newInstance(category, null)).commit()
        }
    }

    companion object {
        private const val CATEGORY_OBJECTID = "CATEGORY_OBJECTID"

        @JvmStatic
        fun newInstance(category: KCCategory): KSKioskCategoryDetailFragment {
            val fragment = KSKioskCategoryDetailFragment()
            fragment.arguments = Bundle().apply { putString(CATEGORY_OBJECTID, category.objectId) }
            return fragment
        }
    }
}
