package evdarix.onereader

import com.evdarix.onereader.data.product.Box

/**
 * Which boxes of a page the box renderer draws.
 */
interface BoxRendererRules {
    fun allowsBox(box: Box): Boolean
    fun allowsNonColumnBox(box: Box): Boolean
}
