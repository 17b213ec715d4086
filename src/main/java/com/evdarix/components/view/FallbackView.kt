/*
 * Shows either a progress spinner or a message built from an optional image, title and
 * description, plus an optional cancel button, all inflated into this view itself. showMessage and
 * showLoading switch between the two states by toggling the message group and the progress bar in
 * opposite directions, so whichever was called last decides what is visible. The cancel button is
 * handled apart from both and keeps its state across them.
 */
package com.evdarix.components.view

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import androidx.constraintlayout.widget.ConstraintLayout
import com.evdarix.components.R
import com.evdarix.components.databinding.KsFallbackViewBinding
import com.evdarix.components.utils.gone
import com.evdarix.components.utils.visible
import kotlin.jvm.JvmOverloads

class FallbackView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0
) : ConstraintLayout(context, attrs, defStyle) {

    var binding: KsFallbackViewBinding

    init {
        // With attachToRoot set to true, the layout's children are added to this view and inflate
        // returns this view, so the binding finds its children here.
        binding = KsFallbackViewBinding.bind(
            LayoutInflater.from(context).inflate(R.layout.ks_fallback_view, this, true)
        )
    }

    /**
     * FallbackView will display the icon, title and description ONLY if resources are non-null
     */
    fun showMessage(imageResId: Int? = null,
                    titleResId: Int? = null,
                    descriptionResId: Int? = null) {
        if (imageResId != null) {
            visible(binding.fallbackViewImage)
            binding.fallbackViewImage.setImageResource(imageResId)
        } else {
            gone(binding.fallbackViewImage)
        }

        if (titleResId != null) {
            visible(binding.fallbackViewTitle)
            binding.fallbackViewTitle.setText(titleResId)
        } else {
            gone(binding.fallbackViewTitle)
        }

        if (descriptionResId != null) {
            visible(binding.fallbackViewDescription)
            binding.fallbackViewDescription.setText(descriptionResId)
        } else {
            // The text is cleared as well as hidden, because showLoading writes a loading
            // description into this same view and it would otherwise linger.
            binding.fallbackViewDescription.setText(null)
            gone(binding.fallbackViewDescription)
        }

        visible(binding.fallbackViewMessageGroup)
        gone(binding.fallbackViewProgressBar)
    }

    fun showLoading() {
        gone(binding.fallbackViewMessageGroup)
        visible(binding.fallbackViewProgressBar)
        binding.fallbackViewDescription.setText(R.string.fallback_view_loading_description)
    }

    fun showCancelButton(buttonClickListener: (() -> Unit)? = null) {
        if (buttonClickListener != null) {
            visible(binding.fallbackViewCancelButton)
            // Wrapping the callback in a lambda lets the caller pass a function that takes no View
            // argument.
            binding.fallbackViewCancelButton.setOnClickListener { buttonClickListener.invoke() }
        } else {
            gone(binding.fallbackViewCancelButton)
            // Removes any earlier listener so that no old callback stays attached to the hidden
            // button.
            binding.fallbackViewCancelButton.setOnClickListener(null)
        }
    }
}
