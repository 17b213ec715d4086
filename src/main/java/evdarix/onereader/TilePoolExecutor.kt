/*
 * Thread pool for tile work whose submit(runnable, tile) calls produce TileFuture objects, letting
 * the shared PriorityBlockingQueue order pending tasks by priority; idle threads above the core
 * size stop after 30 units of the given time unit.
 */
package evdarix.onereader

import evdarix.milibrisreader.ExecutorUtils
import evdarix.onereader.PdfTiledZoomRenderer.Tile as PdfTile
import java.util.concurrent.BlockingQueue
import java.util.concurrent.RunnableFuture
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

class TilePoolExecutor(
    corePoolSize: Int,
    maxPoolSize: Int,
    unit: TimeUnit,
    queue: BlockingQueue<Runnable>,
    threadFactory: NamedThreadFactory
) : ThreadPoolExecutor(
    corePoolSize,
    maxPoolSize,
    30L,
    unit,
    queue,
    threadFactory
), AutoCloseable {
    override fun close() {
        ExecutorUtils.close(this)
    }

    /**
     * The value must be a PdfTile and the runnable a TileTask, or these casts throw
     * ClassCastException.
     */
    public override fun <T : Any?> newTaskFor(runnable: Runnable, value: T): RunnableFuture<T> {
        return TileTaskScheduler.TileFuture(runnable, value as PdfTile) as RunnableFuture<T>
    }
}
