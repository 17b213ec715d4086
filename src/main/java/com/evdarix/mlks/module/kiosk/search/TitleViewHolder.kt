/*
 * Binds one title row: it shows the title's name, optionally tints the text and separator, and on
 * tap posts the title to a LiveData shared with the screen that observes it.
 */
package com.evdarix.mlks.module.kiosk.search

import android.view.View
import android.widget.TextView
import androidx.lifecycle.MutableLiveData
import androidx.recyclerview.widget.RecyclerView
import com.evdarix.lib.mlkc.model.KCTitle
import com.evdarix.mlks.R

class TitleViewHolder(view: View): RecyclerView.ViewHolder(view) {
    val titleText: TextView = itemView.findViewById(R.id.kc_title_text)
    private val separator: View = itemView.findViewById(R.id.viewSeparator)

    fun bindView(
        kcTitle: KCTitle,
        textColor: Int,
        liveDataClickListener: MutableLiveData<KCTitle>
    ) {
        // A color of 0 means no tint was configured, so the colors from the layout stay.
        if (textColor != 0) {
            titleText.setTextColor(textColor)
            separator.setBackgroundColor(textColor)
        }

        titleText.text = kcTitle.name
        // The listener is replaced on each bind, so a recycled row posts the title it currently
        // shows.
        itemView.setOnClickListener { view -> postTitleClick(liveDataClickListener, kcTitle, view) }
    }

    companion object {
        private fun postTitleClick(liveDataClickListener: MutableLiveData<KCTitle>, kcTitle: KCTitle?, view: View?) {
            // postValue hands the title to observers on the main thread, and LiveData delivers
            // only the latest value if several taps are posted before delivery.
            liveDataClickListener.postValue(kcTitle)
        }
    }
}
