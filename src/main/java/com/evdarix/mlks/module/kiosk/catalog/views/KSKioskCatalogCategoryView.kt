package com.evdarix.mlks.module.kiosk.catalog.views

import androidx.recyclerview.widget.RecyclerView
import com.evdarix.lib.mlkc.model.KCCategory
import com.evdarix.lib.mlkc.model.KCTitle
import com.evdarix.mlks.core.KSRootActivity
import com.evdarix.mlks.module.kiosk.KSTitlePagerFragment

/** The catalogue row of one category: its name and its titles; a title opens the category's pager on it. */
class KSKioskCatalogCategoryView(activity: KSRootActivity) : KSKioskCatalogRowView(activity) {
    private var category: KCCategory? = null

    fun setCategory(category: KCCategory?) {
        this.category = category
        headerView.text = category?.let { activity.appConfiguration.categoryName(it) }
        setTitles(category?.titles)
    }

    override fun onTitleClick(title: KCTitle) {
        activity.pushFragment(KSTitlePagerFragment.newInstance(category, title))
    }

    class Holder(val categoryView: KSKioskCatalogCategoryView) : RecyclerView.ViewHolder(categoryView)
}
