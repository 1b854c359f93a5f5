package app.drawable

import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable

/**
 * Creates a new [BitmapDrawable] for this [Bitmap] and the given [resources].
 */
fun Bitmap.toDrawable(resources: Resources): BitmapDrawable {
    // The drawable takes its target density from these resources' display metrics.
    return BitmapDrawable(resources, this)
}
