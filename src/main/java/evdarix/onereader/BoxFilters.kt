/*
 * Rules for which boxes the renderer accepts: allowsBox rejects column boxes and article boxes,
 * and allowsNonColumnBox rejects only column boxes.
 */
package evdarix.onereader

import com.evdarix.onereader.data.product.ArticleBox
import com.evdarix.onereader.data.product.Box
import com.evdarix.onereader.data.product.ColumnBox

fun createFilter(): BoxRendererRules =  object : BoxRendererRules {

    override fun allowsBox(box: Box): Boolean {
        return box !is ColumnBox && box !is ArticleBox
    }

    override fun allowsNonColumnBox(box: Box): Boolean {
        return box !is ColumnBox
    }

}
