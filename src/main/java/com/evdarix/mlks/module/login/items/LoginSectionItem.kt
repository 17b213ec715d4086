/*
 * Shows a single section title taken from its Data.
 */
package com.evdarix.mlks.module.login.items

import android.view.View
import android.widget.TextView
import androidx.compose.runtime.internal.StabilityInferred
import com.evdarix.mlks.R

@StabilityInferred(parameters = 0)
class LoginSectionItem(itemView: View) : LoginAdapter.ViewHolder(itemView) {

    val titleView: TextView = itemView.findViewById(R.id.login_section_title)

    override fun bind(data: LoginAdapter.ItemData) {
        titleView.text = (data as Data).title
    }

    @StabilityInferred(parameters = 0)
    class Data(val title: String) : LoginAdapter.ItemData(R.layout.login_section_view)
}
