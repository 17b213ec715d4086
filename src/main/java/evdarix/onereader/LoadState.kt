/*
 * States of a load: idle, starting with a bitmap, in progress with progress and remaining counts,
 * or failed with a ReaderError.
 */
package evdarix.onereader

import android.graphics.Bitmap

import com.evdarix.onereader.data.error.ReaderError

sealed interface LoadState {
    object Idle: LoadState

    data class Starting(val bitmap: Bitmap): LoadState

    data class InProgress(val progress: Int, val remaining: Int): LoadState

    data class ErrorState(val readerError: ReaderError): LoadState
}
