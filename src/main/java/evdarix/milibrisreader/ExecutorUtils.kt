package evdarix.milibrisreader

import java.util.concurrent.ExecutorService
import java.util.concurrent.TimeUnit

object ExecutorUtils {
    /**
     * Stops taking tasks, lets the running ones finish for up to a second, then interrupts what is
     * left.
     */
    fun close(executor: ExecutorService) {
        executor.shutdown()
        try {
            if (!executor.awaitTermination(1, TimeUnit.SECONDS)) executor.shutdownNow()
        } catch (e: InterruptedException) {
            executor.shutdownNow()
            Thread.currentThread().interrupt()
        }
    }
}
