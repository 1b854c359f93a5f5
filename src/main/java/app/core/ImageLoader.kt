/*
 * Wraps Glide loading, dp-to-pixel conversion and short toasts behind static-style calls and one
 * ImageView extension. loadImage, show and the extension only forward to load and showToast. A
 * path that starts with "/" is treated as a local file and any other path as a URL.
 */
package app.core

import android.content.Context
import android.net.Uri
import android.view.View
import android.widget.ImageView
import android.widget.Toast
import androidx.annotation.StringRes
import com.bumptech.glide.Glide
import java.io.File

/**
 * 图片加载（本地路径或相机上的 URL，经 Glide）、尺寸换算与提示
 */
object ImageLoader {
    fun loadImage(view: ImageView, path: String) = load(view, path)

    fun load(view: ImageView, path: String) {
        // 本地文件作为 Uri 交给 Glide，视频才能经 App 注册的 VideoFrameDecoder（Uri -> Bitmap）取帧
        Glide.with(view).load(if (path.startsWith("/")) Uri.fromFile(File(path)) else path).into(view)
    }

    /**
     * Scales by screen density: 8 dp at density 2.75 gives 22.0 px.
     */
    fun dpToPx(view: View, dp: Float): Float = dp * view.resources.displayMetrics.density

    /**
     * Truncates rather than rounds: 3 dp at density 1.5 is 4.5 px, which becomes 4.
     */
    fun dp(view: View, dp: Int): Int = dpToPx(view, dp.toFloat()).toInt()

    /** The grid spacing in px for [dp] */
    fun getSpacing(view: View, dp: Int): Int = dp(view, dp)

    fun show(context: Context, @StringRes resId: Int) = showToast(context, resId)

    fun showToast(context: Context, @StringRes resId: Int) {
        Toast.makeText(context, resId, Toast.LENGTH_SHORT).show()
    }

    fun showMessage(context: Context, message: String) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
    }
}

/**
 * Lets callers write imageView.load(path), which goes through the same local-or-URL choice.
 */
fun ImageView.load(path: String) = ImageLoader.load(this, path)
