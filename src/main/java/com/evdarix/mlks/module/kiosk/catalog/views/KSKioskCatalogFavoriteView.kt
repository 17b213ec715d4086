/*
 * Fills the shared row view with a fixed heading and the favourites collection the caller passes
 * in. The row's adapter follows changes to that collection, so the row updates without another
 * call.
 */
package com.evdarix.mlks.module.kiosk.catalog.views

import androidx.recyclerview.widget.RecyclerView
import com.evdarix.lib.mlkc.model.KCTitle
import com.evdarix.mlks.R
import com.evdarix.mlks.core.KSRootActivity
import com.evdarix.mlks.module.kiosk.KSTitlePagerFragment
import io.realm.RealmResults

/** The catalogue row of the favourite titles; a title opens the favourites' pager on it. */
class KSKioskCatalogFavoriteView(activity: KSRootActivity) : KSKioskCatalogRowView(activity) {

    fun setFavorites(favorites: RealmResults<KCTitle>) {
        headerView.setText(R.string.ks_kiosk_favorites_title)
        setTitles(favorites)
    }

    override fun onTitleClick(title: KCTitle) {
        activity.pushFragment(KSTitlePagerFragment.newFavoriteInstance(title))
    }

    /**
     * Exposes the view with its own type, so the catalogue adapter can call setFavorites without a
     * cast.
     */
    class Holder(val favoriteView: KSKioskCatalogFavoriteView) : RecyclerView.ViewHolder(favoriteView)
}
