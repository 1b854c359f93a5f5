package app.drawable

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import androidx.annotation.Px

/**
 * Returns `this` drawable as a [Bitmap] of the given [width], [height] and [config].
 *
 * A [BitmapDrawable] whose bitmap already has the requested [config] is returned as is or scaled.
 * Any other drawable is drawn onto a new [Bitmap], and its bounds are restored after rendering.
 *
 * @param width The desired width of the destination bitmap, defaulting to the drawable's intrinsic width.
 * @param height The desired height of the destination bitmap, defaulting to the drawable's intrinsic height.
 * @param config The desired color format of the destination bitmap. If null uses [ARGB_8888][Bitmap.Config.ARGB_8888] color format.
 */
fun Drawable.drawableToBitmap(
    @Px width: Int = intrinsicWidth,
    @Px height: Int = intrinsicHeight,
    config: Bitmap.Config? = null
): Bitmap {
    // A BitmapDrawable whose bitmap has a different config is not returned here; it is redrawn
    // below into a new bitmap of the requested config.
    if (this is BitmapDrawable) {
        if (config == null || bitmap.config == config) {
            // This returns the drawable's own bitmap, not a copy, so recycling or mutating it
            // affects the drawable.
            if (width == intrinsicWidth && height == intrinsicHeight) return bitmap
            return Bitmap.createScaledBitmap(bitmap, width, height, true)
        }
    }
    // The edges are copied into locals because bounds may be the drawable's own Rect, which
    // setBounds below overwrites.
    val oldBounds = bounds
    val left = oldBounds.left
    val top = oldBounds.top
    val right = oldBounds.right
    val bottom = oldBounds.bottom
    val result = Bitmap.createBitmap(width, height, config ?: Bitmap.Config.ARGB_8888)
    // draw() paints within the bounds, so they are set to the bitmap size to fill it.
    setBounds(0, 0, width, height)
    draw(Canvas(result))
    setBounds(left, top, right, bottom)
    return result
}

/**
 * Updates the bounding rectangle of `this` drawable with the given dimensions.
 *
 * @see Drawable.getBounds
 * @see Drawable.setBounds
 */
fun Drawable.setBounds(
    @Px left: Int = bounds.left,
    @Px top: Int = bounds.top,
    @Px right: Int = bounds.right,
    @Px bottom: Int = bounds.bottom
) {
    setBounds(left, top, right, bottom)
}
