/*
 * Loads a product's advert page image and runs a countdown while it is shown, publishing each
 * phase through state. loadAdvert fetches the product; if it names a positive ad page, its LD
 * resource is requested and the image loaded. A loaded bitmap moves the state to Starting and
 * starts an AdvertProgressTimer, whose callbacks move it to InProgress and then to Idle. Products
 * without an ad page go straight to Idle, and each failure along the way becomes ErrorState. The
 * timer is kept in a field so cancelTimer and onCleared can stop it.
 */
package evdarix.onereader

import android.app.Application
import android.graphics.Bitmap
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.evdarix.onereader.data.error.ReaderError
import com.evdarix.onereader.data.product.Product
import com.evdarix.onereader.data.session.ReaderSession
import com.evdarix.onereader.repository.BaseListener
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class AdvertViewModel(application: Application) : AndroidViewModel(application) {
    private val pageAdState =
        MutableStateFlow<LoadState?>(null)
    /**
     * Read-only view of pageAdState; it stays null until the first load outcome or timer tick.
     */
    val state: StateFlow<LoadState?> = pageAdState
    var timer: AdvertProgressTimer? = null

    override fun onCleared() {
        cancelTimer()
    }

    fun markPageAdPresented(readerSession: ReaderSession) {
        // Does nothing when the session has no pageAdRepository.
        readerSession.pageAdRepository?.didPresentPageAd = true
    }

    private fun startTimer(readerSession: ReaderSession) = viewModelScope.launch {
        // Get the page ad duration, Default to 0 if it's not specified
        timer = AdvertProgressTimer(
            timeToPresentInSeconds = readerSession.readerSettings.advertDurationInSeconds ?: 0,
            listener = timerCallback
        )
        // The timer field is replaced by the new timer before it starts, so cancelTimer acts on
        // the most recently started one.
        timer?.start()
    }

    fun loadAdvert(readerSession: ReaderSession) = viewModelScope.launch {
        readerSession.productRepository.getProduct(
            onSuccessListener = { product -> onProductLoaded(readerSession, product) },
            onErrorListener = ::onProductError
        )
    }

    fun cancelTimer() {
        timer?.cancel()
    }

    val timerCallback = object : AdvertProgressTimer.ProgressListener {
        override fun onProgress(progress: Int, total: Int) {
            // Seconds left from a progress value: with total 5 and progress 40, 100 / 5 is 20 and
            // 40 / 20 is 2, so 3 remain.
            var timeLeft = total - (progress / (100 / total))
            pageAdState.update {
                // An existing InProgress keeps its other fields and only gets new progress and
                // remaining values; any other state is replaced by a fresh InProgress.
                when (it) {
                    is LoadState.InProgress -> it.copy(
                        progress = progress,
                        remaining = timeLeft
                    )

                    else -> LoadState.InProgress(progress, timeLeft)
                }
            }
        }

        override fun onComplete() {
            // Only an InProgress state returns to Idle; Starting, ErrorState and null are left as
            // they are.
            when (state.value) {
                is LoadState.InProgress -> pageAdState.update { LoadState.Idle }
                else -> Unit
            }
        }
    }

    private fun onProductLoaded(readerSession: ReaderSession, product: Product) {
        // A missing, zero or negative page number means there is no ad.
        val adPageNumber = product.pageNumberAd?.takeIf { it > 0 }
        when {
            adPageNumber != null ->
                readerSession.productRepository.getResourceLDUri(
                    pageNumber = adPageNumber,
                    onSuccessListener = {
                        val task = UiCancellableTask(AdvertBitmapListener(this, readerSession))
                        readerSession.assetsRepository.loadLdImage(
                            context = getApplication<Application>(),
                            pageIndex = adPageNumber,
                            size = null,
                            uiCancellableTask = task
                        )
                    },
                    onErrorListener = ::setAdError
                )

            else -> pageAdState.update { LoadState.Idle }
        }
    }

    private fun setAdError(readerError: ReaderError) {
        pageAdState.update { LoadState.ErrorState(readerError) }
    }

    private fun onProductError(readerError: ReaderError) {
        pageAdState.update { LoadState.ErrorState(readerError) }
    }

    private class AdvertBitmapListener(
        private val viewModel: AdvertViewModel,
        private val session: ReaderSession
    ) : BaseListener<Bitmap> {
        override fun onSuccessListener(bitmap: Bitmap) {
            viewModel.pageAdState.update { LoadState.Starting(bitmap) }
            viewModel.startTimer(session)
        }

        override fun onFailure(error: ReaderError) {
            viewModel.pageAdState.update { LoadState.ErrorState(error) }
        }
    }
}
