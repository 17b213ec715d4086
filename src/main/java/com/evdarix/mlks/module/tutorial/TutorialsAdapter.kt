/*
 * Shows tutorials in a RecyclerView. Each tutorial chooses its own layout and fills the inflated
 * view itself.
 */
package com.evdarix.mlks.module.tutorial

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.evdarix.lib.mlkc.model.Tutorial

/**
 * One page per tutorial: its layout is inflated, then filled by its bind function.
 */
class TutorialsAdapter(private val tutorials: List<Tutorial>) : RecyclerView.Adapter<TutorialsAdapter.ViewHolder>() {

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view)

    override fun getItemCount(): Int = tutorials.size

    /**
     * The layout id doubles as the view type, so onCreateViewHolder can inflate it directly.
     * Holders are reused only between tutorials that share a layout.
     */
    override fun getItemViewType(position: Int): Int = tutorials[position].layoutId

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
        ViewHolder(LayoutInflater.from(parent.context).inflate(viewType, parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        tutorials[position].bindView(holder.itemView)
    }
}
