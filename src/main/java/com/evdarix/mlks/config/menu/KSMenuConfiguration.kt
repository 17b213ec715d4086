/*
 * Builds the two menus, a bottom bar and a drawer, as lists of KSMenuItem with fixed order values
 * and URLs read from the given KSConfiguration. Both lists are built once, while the constructor
 * runs: the open init methods create the items and each item is then passed to modifyItem.
 * Subclasses customise the menus by overriding those three hooks. getDefaultIcon and
 * getDefaultTitle map a menu type to drawable and string resource ids and throw for any type they
 * do not list.
 */
package com.evdarix.mlks.config.menu

import com.evdarix.mlks.R
import com.evdarix.mlks.config.KSConfiguration

open class KSMenuConfiguration(
    val configuration: KSConfiguration
) {
    /**
     * Properties initialise in declaration order, so the bottom menu is built before the drawer
     * menu. Because initBottomMenu and modifyItem are open and called here, a subclass override
     * runs before that subclass's own properties are initialised and must not depend on them.
     */
    val mBottomMenu: List<KSMenuItem> = modifyEachMenuItem(initBottomMenu())

    /**
     * Built after mBottomMenu, so a modifyItem override sees every bottom item before any drawer
     * item.
     */
    val mDrawerMenu: List<KSMenuItem> = modifyEachMenuItem(initDrawerMenu())

    /**
     * Order values step by 10 from 10 to 70. The three URLs are read from configuration when this
     * runs, during construction. URL and APP are the only bottom items passed selectable = false.
     */
    open fun initBottomMenu(): List<KSMenuItem> {
        return listOf(
            KSMenuItem(
                type = KSMenuTypeItem.KIOSK,
                order = 10,
            ),
            KSMenuItem(
                type = KSMenuTypeItem.LIBRARY,
                order = 20
            ),
            KSMenuItem(
                type = KSMenuTypeItem.NEWS,
                order = 30,
                argumentsUrl = configuration.newsUrl()
            ),
            KSMenuItem(
                type = KSMenuTypeItem.FEEDS,
                order = 40,
            ),
            KSMenuItem(
                type = KSMenuTypeItem.URL,
                order = 50,
                argumentsUrl = configuration.newsUrlBrowser(),
                selectable = false
            ),
            KSMenuItem(
                type = KSMenuTypeItem.APP,
                order = 60,
                argumentsUrl = configuration.newsApp(),
                selectable = false
            ),
            KSMenuItem(
                type = KSMenuTypeItem.OFFERS,
                order = 70
            )
        )
    }

    /**
     * Drawer orders are unevenly spaced, for instance 30 then 50 and 90 then 999. Order 999 places
     * the second SEPARATOR after CONSENT, so it divides the two DEBUG entries from the rest. Both
     * separators pass -1 for icon and title.
     */
    open fun initDrawerMenu(): List<KSMenuItem> {
        return listOf(
            KSMenuItem(
                type = KSMenuTypeItem.LOGIN,
                order = 10
            ),
            KSMenuItem(
                type = KSMenuTypeItem.LOGIN_GOOGLE,
                order = 20,
                argumentsUrl = configuration.memberWebAuthUrl(),
            ),
            KSMenuItem(
                type = KSMenuTypeItem.PURCHASES,
                order = 30
            ),
            KSMenuItem(
                type = KSMenuTypeItem.SETTINGS,
                order = 50
            ),
            KSMenuItem(
                type = KSMenuTypeItem.TUTORIAL,
                order = 52
            ),
            KSMenuItem(
                type = KSMenuTypeItem.SEPARATOR,
                order = 54,
                icon = -1,
                title = -1
            ),
            KSMenuItem(
                type = KSMenuTypeItem.ABOUT,
                order = 60
            ),
            KSMenuItem(
                type = KSMenuTypeItem.LEGAL_NOTICE,
                order = 69,
                argumentsUrl = configuration.legalConfiguration.legalNoticeUrl()
            ),
            KSMenuItem(
                type = KSMenuTypeItem.TERMS_OF_USE,
                order = 70,
                argumentsUrl = configuration.legalConfiguration.termsOfUseUrl()
            ),
            KSMenuItem(
                type = KSMenuTypeItem.TERMS_OF_SALE,
                order = 71,
                argumentsUrl = configuration.legalConfiguration.termsOfSaleUrl()
            ),
            KSMenuItem(
                type = KSMenuTypeItem.PRIVACY_POLICY,
                order = 80,
                argumentsUrl = configuration.legalConfiguration.privacyPolicyUrl()
            ),
            KSMenuItem(
                type = KSMenuTypeItem.CONSENT,
                order = 90
            ),
            KSMenuItem(
                type = KSMenuTypeItem.SEPARATOR,
                order = 999,
                icon = -1,
                title = -1
            ),
            KSMenuItem(
                type = KSMenuTypeItem.DEBUG,
                order = 1000
            ),
            KSMenuItem(
                type = KSMenuTypeItem.DEBUG_DELETE_LAST_ISSUE,
                order = 1010
            )
        )
    }

    /**
     * Several types share one drawable: NEWS, FEEDS, URL and APP all map to
     * ic_tap_and_play_black_24dp. SEPARATOR, and any other type not listed, falls to the else
     * branch. That branch throws Error rather than an Exception, so a surrounding catch (e:
     * Exception) will not stop it.
     */
    open fun getDefaultIcon(menuItem: KSMenuItem): Int = when (menuItem.type) {
        KSMenuTypeItem.ABOUT -> R.drawable.ic_info
        KSMenuTypeItem.CONSENT -> R.drawable.ic_consent
        KSMenuTypeItem.TUTORIAL -> R.drawable.ic_help_black_24dp
        KSMenuTypeItem.KIOSK -> R.drawable.ic_now_widgets
        KSMenuTypeItem.LIBRARY -> R.drawable.ic_file_download
        KSMenuTypeItem.LOGIN -> R.drawable.ic_person
        KSMenuTypeItem.LOGIN_GOOGLE -> R.drawable.ic_account_circle_black_24dp
        KSMenuTypeItem.PURCHASES -> R.drawable.ic_person
        KSMenuTypeItem.SETTINGS -> R.drawable.ic_settings_black_24dp
        KSMenuTypeItem.NEWS -> R.drawable.ic_tap_and_play_black_24dp
        KSMenuTypeItem.FEEDS -> R.drawable.ic_tap_and_play_black_24dp
        KSMenuTypeItem.URL -> R.drawable.ic_tap_and_play_black_24dp
        KSMenuTypeItem.APP -> R.drawable.ic_tap_and_play_black_24dp
        KSMenuTypeItem.DEBUG -> R.drawable.ic_debug
        KSMenuTypeItem.DEBUG_DELETE_LAST_ISSUE -> R.drawable.ic_debug
        KSMenuTypeItem.LEGAL_NOTICE -> R.drawable.ic_subject_24dp
        KSMenuTypeItem.TERMS_OF_USE -> R.drawable.ic_subject_24dp
        KSMenuTypeItem.PRIVACY_POLICY -> R.drawable.ic_verified_user_black_24dp
        KSMenuTypeItem.TERMS_OF_SALE -> R.drawable.ic_subject_24dp
        KSMenuTypeItem.OFFERS -> R.drawable.ic_offers_item
        else -> throw Error("No default icon for ${menuItem.type}")
    }

    /**
     * Mirrors getDefaultIcon type for type, and its else branch also throws Error for SEPARATOR. A
     * subclass adding a new type should extend both methods.
     */
    open fun getDefaultTitle(menuItem: KSMenuItem): Int = when (menuItem.type) {
        KSMenuTypeItem.ABOUT -> R.string.home_menu_about
        KSMenuTypeItem.CONSENT -> R.string.home_menu_consent
        KSMenuTypeItem.TUTORIAL -> R.string.home_menu_tutorial
        KSMenuTypeItem.KIOSK -> R.string.home_menu_kiosk
        KSMenuTypeItem.LIBRARY -> R.string.home_menu_library
        KSMenuTypeItem.LOGIN -> R.string.home_menu_login
        KSMenuTypeItem.LOGIN_GOOGLE -> R.string.home_menu_login_google
        KSMenuTypeItem.PURCHASES -> R.string.home_menu_purchases
        KSMenuTypeItem.SETTINGS -> R.string.home_menu_settings
        KSMenuTypeItem.NEWS -> R.string.home_menu_news
        KSMenuTypeItem.FEEDS -> R.string.home_menu_feeds
        KSMenuTypeItem.URL -> R.string.home_menu_url
        KSMenuTypeItem.APP -> R.string.home_menu_news_app
        KSMenuTypeItem.DEBUG -> R.string.home_menu_debug
        KSMenuTypeItem.DEBUG_DELETE_LAST_ISSUE -> R.string.home_menu_debug_delete_last_issue
        KSMenuTypeItem.LEGAL_NOTICE -> R.string.home_menu_legal_notice
        KSMenuTypeItem.TERMS_OF_USE -> R.string.home_menu_terms_of_use
        KSMenuTypeItem.PRIVACY_POLICY -> R.string.home_menu_privacy_policy
        KSMenuTypeItem.TERMS_OF_SALE -> R.string.home_menu_terms_of_sale
        KSMenuTypeItem.OFFERS -> R.string.home_menu_offers
        else -> throw Error("No default title for ${menuItem.type}")
    }

    /**
     * onEach calls modifyItem for each item in list order and returns the same list instance. Any
     * change must therefore be made on the items themselves, since modifyItem cannot replace them.
     */
    fun modifyEachMenuItem(menu: List<KSMenuItem>): List<KSMenuItem> =
        menu.onEach(::modifyItem)

    /**
     * Does nothing by default. Because both menu properties call it from the constructor, an
     * override runs once per item at construction.
     */
    open fun modifyItem(item: KSMenuItem) {}
}
