/*
 * Lets a tracking or push SDK adapter implement ITrackingService by overriding only the callbacks
 * it needs. Life cycle, consent and event calls it leaves alone stay empty, so a subclass that
 * only watches activities ignores the app's events.
 */
package com.evdarix.lib.mlkc.dependencies.managers.tracking

import android.app.Activity
import android.app.Application
import android.content.Intent
import com.evdarix.lib.mlkc.model.consents.ConsentsType

/** Base of the tracking services: every call does nothing until a service overrides it. */
open class KCTrackingService : ITrackingService {
    override fun init(application: Application) {}
    override fun onCreate(activity: Activity) {}
    override fun onStart(activity: Activity) {}
    override fun onResume(activity: Activity) {}
    override fun onPause(activity: Activity) {}
    override fun onStop(activity: Activity) {}
    override fun onDestroy(activity: Activity) {}
    override fun onNewIntent(activity: Activity, intent: Intent) {}
    override fun onConsentsChanged(consentType: ConsentsType, newState: Boolean) {}
    override fun onTrackEvent(event: Any) {}
}
