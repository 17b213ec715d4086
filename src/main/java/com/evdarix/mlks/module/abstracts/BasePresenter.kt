package com.evdarix.mlks.module.abstracts

import io.reactivex.disposables.CompositeDisposable

/**
 * Holds the view and the subscriptions of a presenter; the subscriptions are disposed when the
 * view is destroyed.
 */
abstract class BasePresenter<V : BaseContract.View>(val mView: V) : BaseContract.Presenter {

    val TAG: String = javaClass.simpleName

    val disposables = CompositeDisposable()

    override fun onViewCreated() {}

    override fun onViewStarted() {}

    override fun onViewResumed() {}

    override fun onViewPaused() {}

    override fun onViewStopped() {}

    override fun onViewDestroyed() {
        disposables.clear()
    }
}
