/*
 * Maps a display mode to a logo, either from reader settings, where every mode returns the same
 * logo, or from the toolbar model's separate default, light and dark logo resource ids.
 */
@file:JvmName("DisplayModeResolver")

package evdarix.onereader

import com.evdarix.onereader.data.DisplayMode
import com.evdarix.onereader.data.session.ReaderSettings

fun DisplayMode.logoFor(readerSettings: ReaderSettings): Int? {
    return when (this) {
        DisplayMode.AUTO -> readerSettings.logo
        DisplayMode.LIGHT -> readerSettings.logo
        DisplayMode.DARK -> readerSettings.logo
    }
}

fun DisplayMode.toolbarColorFor(toolbarModel: ToolbarModel): Int? {
    return when (this) {
        DisplayMode.AUTO -> toolbarModel.defaultLogoResourceId
        DisplayMode.LIGHT -> toolbarModel.lightLogoResourceId
        DisplayMode.DARK -> toolbarModel.darkLogoResourceId
    }
}
