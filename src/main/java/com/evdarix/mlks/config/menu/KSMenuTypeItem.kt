package com.evdarix.mlks.config.menu

/**
 * The kinds of entries the bottom bar and the drawer can hold; HomePresenter routes each one.
 */
enum class KSMenuTypeItem {
    KIOSK,
    LIBRARY,
    NEWS,
    FEEDS,
    URL,
    APP,
    OFFERS,
    LOGIN,
    LOGIN_GOOGLE,
    PURCHASES,
    SETTINGS,
    TUTORIAL,
    SEPARATOR,
    ABOUT,
    LEGAL_NOTICE,
    TERMS_OF_USE,
    TERMS_OF_SALE,
    PRIVACY_POLICY,
    CONSENT,
    DEBUG,
    DEBUG_DELETE_LAST_ISSUE,
    SHARING,
    URL_IN_APP,
    DYNAMIC
}
