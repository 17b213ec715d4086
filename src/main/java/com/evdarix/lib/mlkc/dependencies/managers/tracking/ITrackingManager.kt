package com.evdarix.lib.mlkc.dependencies.managers.tracking

import android.app.Activity
import android.app.Application
import android.content.Intent
import com.evdarix.lib.mlkc.dependencies.managers.IManager
import com.evdarix.lib.mlkc.model.consents.ConsentsType
import io.reactivex.Observable

/**
 * Hands the application's and activities' life cycle, the app's events, consents and push
 * messages to the tracking services added to it.
 */
interface ITrackingManager : IManager {

    /** A tracking or push SDK plugged into the manager. */
    interface Service {
        fun init(application: Application)
        fun onCreate(activity: Activity)
        fun onStart(activity: Activity)
        fun onResume(activity: Activity)
        fun onPause(activity: Activity)
        fun onStop(activity: Activity)
        fun onDestroy(activity: Activity)
        fun onNewIntent(activity: Activity, intent: Intent)
        fun onConsentsChanged(consentType: ConsentsType, newState: Boolean)
    }

    val services: List<Service>

    fun addService(service: Service)
    fun removeService(service: Service)

    fun init(application: Application)
    fun onConsentsChanged(consentType: ConsentsType, newState: Boolean)

    /** eventObservable carries the app's events to the ITrackingService instances from onStart. */
    fun onCreate(activity: Activity, eventObservable: Observable<Any>)
    fun onStart(activity: Activity)
    fun onResume(activity: Activity)
    fun onPause(activity: Activity)
    fun onStop(activity: Activity)
    fun onDestroy(activity: Activity)
    fun onNewIntent(activity: Activity, intent: Intent)

    /** True when a push service handled the message. */
    fun onMessageReceived(message: Any): Boolean
    fun onNewToken(token: String)
}
