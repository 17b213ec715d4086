/*
 * Gives property delegates that store a value and log a verbose line with the property name and
 * the old and new values whenever it changes.
 */
package evdarix.onereader

import com.evdarix.onereader.utils.AppLogger
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/**
 * Property delegates that log each change of a loader's state.
 */
object ObservableDelegates {
    private const val TAG = "ObservableDelegates"

    fun <T> observable(initial: T): ReadWriteProperty<Any?, T> = object : ReadWriteProperty<Any?, T> {
        // Each call makes a delegate with its own stored value.
        private var value = initial

        override fun getValue(thisRef: Any?, property: KProperty<*>): T = value

        override fun setValue(thisRef: Any?, property: KProperty<*>, value: T) {
            val old = this.value
            this.value = value
            // Compared with equals, so setting an equal value logs nothing.
            if (old != value) AppLogger.v(TAG, "${property.name}: $old -> $value")
        }
    }

    fun <T> create(initial: T): ReadWriteProperty<Any?, T> = observable(initial)
}

fun <T> observable(initial: T): ReadWriteProperty<Any?, T> = ObservableDelegates.observable(initial)
