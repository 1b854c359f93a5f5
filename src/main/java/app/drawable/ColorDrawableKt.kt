/*
 * Extension functions that wrap a color, given either as a packed ColorInt or as a Color object,
 * in a new ColorDrawable.
 */
package app.drawable

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import androidx.annotation.ColorInt
import androidx.annotation.RequiresApi

/**
 * Creates a new [ColorDrawable] for this color.
 */
fun @receiver:ColorInt Int.colorIntToDrawable(): ColorDrawable {
    return ColorDrawable(this)
}

@RequiresApi(26)
fun Color.colorToDrawable(): ColorDrawable {
    return ColorDrawable(this.toArgb())
}
