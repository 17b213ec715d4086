package com.evdarix.lib.mlkc.context

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.Message
import com.evdarix.lib.mlkc.model.KCIssue
import com.evdarix.lib.mlkc.model.KCIssueRelease
import com.evdarix.lib.mlkc.model.KCTerm
import com.evdarix.lib.mlkc.operations.base.KCBaseOperation
import com.evdarix.lib.mlkc.operations.standard.KCFetchRemoteCategoriesOperation
import com.evdarix.lib.mlkc.operations.standard.KCFetchRemoteTermsOperation
import com.evdarix.lib.mlkc.operations.standard.KCUpdateDeviceIdFromGoogleAccountOperation
import com.evdarix.lib.mlkc.utilities.Utils
import com.evdarix.lib.mlkc.utilities.logger.Log
import com.evdarix.lib.mlkc.utilities.purchase.KCPurchaseManager
import com.evdarix.lib.mlkc.utilities.purchase.backend.googleplay.KCGooglePlayPurchaseBackend
import io.realm.Realm
import io.realm.RealmChangeListener
import java.lang.ref.WeakReference
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The core library's context: Android context, settings, the threads operations run on, the
 * context listeners and the contents to refresh.
 */
class KCContext(context: Context) {

    /**
     * Receives what the context asks to refresh; the application installs one (RefreshRepository).
     */
    interface InvalidateContentListener {
        fun invalidateDeviceToken(then: () -> Unit)
        fun invalidateMainMember()
        fun invalidateRights()
    }

    val androidContext: Context = context.applicationContext ?: context

    val settings = KCSettings(androidContext)

    val mainHandler = Handler(Looper.getMainLooper())

    /** The thread of the BACKGROUND worker. */
    val backgroundHandler: Handler = startWorkerThread("KCBackgroundWorker")

    /** The thread of the RSS worker, so feed work never waits behind downloads. */
    val rssHandler: Handler = startWorkerThread("KCRSSWorker")

    /** Copy on write: listeners may remove themselves while being notified. */
    val listeners: MutableList<KCContextListener> = CopyOnWriteArrayList()

    var refreshListener: InvalidateContentListener? = null

    private var currentActivityRef: WeakReference<Activity>? = null

    /** The app's Google Play licence key (base64 RSA), set by the app from its configuration. */
    var licensePublicKey: String? = null

    /**
     * Purchases through Google Play: made on first use once the licence key is set and an activity
     * is in the foreground; purchase flows then launch from the current activity.
     */
    var purchaseManager: KCPurchaseManager? = null
        get() {
            val activity = getCurrentActivity() ?: return field
            val key = licensePublicKey
            if (field == null && key != null) {
                field = KCPurchaseManager(this, KCGooglePlayPurchaseBackend(this, activity, key))
            }
            field?.backend?.setActivity(activity)
            return field
        }
        private set

    private val invalidatedContents = mutableSetOf<Content>()

    /** The main thread's Realm, kept open for its change listener. */
    private var mainRealm: Realm? = null

    /** Status changes recorded by the models during writes are told to listeners after each commit. */
    private val mainRealmListener = RealmChangeListener<Realm> {
        KCIssue.onMainRealmChange(this)
        KCIssueRelease.onMainRealmChange(this)
        KCTerm.onMainRealmChange(this)
    }

    private enum class Content { RIGHTS, CATEGORIES, TERMS, CAROUSELS, TAGS }

    init {
        (androidContext as? Application)?.registerActivityLifecycleCallbacks(ActivityTracker())
        Realm.init(androidContext)
        if (Looper.myLooper() == Looper.getMainLooper()) observeMainRealm() else mainHandler.post { observeMainRealm() }
    }

    private fun observeMainRealm() {
        // The models' pending status changes are global to the process: the newest context tells them.
        mainObserver?.let { it.mainRealm?.removeChangeListener(it.mainRealmListener) }
        mainObserver = this
        mainRealm = Utils.getRealmInstance().also { it.addChangeListener(mainRealmListener) }
    }

    /** The activity in the foreground, if any: operations that show dialogs start from it. */
    fun getCurrentActivity(): Activity? = currentActivityRef?.get()

    fun addListener(listener: KCContextListener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener)
        }
    }

    fun removeListener(listener: KCContextListener) {
        listeners.remove(listener)
    }

    fun enqueueOperation(operation: KCBaseOperation<*, *>) {
        Log.d(TAG, "enqueueOperation: ${operation.javaClass.simpleName} on ${operation.worker}")
        operation.start()
    }

    /** Asks the user for a Google account and derives the device id from it. */
    fun updateDeviceIdFromGoogleAccount() {
        enqueueOperation(KCUpdateDeviceIdFromGoogleAccountOperation(this))
    }

    /**
     * Starts [updateDeviceIdFromGoogleAccount] when the device id does not come from a Google
     * account yet; true when it did.
     */
    fun updateDeviceIdFromGoogleAccountIfNeeded(): Boolean {
        if (settings.isGoogleAccountDeviceId()) return false
        updateDeviceIdFromGoogleAccount()
        return true
    }

    // region Invalidation

    fun invalidateRights() = invalidate(Content.RIGHTS)

    fun invalidateCategories() = invalidate(Content.CATEGORIES)

    fun invalidateTerms() = invalidate(Content.TERMS)

    fun invalidateCarousels() = invalidate(Content.CAROUSELS)

    fun invalidateTags() = invalidate(Content.TAGS)

    /** The device credentials are dropped by the refresh listener; then runs once that is done. */
    fun invalidateDeviceToken(then: () -> Unit) {
        val listener = refreshListener
        if (listener != null) {
            listener.invalidateDeviceToken(then)
        } else {
            then()
        }
    }

    /**
     * Refreshes what was invalidated since the last call: the terms and the categories through
     * their operations, the rights through the refresh listener. Carousels are fetched by the
     * refresh itself and tags have no source in this library: their marks are dropped.
     */
    fun refreshInvalidatedContents() {
        val contents = synchronized(invalidatedContents) {
            invalidatedContents.toSet().also { invalidatedContents.clear() }
        }
        if (contents.isEmpty()) return
        Log.d(TAG, "refreshInvalidatedContents: $contents")
        if (Content.TERMS in contents) enqueueOperation(KCFetchRemoteTermsOperation(this))
        if (Content.CATEGORIES in contents) enqueueOperation(KCFetchRemoteCategoriesOperation(this))
        if (Content.RIGHTS !in contents) return
        val listener = refreshListener
        if (listener == null) {
            Log.w(TAG, "refreshInvalidatedContents: no refresh listener")
            return
        }
        listener.invalidateRights()
    }

    private fun invalidate(content: Content) {
        synchronized(invalidatedContents) { invalidatedContents.add(content) }
    }

    // endregion

    private fun startWorkerThread(name: String): Handler {
        val thread = HandlerThread(name)
        thread.start()
        return object : Handler(thread.looper) {
            // One operation's exception is logged and the worker goes on with the next one.
            override fun dispatchMessage(msg: Message) {
                try {
                    super.dispatchMessage(msg)
                } catch (e: RuntimeException) {
                    Log.e(TAG, "$name: ${e.message}", e)
                }
            }
        }
    }

    private inner class ActivityTracker : Application.ActivityLifecycleCallbacks {
        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
            currentActivityRef = WeakReference(activity)
        }

        override fun onActivityResumed(activity: Activity) {
            currentActivityRef = WeakReference(activity)
        }

        override fun onActivityDestroyed(activity: Activity) {
            if (currentActivityRef?.get() === activity) currentActivityRef = null
        }

        override fun onActivityStarted(activity: Activity) {}
        override fun onActivityPaused(activity: Activity) {}
        override fun onActivityStopped(activity: Activity) {}
        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
    }

    companion object {
        private const val TAG = "KCContext"

        private var mainObserver: KCContext? = null
    }
}
