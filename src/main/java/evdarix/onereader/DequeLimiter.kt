/*
 * Offers a property delegate holding a queue; every get and set removes elements from its head
 * until at most limit remain, printing each one.
 */
package evdarix.onereader

import java.util.Queue

import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

abstract class DequeLimiter {

    companion object {

        @JvmStatic
        fun <T> limitedQueue(defaultValue: Queue<T>, limit: Int) = object :
            ReadWriteProperty<Any?, Queue<T>> {
            private var value: Queue<T> = defaultValue

            override fun getValue(thisRef: Any?, property: KProperty<*>): Queue<T> {
                trim()
                return value
            }

            private fun trim() {
                // Elements added through the returned queue are trimmed only at the next get or
                // set.
                while (value.size > limit) {
                    println("dequeLimiter removed ${value.remove()}")
                }
            }

            override fun setValue(thisRef: Any?, property: KProperty<*>, value: Queue<T>) {
                this.value = value
                trim()
            }
        }

    }

}
