/*
 * Runs the home screen: it builds the bottom and drawer menus, hands them to the view, and routes
 * each chosen menu item to a navigation call, a legal page or a background user or debug task.
 * onViewCreated must run initMenus before any other handler, because those handlers read the menu
 * lists. A request by type looks in the bottom menu first and then in the drawer. Most navigation
 * calls get a flag saying whether the item sits in the bottom menu. Background tasks run on the io
 * scheduler, are kept in the inherited disposables, and only log their result.
 */
package com.evdarix.mlks.module.home

import com.evdarix.lib.mlkc.utilities.logger.Log
import com.evdarix.mlks.config.menu.KSMenuTypeItem
import com.evdarix.mlks.module.abstracts.BasePresenter
import com.evdarix.mlks.module.home.interactors.HomeDebugInteractor
import com.evdarix.mlks.module.home.interactors.HomeMenuInteractor
import com.evdarix.mlks.module.home.interactors.HomeUserInteractor
import com.evdarix.mlks.module.home.models.HomeMenuItemModel

import io.reactivex.schedulers.Schedulers

class HomePresenter(
    view: HomeContract.View,
    val menuInteractor: HomeMenuInteractor,
    val userInteractor: HomeUserInteractor,
    val debugInteractor: HomeDebugInteractor,
    val homeNavigation: HomeContract.Navigation,
    val legalRouter: HomeContract.LegalRouter
) : BasePresenter<HomeContract.View>(view), HomeContract.Presenter {

    /**
     * Both lists are set only by initMenus, so reading them earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var mBottomMenu: List<HomeMenuItemModel>
    lateinit var mDrawerMenu: List<HomeMenuItemModel>

    fun deleteLastIssueOfDebug() {
        // There is no observeOn, so both callbacks run on an io thread and must not touch the
        // view.
        disposables.add(
            debugInteractor.deleteLastIssueDebug()
                .subscribeOn(Schedulers.io())
                .subscribe({
                    Log.d(TAG, "deleteLastIssueOfDebug: completed")
                }, {
                    Log.d(TAG, "deleteLastIssueOfDebug: error: ${it.message}")
                })
        )
    }

    fun login() {
        // The flag says whether any LOGIN item exists in the bottom menu, not which item was
        // tapped; with LOGIN only in the drawer it is false.
        val isOnBottomMenu: Boolean = mBottomMenu.any { it.type == KSMenuTypeItem.LOGIN }
        homeNavigation.goToLogin(isOnBottomMenu)
    }

    fun loginWithGoogle() {
        disposables.add(
            userInteractor.loginWithGoogle()
                .subscribeOn(Schedulers.io())
                .subscribe({
                    Log.d(TAG, "loginWithGoogle: completed")
                }, {
                    Log.d(TAG, "loginWithGoogle: error: ${it.message}")
                })
        )
    }

    fun initMenus() {
        mBottomMenu = menuInteractor.getBottomMenu()
        // The bottom menu is stored before the view gets it, and both lists are set before
        // onDisplayHomeAsked reads them.
        mView.initBottomMenu(mBottomMenu)

        mDrawerMenu = menuInteractor.getDrawerMenu()
        mView.initDrawerMenu(mDrawerMenu)
    }

    override fun onDisplayFeedAsked(selectedId: String) {
        // As in login, the flag depends on whether the bottom menu has any FEEDS item at all.
        val isOnBottomMenu: Boolean = mBottomMenu.any { it.type == KSMenuTypeItem.FEEDS }
        homeNavigation.goToFeeds(isOnBottomMenu, selectedId)
    }

    override fun onDisplayHomeAsked() {
        // The interactor picks the home item from both menus. The result is non-null here, so that
        // item is routed like a user tap.
        val homeItem: HomeMenuItemModel = menuInteractor.getHomeItem(mBottomMenu, mDrawerMenu)
        onNavigationMenuClicked(homeItem)
    }

    override fun onDisplayNewsAsked() {
        val newsItem: HomeMenuItemModel? = menuInteractor.getNewsItem(mBottomMenu, mDrawerMenu)
        // If neither menu has a news item, it falls back to showing home.
        newsItem?.let { onNavigationMenuClicked(it) } ?: onDisplayHomeAsked()
    }

    override fun onNavigationMenuAsked(menuItemType: KSMenuTypeItem) {
        // indexOfFirst returns -1 when the type is not in the bottom menu, and the drawer search
        // then takes over.
        var index: Int = mBottomMenu.indexOfFirst { it.type == menuItemType }
        val info: HomeMenuItemModel? =
            if (index < 0) {
                mDrawerMenu.firstOrNull { it.type == menuItemType }
            } else {
                mBottomMenu[index]
            }

        info?.let { itemInfo ->
            onNavigationMenuClicked(itemInfo)
            // Only bottom-menu items that are selectable change the bar's selection. For example,
            // a type found at index 2 gives selectBottomMenuItem(2), while a drawer match selects
            // nothing.
            if (index >= 0 && itemInfo.isSelectable) {
                mView.selectBottomMenuItem(index)
            }
        } ?: kotlin.run {
            Log.d(TAG, "onNavigationMenuAsked: menu not found for type $menuItemType")
        }
    }

    override fun onNavigationMenuClicked(menuItemModel: HomeMenuItemModel) {
        // contains compares with equals, so an item equal to a bottom-menu entry counts as a
        // bottom-menu item.
        val isOnBottomMenu: Boolean = mBottomMenu.contains(menuItemModel)
        when (menuItemModel.type) {
            KSMenuTypeItem.ABOUT -> homeNavigation.goToAbout(isOnBottomMenu)
            KSMenuTypeItem.DEBUG -> homeNavigation.goToDebug(isOnBottomMenu)
            KSMenuTypeItem.DEBUG_DELETE_LAST_ISSUE -> deleteLastIssueOfDebug()
            KSMenuTypeItem.FEEDS -> homeNavigation.goToFeeds(isOnBottomMenu)
            KSMenuTypeItem.KIOSK -> homeNavigation.goToKiosk(isOnBottomMenu)
            KSMenuTypeItem.LIBRARY -> homeNavigation.goToLibrary(isOnBottomMenu)
            KSMenuTypeItem.NEWS -> homeNavigation.goToNews(isOnBottomMenu)
            KSMenuTypeItem.LOGIN -> login()
            KSMenuTypeItem.LOGIN_GOOGLE -> loginWithGoogle()
            KSMenuTypeItem.OFFERS -> homeNavigation.goToOffers(isOnBottomMenu)
            KSMenuTypeItem.PURCHASES -> restorePurchases()
            KSMenuTypeItem.SETTINGS -> homeNavigation.goToSettings(isOnBottomMenu)
            KSMenuTypeItem.CONSENT -> homeNavigation.goToConsent(isOnBottomMenu)
            // For SHARING, APP, URL and URL_IN_APP the item must carry extra; a null extra throws
            // NullPointerException here.
            KSMenuTypeItem.SHARING -> homeNavigation.share(menuItemModel.extra!!)
            KSMenuTypeItem.TUTORIAL -> homeNavigation.goToTutorial(isOnBottomMenu)

            KSMenuTypeItem.APP -> homeNavigation.openApp(isOnBottomMenu, menuItemModel.extra!!)
            KSMenuTypeItem.URL -> homeNavigation.openUrl(isOnBottomMenu, menuItemModel.extra!!)
            KSMenuTypeItem.URL_IN_APP -> homeNavigation.openUrlInApp(
                isOnBottomMenu,
                menuItemModel.titleResId,
                menuItemModel.extra!!
            )

            KSMenuTypeItem.LEGAL_NOTICE -> legalRouter.goToLegalNotice(isOnBottomMenu)
            KSMenuTypeItem.PRIVACY_POLICY -> legalRouter.goToPrivacyPolicy(isOnBottomMenu)
            KSMenuTypeItem.TERMS_OF_SALE -> legalRouter.goToTermsOfSale(isOnBottomMenu)
            KSMenuTypeItem.TERMS_OF_USE -> legalRouter.goToTermsOfUse(isOnBottomMenu)

            KSMenuTypeItem.SEPARATOR -> { /*nothing*/
            }

            // Custom items are handled by the menu configuration, which gets homeNavigation so it
            // can navigate itself.
            KSMenuTypeItem.DYNAMIC ->
                menuInteractor.configuration
                    .onCustomNavigationClicked(menuItemModel, homeNavigation)
        }
    }

    override fun onViewCreated() {
        // The base setup runs first. The menus must then exist before the home item is looked up
        // in them.
        super.onViewCreated()

        initMenus()
        onDisplayHomeAsked()
    }

    fun restorePurchases() {
        disposables.add(
            userInteractor.restorePurchases()
                .subscribeOn(Schedulers.io())
                .subscribe({
                    Log.d(TAG, "restorePurchases: completed")
                }, {
                    Log.d(TAG, "restorePurchases: error: ${it.message}")
                })
        )
    }
}
