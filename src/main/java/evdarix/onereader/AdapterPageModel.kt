/*
 * Pairs a Page with whether it is shown as a double page.
 */
package evdarix.onereader

import com.evdarix.onereader.data.product.Page

data class AdapterPageModel(
        val page: Page,
        val isDoublePageDisplay:Boolean
)
