/*
 * Builds the home screen's bottom and drawer menus from the configured menu items and picks the
 * home and news entries from them. getMenu drops disabled items, sorts the rest by index and turns
 * each into a HomeMenuItemModel with default title and icon when none is set. getHomeItem and
 * getNewsItem then search the already built lists, trying the bottom menu before the drawer.
 */
package com.evdarix.mlks.module.home.interactors

import com.evdarix.mlks.config.KSConfiguration
import com.evdarix.mlks.config.menu.KSMenuItem
import com.evdarix.mlks.config.menu.KSMenuTypeItem
import com.evdarix.mlks.module.abstracts.BaseContract
import com.evdarix.mlks.module.home.models.HomeMenuItemModel

class HomeMenuInteractor(
        val configuration: KSConfiguration) : BaseContract.Interactor {

    fun getBottomMenu(): List<HomeMenuItemModel> {
        return getMenu(configuration.menu.mBottomMenu)
    }

    fun getDrawerMenu(): List<HomeMenuItemModel> {
        return getMenu(configuration.menu.mDrawerMenu)
    }

    /**
     * first() throws NoSuchElementException if both lists are empty, so at least one menu must
     * keep an enabled item.
     */
    fun getHomeItem(bottomMenu: List<HomeMenuItemModel>,
                    drawerMenu: List<HomeMenuItemModel>): HomeMenuItemModel {
        return if (bottomMenu.isNotEmpty()) bottomMenu.first() else drawerMenu.first()
    }

    /**
     * The first FEEDS or NEWS entry in the bottom menu wins. The drawer is searched only when the
     * bottom menu has none, and the result is null when neither has one.
     */
    fun getNewsItem(bottomMenu: List<HomeMenuItemModel>,
                    drawerMenu: List<HomeMenuItemModel>): HomeMenuItemModel? {
        return bottomMenu.firstOrNull { it.type in listOf(KSMenuTypeItem.FEEDS, KSMenuTypeItem.NEWS) }
                ?: drawerMenu.firstOrNull { it.type in listOf(KSMenuTypeItem.FEEDS, KSMenuTypeItem.NEWS) }
    }

    /**
     * Example: enabled items with index 2, 0 and 1 come out ordered 0, 1, 2. A null titleResId or
     * iconResId is replaced with the configuration's default for that item.
     */
    fun getMenu(menuItems: List<KSMenuItem>): List<HomeMenuItemModel> {
        return menuItems.filter { isEnabled(it) }
                .sortedBy { it.index }
                .map {
                    HomeMenuItemModel(it.type,
                            it.index,
                            it.titleResId ?: configuration.menu.getDefaultTitle(it),
                            it.iconResId ?: configuration.menu.getDefaultIcon(it),
                            it.extra,
                            isSelectable(it)
                    )
                }
    }

    fun isEnabled(menuItem: KSMenuItem): Boolean {
        // The when has no else branch, so adding a KSMenuTypeItem value requires a new case here.
        // The two debug types always return false.
        return when (menuItem.type) {
            KSMenuTypeItem.APP -> menuItem.extra != null
            KSMenuTypeItem.CONSENT -> configuration.isConsentEnabled()
            KSMenuTypeItem.DEBUG_DELETE_LAST_ISSUE,
            KSMenuTypeItem.DEBUG -> false
            KSMenuTypeItem.SETTINGS -> configuration.settingsPanelEnabled()
            // LOGIN is shown only when member authentication is on. PURCHASES and LOGIN_GOOGLE
            // both require it off, so the member login never appears together with either of them.
            KSMenuTypeItem.LOGIN -> configuration.memberEnableAuthentication()
            KSMenuTypeItem.PURCHASES -> !configuration.memberEnableAuthentication() && configuration.kioskAllowPurchasesRestore()
            KSMenuTypeItem.LOGIN_GOOGLE -> configuration.kioskEnableAccountSelection() && configuration.kioskContainsPurchases() && !configuration.memberEnableAuthentication()
            KSMenuTypeItem.TUTORIAL -> configuration.tutorialEnabled()
            KSMenuTypeItem.OFFERS -> configuration.offersEnabled()
            // Link-like types such as NEWS, URL, the legal pages and SHARING are hidden unless
            // extra is set.
            KSMenuTypeItem.NEWS -> menuItem.extra != null
            KSMenuTypeItem.SEPARATOR -> true
            KSMenuTypeItem.URL_IN_APP -> menuItem.extra != null
            KSMenuTypeItem.URL -> menuItem.extra != null
            KSMenuTypeItem.TERMS_OF_SALE -> menuItem.extra != null
            KSMenuTypeItem.TERMS_OF_USE -> menuItem.extra != null
            KSMenuTypeItem.PRIVACY_POLICY -> menuItem.extra != null
            KSMenuTypeItem.LEGAL_NOTICE -> menuItem.extra != null
            KSMenuTypeItem.FEEDS -> configuration.rssEnabled()
            KSMenuTypeItem.KIOSK -> true
            KSMenuTypeItem.LIBRARY -> true
            KSMenuTypeItem.DYNAMIC -> true
            KSMenuTypeItem.SHARING -> menuItem.extra != null
            KSMenuTypeItem.ABOUT -> true
        }
    }

    fun isSelectable(menuItem: KSMenuItem): Boolean {
        // APP and URL items are never selectable, even when their isSelectable flag is true.
        return menuItem.isSelectable
                && menuItem.type !in arrayOf(KSMenuTypeItem.APP, KSMenuTypeItem.URL)
    }
}
