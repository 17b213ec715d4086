/*
 * Resumes the waiting coroutine on a product error and discards the error, so no transition
 * fragment opens.
 */
package evdarix.onereader

import com.evdarix.onereader.data.error.ReaderError
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume

class ReaderErrorCallback(
    private val continuation: CancellableContinuation<Unit>
) : (ReaderError) -> Unit {
    override fun invoke(error: ReaderError) {
        continuation.resume(Unit)
    }
}
