/*
 * Names each new worker thread after the scheduler's tag plus a running number from 1, such as
 * "TileTaskScheduler #1".
 */
package evdarix.onereader

import java.util.concurrent.ThreadFactory
import java.util.concurrent.atomic.AtomicInteger

class NamedThreadFactory : ThreadFactory {
    var threadCounter = AtomicInteger(1)

    override fun newThread(runnable: Runnable) = Thread(
        runnable,
        "${TileTaskScheduler.TAG} #${threadCounter.getAndIncrement()}"
    )
}
