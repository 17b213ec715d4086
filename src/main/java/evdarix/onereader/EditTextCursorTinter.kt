package evdarix.onereader

import android.os.Build
import android.widget.EditText
import androidx.annotation.ColorInt
import androidx.annotation.DrawableRes
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat

/**
 * Draws an edit text's cursor with a drawable in a given colour (Android 10 and later; older
 * versions keep the theme's cursor).
 */
object EditTextCursorTinter {

    fun applyCursorTint(editText: EditText, @DrawableRes cursorRes: Int, @ColorInt color: Int) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return
        val cursor = ContextCompat.getDrawable(editText.context, cursorRes)?.mutate() ?: return
        DrawableCompat.setTint(cursor, color)
        editText.textCursorDrawable = cursor
    }
}
