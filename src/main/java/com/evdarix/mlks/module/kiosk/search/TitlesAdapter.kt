/*
 * Feeds a list of titles into a RecyclerView, inflating one row per title and passing every row
 * the same text color and click LiveData. The owner replaces dataList wholesale and must notify
 * the adapter itself.
 */
package com.evdarix.mlks.module.kiosk.search

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.annotation.ColorInt
import androidx.lifecycle.MutableLiveData
import androidx.recyclerview.widget.RecyclerView
import com.evdarix.lib.mlkc.model.KCTitle
import com.evdarix.mlks.R

class TitlesAdapter(@ColorInt val textColor: Int, val liveDataClickListener: MutableLiveData<KCTitle>): RecyclerView.Adapter<TitleViewHolder>() {
    /**
     * Replacing this list does not refresh the view; the caller has to call notifyDataSetChanged.
     */
    var dataList: List<KCTitle> = arrayListOf()

    override fun getItemCount() = dataList.size

    override fun onBindViewHolder(holder: TitleViewHolder, position: Int) {
        // Each rebind gives the holder the current title, so rows stay correct after the list is
        // swapped.
        holder.bindView(dataList[position], textColor, liveDataClickListener)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TitleViewHolder {
        return TitleViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.item_search_title, parent, false)
        )
    }
}
