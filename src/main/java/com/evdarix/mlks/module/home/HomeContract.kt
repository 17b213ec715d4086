/*
 * MVP contract of the home screen: the view builds the bottom and drawer menus and selects a
 * bottom item, the navigation opens each destination, LegalRouter opens the legal pages, and the
 * presenter receives menu and display requests. Every navigation call except share takes an
 * isOnBottomMenu flag.
 */
package com.evdarix.mlks.module.home

import androidx.fragment.app.Fragment
import com.evdarix.mlks.config.menu.KSMenuTypeItem
import com.evdarix.mlks.module.abstracts.BaseContract
import com.evdarix.mlks.module.home.models.HomeMenuItemModel

interface HomeContract {

    interface View : BaseContract.View {
        fun initBottomMenu(items: List<HomeMenuItemModel>)
        fun initDrawerMenu(items: List<HomeMenuItemModel>)
        fun selectBottomMenuItem(index: Int)
    }

    interface Navigation : BaseContract.Navigation {
        fun goToLogin(isOnBottomMenu: Boolean)
        fun goToAbout(isOnBottomMenu: Boolean)
        fun goToDebug(isOnBottomMenu: Boolean)
        fun goToFeeds(isOnBottomMenu: Boolean)
        /**
         * This overload also carries the mid of the feed to preselect.
         */
        fun goToFeeds(isOnBottomMenu: Boolean, selectedFeedMid: String)
        fun goToKiosk(isOnBottomMenu: Boolean)
        fun goToLibrary(isOnBottomMenu: Boolean)
        fun goToNews(isOnBottomMenu: Boolean)
        fun goToOffers(isOnBottomMenu: Boolean)
        fun goToSettings(isOnBottomMenu: Boolean)
        fun goToConsent(isOnBottomMenu: Boolean)
        fun goToTutorial(isOnBottomMenu: Boolean)
        fun share(text: String)
        fun openApp(isOnBottomMenu: Boolean, packageName: String)
        fun openUrl(isOnBottomMenu: Boolean, url: String)
        fun openUrlInApp(isOnBottomMenu: Boolean, titleResId: Int, url: String)
        fun openCustomFragment(isOnBottomMenu: Boolean, fragment: Fragment)
    }

    /**
     * LegalRouter extends none of the BaseContract roles, so an implementation opts into it
     * separately.
     */
    interface LegalRouter {
        fun goToLegalNotice(isOnBottomMenu: Boolean)
        fun goToPrivacyPolicy(isOnBottomMenu: Boolean)
        fun goToTermsOfSale(isOnBottomMenu: Boolean)
        fun goToTermsOfUse(isOnBottomMenu: Boolean)
    }

    interface Presenter : BaseContract.Presenter {
        fun onDisplayFeedAsked(selectedId: String)
        fun onDisplayHomeAsked()
        fun onDisplayNewsAsked()
        /**
         * Two menu entry points: one takes only a menu type, the other a full menu item model.
         */
        fun onNavigationMenuAsked(menuItemType: KSMenuTypeItem)
        fun onNavigationMenuClicked(menuItemModel: HomeMenuItemModel)
    }
}
