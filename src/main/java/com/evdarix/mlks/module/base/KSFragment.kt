package com.evdarix.mlks.module.base

import android.content.Context
import com.evdarix.mlks.config.KSConfiguration
import com.evdarix.mlks.core.KSRootActivity
import com.trello.rxlifecycle3.components.support.RxFragment
import io.reactivex.disposables.CompositeDisposable

/**
 * A screen hosted by the root activity; it keeps the activity and its configuration while
 * attached, and clears its subscriptions when its view goes.
 */
open class KSFragment : RxFragment(), KSModuleInterface {

    @JvmField
    var mRootActivity: KSRootActivity? = null

    lateinit var mConfiguration: KSConfiguration

    @JvmField
    val mDisposables = CompositeDisposable()

    val rootActivity: KSRootActivity
        get() = mRootActivity ?: requireActivity() as KSRootActivity

    override fun onAttach(context: Context) {
        super.onAttach(context)
        mRootActivity = context as? KSRootActivity
        mRootActivity?.let { mConfiguration = it.appConfiguration }
    }

    override fun onDestroyView() {
        mDisposables.clear()
        super.onDestroyView()
    }

    override fun onDetach() {
        mRootActivity = null
        super.onDetach()
    }

    override fun getTitle(ctx: Context): String? = null
}
