/*
 * A search bar for the summary screen that inflates its own layout into this frame and looks up
 * each child by id on every access, so a missing child is skipped. Visibility and focus changes
 * drive the soft keyboard. Showing or focusing the bar focuses the input and opens the keyboard,
 * while hiding it clears the text and closes the keyboard. setupListeners must be called after
 * construction to wire the icon, the keyboard action, the text watcher and the cancel button, and
 * onDetachedFromWindow removes them. User actions reach one OnSummarySearchListener.
 */
package com.evdarix.onereader.feature.summary.view

import android.content.Context
import android.graphics.Rect
import android.text.Editable
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.appcompat.widget.AppCompatEditText
import androidx.core.view.isVisible
import androidx.core.widget.ImageViewCompat
import com.evdarix.onereader.R
import com.evdarix.onereader.data.DisplayMode
import com.evdarix.onereader.utils.AppLogger
import evdarix.onereader.DisplayModeColors2
import evdarix.onereader.EditTextCursorTinter

@Suppress("unused")
class SummarySearchView : FrameLayout {

    companion object {
        private val TAG = SummarySearchView::class.java.simpleName
    }

    /**
     * Resolved on first use; the nullable cast lets each keyboard call be skipped if the service
     * is missing.
     */
    private val inputMethodManager by lazy { context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager? }
    private var listener: OnSummarySearchListener? = null
    /**
     * Kept so onDetachedFromWindow can remove the exact watcher that setupListeners added.
     */
    private var textWatcher: TextWatcher? = null

    constructor(context: Context) : super(context) {
        inflate()
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        inflate()
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        inflate()
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int, defStyleRes: Int) : super(context, attrs, defStyleAttr, defStyleRes) {
        inflate()
    }

    private fun inflate() {
        View.inflate(context, R.layout.or_summary_search, this)
    }

    override fun clearFocus() {
        super.clearFocus()
        // Besides the framework's focus clearing, the keyboard is closed using the input's window
        // token.
        editText?.let { inputMethodManager?.hideSoftInputFromWindow(it.windowToken, 0) }
    }

    private val backgroundView
        get() = findViewById<View?>(R.id.search_background)

    private val inputBackgroundView
        get() = findViewById<View?>(R.id.search_view_background)

    private val searchIcon
        get() = findViewById<ImageView?>(R.id.search_view_icon)

    private val cancelButton
        get() = findViewById<Button?>(R.id.search_view_cancel)

    private val editText
        get() = findViewById<AppCompatEditText?>(R.id.search_view_input)

    fun search() {
        val query = editText?.text?.toString() ?: ""
        // The typed query is only logged here; onSearch receives no arguments.
        AppLogger.d(TAG, "Searching: \"$query\"")
        listener?.onSearch()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Undoes the wiring from setupListeners so the handlers stop receiving events once the
        // view leaves the window.
        textWatcher?.let { editText?.removeTextChangedListener(it) }
        editText?.setOnEditorActionListener(null)
        cancelButton?.setOnClickListener(null)
    }

    override fun onFocusChanged(gainFocus: Boolean, direction: Int, previouslyFocusedRect: Rect?) {
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect)
        // Focus is passed on to the input, and the current text is reported so the listener can
        // refresh against what is already typed.
        if (gainFocus) {
            editText?.apply {
                requestFocus()
                inputMethodManager?.showSoftInput(this, InputMethodManager.SHOW_IMPLICIT)
                val query = text?.toString() ?: ""
                listener?.onSearchTextChanged(query)
            }
        } else {
            editText?.apply {
                clearFocus()
                inputMethodManager?.hideSoftInputFromWindow(this.windowToken, 0)
            }
        }
    }

    override fun onVisibilityChanged(changedView: View, visibility: Int) {
        // Reacts only to this view's own visibility, not to changes of an ancestor.
        if (changedView == this) {
            if (visibility == View.VISIBLE) {
                editText?.apply {
                    requestFocus()
                    inputMethodManager?.showSoftInput(this, InputMethodManager.SHOW_IMPLICIT)
                }
            } else {
                editText?.apply {
                    // Clearing the text on hide means a reopened bar starts empty.
                    setText("")
                    inputMethodManager?.hideSoftInputFromWindow(this.windowToken, 0)
                    clearFocus()
                }
            }
        }
    }

    /**
     * Recolours each part of the bar from DisplayModeColors2 for the given mode; children that
     * cannot be found are left unchanged.
     */
    fun setDisplayMode(displayMode: DisplayMode) {
        backgroundView?.apply {
            this@SummarySearchView.backgroundTintList = DisplayModeColors2.backgroundTint(displayMode, context)
        }
        inputBackgroundView?.apply {
            this.setBackgroundTintList(DisplayModeColors2.inputBackgroundTint(displayMode, context))
        }
        searchIcon?.apply {
            ImageViewCompat.setImageTintList(this, DisplayModeColors2.searchIconTint(displayMode, context))
        }
        cancelButton?.apply {
            setTextColor(DisplayModeColors2.cancelButtonTextColor(displayMode, context))
        }
        editText?.apply {
            setTextColor(DisplayModeColors2.editTextColor(displayMode, context))
            setHintTextColor(DisplayModeColors2.hintTextColor(displayMode, context))
            // The cursor takes the default colour of the state list, so state-specific cursor
            // colours are not used.
            EditTextCursorTinter.applyCursorTint(this, R.drawable.or_edittext_cursor, DisplayModeColors2.cursorColor(displayMode, context).defaultColor)
        }
    }

    fun setOnSummarySearchListener(listener: OnSummarySearchListener) {
        this.listener = listener
    }

    fun setSearchedText(searchText: String) {
        editText?.setText(searchText)
    }

    /**
     * None of these handlers exist until this runs after inflation.
     */
    fun setupListeners() {
        searchIcon?.setOnClickListener {
            search()
        }
        editText?.apply {
            // Returns true for every action, so the input consumes all editor actions, while only
            // the search action triggers a search.
            setOnEditorActionListener { _, actionId, _ ->
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    search()
                }
                true
            }
        }
        textWatcher = editText?.let {
            val watcher = object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit

                override fun afterTextChanged(s: Editable?) {
                    // Text changes are forwarded only while the bar itself is visible, so a
                    // setSearchedText call made while hidden reaches no listener.
                    if (this@SummarySearchView.isVisible) {
                        listener?.onSearchTextChanged(editText?.text?.toString() ?: "")
                    }
                }
            }
            it.addTextChangedListener(watcher)
            watcher
        }
        cancelButton?.setOnClickListener {
            // Setting GONE goes through onVisibilityChanged, which empties the input and closes
            // the keyboard before the listener hears of the cancel.
            visibility = View.GONE
            listener?.onCancel()
        }
    }

    /**
     * Callbacks for the host: a search request, each text change while visible or on focus gain,
     * and the cancel button.
     */
    interface OnSummarySearchListener {
        fun onSearch()
        fun onSearchTextChanged(text: String)
        fun onCancel()
    }

}
