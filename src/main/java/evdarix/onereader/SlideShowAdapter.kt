/*
 * Shows a list of slide show images in a RecyclerView, with one image holder per item. Each holder
 * gets a drag listener tied to the recycler view when it is attached, and its scale is reset when
 * it is detached.
 */
package evdarix.onereader

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.evdarix.onereader.data.product.SlideShowImage

class SlideShowAdapter(private val recyclerView: RecyclerView, private val images: List<SlideShowImage>) : RecyclerView.Adapter<PageViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PageViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val binding = SlideshowImageBinding.inflate(inflater, parent, false)
        return PageViewHolder(binding)
    }

    override fun onBindViewHolder(holder: PageViewHolder, position: Int) {
        // A null url skips loading for that position.
        images[position].url?.let { holder.loadImage(it) }
    }

    override fun getItemCount(): Int {
        return images.size
    }

    override fun onViewAttachedToWindow(holder: PageViewHolder) {
        holder.bindDragListener(recyclerView)
    }

    override fun onViewDetachedFromWindow(holder: PageViewHolder) {
        super.onViewDetachedFromWindow(holder)
        // Resetting on detach means a reused holder starts unscaled.
        holder.resetScale()
    }
}
