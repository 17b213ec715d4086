/*
 * Runs tile rendering jobs on a thread pool, highest priority first. execute ranks each tile,
 * cancels pending jobs ranked lower and submits a TileTask, which the executor wraps in a
 * TileFuture tracked in activeTasks. A started job marks its tile in launchedTiles and receives an
 * isCancelled check. That check turns true once the tile's future leaves activeTasks, whether
 * through cancelTile, a newer request or the job's own onComplete. cancelAll clears everything and
 * replaces the executor on the same queue and thread factory.
 */
package evdarix.onereader

import com.evdarix.onereader.utils.AppLogChannel
import evdarix.onereader.PdfTiledZoomRenderer.Tile as PdfTile
import evdarix.onereader.ZoomTileManager.Tile
import java.util.concurrent.BlockingQueue
import java.util.concurrent.ConcurrentLinkedDeque
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.FutureTask
import java.util.concurrent.PriorityBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

class TileTaskScheduler {
    val threadFactory = NamedThreadFactory()
    /**
     * Shared by every executor created here; entries are ordered by TileFuture.compareTo.
     */
    val taskQueue: BlockingQueue<Runnable> = PriorityBlockingQueue()

    var corePoolSize: Int = defaultCorePoolSize
    var maxPoolSize: Int = defaultMaxPoolSize
    /**
     * Initialized after the pool sizes, so the first executor uses their defaults; later changes
     * reach only executors made by cancelAll.
     */
    var executor: ThreadPoolExecutor = createExecutor()

    /**
     * Pending futures; a tile with no future here counts as cancelled.
     */
    val activeTasks = ConcurrentLinkedDeque<TileFuture>()
    val launchedTiles = ConcurrentLinkedQueue<Tile>()

    init {
        AppLogChannel.v(TAG, "corePoolSize: $corePoolSize; maxPoolSize: $maxPoolSize")
    }

    fun cancelAll() {
        AppLogChannel.v(TAG, "Cancelled: ${activeTasks.map { it.tile }}")
        activeTasks.forEach { it.cancel(true) }
        activeTasks.clear()
        launchedTiles.clear()
        // shutdownNow interrupts workers and drains taskQueue, so the new executor starts with it
        // empty.
        executor.shutdownNow()
        executor = createExecutor()
    }

    fun createExecutor(): ThreadPoolExecutor = TilePoolExecutor(corePoolSize, maxPoolSize, KEEP_ALIVE_UNIT, taskQueue, threadFactory)

    fun execute(
        tile: Tile,
        task: (isCancelled: () -> Boolean, onComplete: () -> Unit) -> Unit
    ) {
        // Keeps at most one future per tile in activeTasks.
        cancelTile(tile)

        tile as PdfTile

        val p = priorityFor(tile)

        // Example: with pending priorities 1 and 2, an unrelated tile gets 3 and cancels both; a
        // tile reusing priority 2 cancels only priority 1.
        tasksBelowPriority(p).forEach {
            AppLogChannel.v(TAG, "Cancelled: ${it.tile}; Forced")
            cancelTile(it.tile)
        }

        val invokeTask = TileTask(p, tile) { runTask(tile, this, task, tile) }

        activeTasks += executor.submit(invokeTask, tile) as TileFuture
    }

    fun cancelTile(tile: Tile) {
        val future = activeTasks.firstOrNull { it.tile == tile }
        if (future == null)
            return

        if (tile !in launchedTiles) {
            AppLogChannel.v(TAG, "Cancelled before launched: $tile")
        } else {
            AppLogChannel.v(TAG, "Cancelled: $tile")
        }
        // cancel(true) interrupts the worker if the task is already running.
        future.cancel(true)
        activeTasks -= future
        launchedTiles -= tile
    }

    // Reuses the priority of a pending task for the same tile or page; otherwise ranks above all pending tasks.
    fun priorityFor(tile: PdfTile): Int {
        if (activeTasks.isEmpty())
            return 1

        val forTile = activeTasks.firstOrNull { it.tile.index == tile.index }
        // As forTile is checked first, this lookup only decides the result when a pending tile's
        // pageNumber equals the new tile's index.
        val forRelatedPage = activeTasks.firstOrNull { it.tile.index == tile.index || it.tile.pageNumber == tile.index }
        if (forTile != null) {
            return forTile.task.priority
        } else if(forRelatedPage != null) {
            return forRelatedPage.task.priority
        } else {
            // Example: pending priorities 1 and 3 give 4.
            var max = activeTasks.maxOf { it.task.priority }
            return max + 1
        }
    }

    fun tasksBelowPriority(priority: Int): List<TileFuture> = activeTasks.filter { it.task.priority < priority }

    class TileFuture(runnable: Runnable, val tile: PdfTile)
        : FutureTask<Any?>(runnable, null), Comparable<TileFuture> {

        /**
         * Throws ClassCastException unless the runnable is a TileTask; priority comparisons go
         * through it.
         */
        val task = runnable as TileTask
        override fun compareTo(other: TileFuture): Int = task.comparePriority(other.task)
    }

    class TileTask(
        val priority: Int,
        val pdfTile: PdfTile,
        val run: () -> Unit
    ) : Runnable, Comparable<TileTask> {
        override fun compareTo(other: TileTask): Int = comparePriority(other)

        // Higher priority values come first in the queue.
        fun comparePriority(other: TileTask): Int {
            // For priorities 3 and 1, compareTo is positive; negated it is negative, so 3 sorts
            // ahead.
            return -priority.compareTo(other.priority)
        }

        override fun run() {
            AppLogChannel.v(TAG, "Running task: $priority; ${pdfTile.index}")
            // Calls the run property lambda, not this method.
            run.invoke()
        }
    }

    companion object {
        val TAG = TileTaskScheduler::class.java.simpleName

        val availableProcessors = Runtime.getRuntime().availableProcessors()

        /**
         * Example: 8 processors give 7, clamped to 4; 2 processors give 1, raised to 2.
         */
        val defaultCorePoolSize = (availableProcessors - 1).coerceIn(2..4)

        val defaultMaxPoolSize = (availableProcessors * 2) + 2

        val KEEP_ALIVE_UNIT = TimeUnit.SECONDS

        private fun tileToString(it: TileFuture) = "${it.tile.index}"
        private val describeTask: (TileFuture) -> String = { "${it.tile.index}" }
        private val describeTaskTile: (TileFuture) -> String = { "${it.tile.index}" }

        private fun onTaskFinished(
            tile: Tile,
            scheduler: TileTaskScheduler
        ) {
            AppLogChannel.v(TAG, "Finished: $tile; Remaining: ${scheduler.activeTasks.joinToString { describeTaskTile(it) }}")
            // Removes the tile's future, so later isCancelled checks for this tile return true.
            scheduler.cancelTile(tile)
        }

        // A task counts as cancelled once its tile no longer has a pending future.
        private fun isTaskCancelled(
            tile: Tile,
            scheduler: TileTaskScheduler,
            attempt: Int,
            pdfTile: PdfTile
        ): Boolean {
            AppLogChannel.v(
                TAG,
                "Check: $tile; Remaining: ${scheduler.activeTasks.joinToString { describeTask(it) }}"
            )
            val result = !scheduler.activeTasks.any { it.tile == pdfTile }
            // attempt only feeds this log; the caller post-increments it, so the first check logs
            // 1.
            AppLogChannel.v(TAG, "Check: $tile; isCancelled: $result; $attempt")
            return result
        }

        private fun runTask(
            tile: Tile,
            scheduler: TileTaskScheduler,
            task: (isCancelled: () -> Boolean, onComplete: () -> Unit) -> Unit,
            pdfTile: PdfTile
        ) {
            AppLogChannel.v(TAG, "Planned: $tile")
            // A cancel(true) during this pause interrupts the sleep and ends the task before it is
            // marked launched; futures cancelled while still queued never get here.
            Thread.sleep(200L)
            AppLogChannel.v(
                TAG,
                "Launched: $tile; Remaining: ${scheduler.activeTasks.joinToString { tileToString(it) }}"
            )
            scheduler.launchedTiles += tile
            var attempt = 1
            task.invoke(
                { isTaskCancelled(tile, scheduler, attempt++, pdfTile) },
                { onTaskFinished(tile, scheduler) }
            )
            AppLogChannel.v(TAG, "Finished: $tile;")
        }
    }
}
