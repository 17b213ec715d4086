package evdarix.onereader

import com.evdarix.onereader.data.product.Page

/**
 * Told when the reader taps a page thumbnail of the flat plan.
 */
interface ImageLoader {
    fun onPageClick(page: Page)
}
