package evdarix.onereader

import android.os.Handler
import android.os.Looper
import com.evdarix.onereader.data.error.ReaderError
import com.evdarix.onereader.repository.BaseListener

/**
 * Hands a result to [listener] on the main thread, unless [cancel] was called first (a view that
 * was recycled no longer wants its image).
 */
class UiCancellableTask(private val listener: BaseListener<*>) : BaseListener<Any?> {

    @Volatile
    var isCancelled: Boolean = false
        private set

    private val handler = Handler(Looper.getMainLooper())

    fun cancel() {
        isCancelled = true
    }

    override fun onSuccessListener(result: Any?) {
        @Suppress("UNCHECKED_CAST")
        handler.post { if (!isCancelled) (listener as BaseListener<Any?>).onSuccessListener(result) }
    }

    override fun onFailure(readerError: ReaderError) {
        handler.post { if (!isCancelled) listener.onFailure(readerError) }
    }
}
