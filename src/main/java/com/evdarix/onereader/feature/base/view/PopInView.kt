/*
 * A ConstraintLayout pop-in that inflates its layout into itself and paints a fixed background
 * colour. Its setters fill an image, a title, a message and two buttons. Passing null, or an empty
 * string for text, hides the matching view.
 */
package com.evdarix.onereader.feature.base.view

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import androidx.annotation.DrawableRes
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import com.evdarix.onereader.R
import com.evdarix.onereader.utils.updateVisibility
import evdarix.onereader.PopInBinding

internal class PopInView : ConstraintLayout {

    var binding : PopInBinding

    constructor(context: Context) : this(context, null)

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle) {
        // Passing this as the parent attaches the inflated children directly to this layout.
        binding = PopInBinding.inflate(LayoutInflater.from(context), this)
        setBackgroundColor(ContextCompat.getColor(context, R.color.or_popin_external_background))
    }

    fun setImage(@DrawableRes imageId: Int?) {
        with(binding.image) {
            // Visibility depends only on the id being non-null, and a null id leaves the previous
            // image set but hidden.
            updateVisibility(imageId != null)
            imageId?.let { setImageResource(it) }
        }
    }

    fun setMessage(message: String?) {
        with(binding.message) {
            updateVisibility(!message.isNullOrEmpty())
            // The text is still assigned when the view is hidden, so null clears it.
            text = message
        }
    }

    fun setTitle(title: String?) {
        with(binding.title) {
            updateVisibility(!title.isNullOrEmpty())
            text = title
        }
    }

    fun setPrimaryButton(
        primaryButton: String? = null,
        onPrimaryClick: (() -> Unit)?
    ) {
        with(binding.primaryButton) {
            // Visibility depends on the callback, not the label, and a null label keeps the
            // previous text.
            updateVisibility(onPrimaryClick != null)
            primaryButton?.let { text = it }
            setOnClickListener { onPrimaryClick?.invoke() }
        }
    }

    fun setSecondaryButton(
        secondaryButton: String? = null,
        onSecondaryClick: (() -> Unit)?
    ) {
        with(binding.secondaryButton) {
            updateVisibility(onSecondaryClick != null)
            secondaryButton?.let { text = it }
            setOnClickListener { onSecondaryClick?.invoke() }
        }
    }
}
