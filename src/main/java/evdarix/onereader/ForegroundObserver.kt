/*
 * Registers a process-wide lifecycle observer as soon as an instance is built, and forwards
 * process start to one callback and pause to the other until unregister removes it. The
 * constructor is private, so instances are built only by the nested delegate. The delegate creates
 * one up front. Assigning its Fragment property unregisters the held instance before storing the
 * new value, and reading the property returns whatever is held, possibly null.
 */
package evdarix.onereader

import androidx.fragment.app.Fragment
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import kotlin.reflect.KProperty

class ForegroundObserver private constructor(private val onForeground: () -> Unit, private val onBackground: () -> Unit) {

    private companion object {

        private fun unregisterObserver(observer: ForegroundObserver) = observer.unregister()

    }

    /**
     * Holds the registered observer, or null once unregistered. Nulling it makes later unregister
     * calls leave the lifecycle untouched.
     */
    private var observer: DefaultLifecycleObserver? = object : DefaultLifecycleObserver {

        // Start and pause are forwarded, not start and stop, so a paused process counts as
        // background even before it stops.
        override fun onStart(owner: LifecycleOwner) = notifyForeground()

        override fun onPause(owner: LifecycleOwner) = notifyBackground()

    }.also { ProcessLifecycleOwner.get().lifecycle.addObserver(it) }

    fun notifyBackground() {
        onBackground.invoke()
    }
    fun notifyForeground() {
        onForeground.invoke()
    }

    fun unregister() {

        // The field is copied to a local so that it smart-casts to non-null for removeObserver.
        val v = this.observer

        if (v != null) {
            ProcessLifecycleOwner.get().lifecycle.removeObserver(v)
        }

        this.observer = null

    }

    class ForegroundObserverDelegate(onForeground: () -> Unit, onBackground: () -> Unit) {

        /**
         * An instance is built, and so registered, as soon as the delegate is created, before the
         * property is ever read.
         */
        private var current: ForegroundObserver? =
                ForegroundObserver(
                        onForeground,
                        onBackground
                )

        operator fun getValue(thisRef: Fragment, property: KProperty<*>): ForegroundObserver? = current

        operator fun setValue(
                thisRef: Fragment,
                property: KProperty<*>,
                value: ForegroundObserver?) {

            // The held instance is unregistered even when the same instance is assigned again, so
            // reassigning it stores one that no longer gets callbacks; assigning null just
            // detaches.
            this.current?.let { unregisterObserver(it) }
            this.current = value
        }

    }

}
