package com.evdarix.onereader.data

/**
 * Keys of the reader's own preferences.
 */
enum class SharedPrefKeys(val key: String) {
    DISPLAY_CONFIG("or_display_config"),
    LINE_SPACING_CONFIG("or_line_spacing_config"),
    TEXT_SIZE_CONFIG("or_text_size_config"),
    TUTORIAL_DISPLAYED("or_tutorial_displayed")
}
