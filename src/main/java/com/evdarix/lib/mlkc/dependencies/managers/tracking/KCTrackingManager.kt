/*
 * Forwards app and activity lifecycle, consent, intent and push callbacks to each registered
 * service in registration order. Push messages and tokens reach only IPushService instances, while
 * events from the observable handed to onCreate reach only ITrackingService instances. onCreate
 * must run before onStart, because onStart subscribes to the lateinit observable and would throw
 * if it was never set.
 */
package com.evdarix.lib.mlkc.dependencies.managers.tracking

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent

import com.evdarix.lib.mlkc.model.consents.ConsentsType
import com.evdarix.lib.mlkc.utilities.logger.Log

import io.reactivex.Observable
import io.reactivex.disposables.Disposable

open class KCTrackingManager(val applicationContext: Context) : ITrackingManager {

    private val logTag = KCTrackingManager::class.java.simpleName

    override val services = mutableListOf<ITrackingManager.Service>()

    /**
     * Holds the event subscription opened in onStart; it stays active through onStop and is
     * disposed in onDestroy or replaced on the next onStart.
     */
    private var subscription: Disposable? = null
    private lateinit var mEventObservable: Observable<Any>

    // region ITrackingManager

    override fun addService(service: ITrackingManager.Service) {
        services.add(service)
    }

    override fun init(application: Application) {
        services.forEach { it.init(application) }
    }

    override fun onConsentsChanged(consentType: ConsentsType, newState: Boolean) {
        Log.d(logTag, "onConsentsChanged: type: $consentType, state: $newState")
        services.forEach { it.onConsentsChanged(consentType, newState) }
    }

    override fun onCreate(activity: Activity, eventObservable: Observable<Any>) {
        this.mEventObservable = eventObservable
        services.forEach { it.onCreate(activity) }
    }

    override fun onDestroy(activity: Activity) {
        services.forEach { it.onDestroy(activity) }
        subscription?.dispose()
    }

    override fun onMessageReceived(message: Any): Boolean {
        Log.d(logTag, "onMessageReceived: message: $message")
        // map calls every push service before firstOrNull looks at the results, so all of them see
        // the message; the result is true if any one handled it, e.g. false then true gives true,
        // and no push services gives false.
        return services
            .filterIsInstance<IPushService>()
            .map { it.onMessageReceived(message) }
            .firstOrNull { it } ?: false
    }

    override fun onNewIntent(activity: Activity, intent: Intent) {
        services.forEach { it.onNewIntent(activity, intent) }
    }

    override fun onNewToken(token: String) {
        Log.d(logTag, "onNewToken: token: $token")
        services
            .filterIsInstance<IPushService>()
            .forEach { it.onNewToken(token) }
    }

    override fun onPause(activity: Activity) {
        services.forEach { it.onPause(activity) }
    }

    override fun onResume(activity: Activity) {
        services.forEach { it.onResume(activity) }
    }

    override fun onStart(activity: Activity) {
        services.forEach { it.onStart(activity) }

        // reset subscription if exists
        subscription?.dispose()

        subscription = mEventObservable.subscribe(
            { event ->
                services
                    .filterIsInstance<ITrackingService>()
                    .forEach {
                        it.onTrackEvent(event)
                    }
            },
            {
                Log.d(logTag, "tracking events: error: ${it.message}")
            },
            {
                Log.d(logTag, "tracking events: completed")
            })
    }

    override fun onStop(activity: Activity) {
        services.forEach { it.onStop(activity) }
    }

    override fun removeService(service: ITrackingManager.Service) {
        // Only the first equal entry is removed; an unknown service gives index -1 and the list is
        // left unchanged.
        val serviceIndex = services.indexOf(service)
        if (serviceIndex >= 0 && serviceIndex < services.size) {
            services.removeAt(serviceIndex)
        }
    }

    // endregion
}
