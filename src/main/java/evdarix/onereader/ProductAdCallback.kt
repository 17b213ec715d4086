/*
 * Handles a fetched product by opening the transition fragment only when some page's number equals
 * pageNumberAd, then resumes the waiting coroutine whether or not a page matched.
 */
package evdarix.onereader

import androidx.fragment.app.FragmentManager
import com.evdarix.onereader.data.product.Product
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume

class ProductAdCallback(
    private val fragmentManager: FragmentManager,
    private val continuation: CancellableContinuation<Unit>
) : (Product) -> Unit {
    override fun invoke(product: Product) {
        val number = product.pageNumberAd
        if (product.pages.firstOrNull { it.number == number } != null)
            TransitionFragment.openTransitionFragment(fragmentManager)
        continuation.resume(Unit)
    }
}
