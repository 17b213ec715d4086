package com.evdarix.mlks.module.abstracts

/**
 * The MVP roles of a screen: the view shows, the navigation moves between screens, the presenter
 * follows the view's lifecycle, the interactor fetches and changes data.
 */
interface BaseContract {

    interface View

    interface Navigation

    interface Presenter {
        fun onViewCreated()
        fun onViewStarted()
        fun onViewResumed()
        fun onViewPaused()
        fun onViewStopped()
        fun onViewDestroyed()
    }

    interface Interactor
}
