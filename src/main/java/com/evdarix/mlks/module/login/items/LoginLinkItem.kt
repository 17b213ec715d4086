/*
 * Shows one row with an optional description and a button that runs the item's own click callback.
 */
package com.evdarix.mlks.module.login.items

import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.compose.runtime.internal.StabilityInferred
import com.evdarix.mlks.R

@StabilityInferred(parameters = 0)
class LoginLinkItem(itemView: View) : LoginAdapter.ViewHolder(itemView) {

    val descriptionView: TextView = itemView.findViewById(R.id.login_link_description)
    val buttonView: Button = itemView.findViewById(R.id.login_link_button)

    override fun bind(data: LoginAdapter.ItemData) {
        // The cast throws if this holder is ever given another item's data, which
        // onCreateViewHolder prevents by matching layout ids.
        val item = (data as Data)

        descriptionView.text = item.description
        // A null description hides the text view instead of leaving an empty gap.
        descriptionView.visibility = if (item.description != null) View.VISIBLE else View.GONE
        // The button is hidden only when buttonText is empty, for example "" but not " ".
        buttonView.visibility = if (item.buttonText.isNotEmpty()) View.VISIBLE else View.GONE
        buttonView.text = item.buttonText

        // The listener is set again on every bind, so a recycled holder calls the callback of the
        // item it now shows.
        buttonView.setOnClickListener { view -> onButtonClick(data, view) }
    }

    companion object {
        private fun onButtonClick(data: LoginAdapter.ItemData, view: View) {
            (data as Data).buttonClickListener()
        }
    }

    @StabilityInferred(parameters = 0)
    class Data(
        val description: String? = null,
        val buttonText: String,
        val buttonClickListener: () -> Unit
    ) : LoginAdapter.ItemData(R.layout.login_link_view)
}
