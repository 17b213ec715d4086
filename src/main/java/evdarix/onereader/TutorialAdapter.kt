/*
 * Binds a fixed list of TutorialPage into cards inflated from item_tutorial_page, one card per
 * page, with the card's views looked up once in each ViewHolder. Each Tutorials value supplies
 * resource ids for the image and the texts, and the optional sur-title and sub-title are hidden
 * when null.
 */
package evdarix.onereader

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.evdarix.onereader.R

/**
 * One full-width card per tutorial page; the sur-title and sub-title show only when the page has one.
 */
class TutorialAdapter(private val pages: List<TutorialPage>) :
    RecyclerView.Adapter<TutorialAdapter.ViewHolder>() {

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val image: ImageView = view.findViewById(R.id.tutorialImage)
        val surTitle: TextView = view.findViewById(R.id.tutorialSurTitle)
        val title: TextView = view.findViewById(R.id.tutorialTitle)
        val subTitle: TextView = view.findViewById(R.id.tutorialSubTitle)
        val description: TextView = view.findViewById(R.id.tutorialDescription)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = ViewHolder(
        LayoutInflater.from(parent.context).inflate(R.layout.item_tutorial_page, parent, false)
    )

    /**
     * The list is fixed at construction, and nothing here notifies changes.
     */
    override fun getItemCount(): Int = pages.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val tutorial = pages[position].tutorial
        holder.image.setImageResource(tutorial.image)
        holder.title.setText(tutorial.title)
        holder.description.setText(tutorial.description)
        bindOptional(holder.surTitle, tutorial.surTitle)
        bindOptional(holder.subTitle, tutorial.subTitle)
    }

    /**
     * Visibility is set on every bind, not only when hiding, because a recycled holder may come
     * from a page whose optional text was hidden.
     */
    private fun bindOptional(view: TextView, text: Int?) {
        view.visibility = if (text == null) View.GONE else View.VISIBLE
        text?.let { view.setText(it) }
    }
}
