/*
 * Turns a list of login item data into views: each item's view type is a layout resource id, which
 * is used both to inflate the row and to pick its holder. The Data class of each item holder
 * passes its own layout id, so data and holder always match.
 */
package com.evdarix.mlks.module.login.items

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.runtime.internal.StabilityInferred
import com.evdarix.components.recyclerview.BaseAdapter
import com.evdarix.mlks.R

@StabilityInferred(parameters = 0)
class LoginAdapter(
    items: List<LoginAdapter.ItemData>
) : BaseAdapter<LoginAdapter.ItemData>(items.toMutableList()) {

    /**
     * Inflating with viewType works because every view type here is a layout id; an id other than
     * the three login layouts throws, so new item kinds need a branch here.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseAdapter.ViewHolder<ItemData> {
        val view = LayoutInflater.from(parent.context).inflate(viewType, parent, false)
        return when (viewType) {
            R.layout.login_section_view -> LoginSectionItem(view)
            R.layout.login_mail_view -> LoginMailItem(view)
            R.layout.login_link_view -> LoginLinkItem(view)
            else -> throw RuntimeException("LoginAdapter: onCreateViewHolder: error: item not recognized: $viewType")
        }
    }

    /**
     * Base for item data whose viewType must be one of the layouts that onCreateViewHolder
     * handles.
     */
    @StabilityInferred(parameters = 0)
    abstract class ItemData(
        viewType: Int
    ) : BaseAdapter.ItemData(viewType)

    /**
     * Base for the login holders; each one casts the data it gets in bind to its own Data class.
     */
    @StabilityInferred(parameters = 0)
    abstract class ViewHolder(
        itemView: View
    ) : BaseAdapter.ViewHolder<LoginAdapter.ItemData>(itemView)
}
