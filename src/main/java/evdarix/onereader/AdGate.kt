/*
 * Suspends the caller until any advert step is done. It resumes at once when no advert applies;
 * otherwise it fetches the product and lets one of the two callbacks resume it.
 */
package evdarix.onereader

import androidx.fragment.app.FragmentManager
import com.evdarix.onereader.data.session.ReaderSession
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume

class AdGate(private val readerSession: ReaderSession) {

    private val advertDurationInSeconds: Int
        get() = readerSession.readerSettings.advertDurationInSeconds ?: 0

    private val canOpenAdvert: Boolean
        get() = readerSession.readerListener?.canOpenAdvert() == true

    /**
     * A missing repository or a null flag counts as already presented, because only an explicit
     * false lets the advert through.
     */
    private val didPresentAdvert: Boolean
        get() = readerSession.pageAdRepository?.didPresentPageAd != false

    suspend fun waitForAdvert(fragmentManager: FragmentManager) =
        suspendCancellableCoroutine<Unit> {
            // Any one of these skips the product fetch, and a null duration reads as 0, which also
            // skips it.
            if (!canOpenAdvert || advertDurationInSeconds <= 0 || didPresentAdvert) {
                it.resume(Unit)
                return@suspendCancellableCoroutine
            }
            readerSession.productRepository.getProduct(
                onSuccessListener = ProductAdCallback(fragmentManager, it),
                onErrorListener = ReaderErrorCallback(it)
            )
        }
}
