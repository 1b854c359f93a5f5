/*
 * Glide decoder that turns a Uri into a Bitmap by opening it with FFmpegMediaMetadataRetriever and
 * grabbing a single frame. The requested width, height and options do not shape the result, and
 * any exception leaves the bitmap null.
 */
package app.core

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.util.Log
import com.bumptech.glide.load.Option
import com.bumptech.glide.load.Options
import com.bumptech.glide.load.ResourceDecoder
import com.bumptech.glide.load.engine.Resource
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool
import com.bumptech.glide.load.resource.bitmap.BitmapResource
import wseemann.media.FFmpegMediaMetadataRetriever

open class VideoFrameDecoder(
    private val appContext: Context,
    private val bitmapPool: BitmapPool)
    : ResourceDecoder<Uri, Bitmap> {

    override fun handles(source: Uri, options: Options): Boolean {
        // Claims every source regardless of options, so Glide tries this decoder for any Uri it is
        // registered for.
        return true
    }

    override fun decode(source: Uri, width: Int, height: Int, options: Options): Resource<Bitmap>? {

        Log.d("123->", "FFmpegMediaMetadataRetriever 加载Bitmap  $source")
            var bitmap: Bitmap? = null

            try {

                // 创建一个FFmpegMediaMetadataRetriever的实例
                val retriever: FFmpegMediaMetadataRetriever = FFmpegMediaMetadataRetriever()
                // 设置数据源
                retriever.setDataSource(source.toString())
                // 读取专辑、艺术家信息
                retriever.extractMetadata("album")
                retriever.extractMetadata("artist")

                bitmap = retriever.getFrameAtTime(2000L, 3)

                retriever.release()

            } catch (e: Exception) {
                e.printStackTrace()
            }

        // With a null bitmap, obtain returns null, which Glide takes as this decoder producing no
        // result.
        return BitmapResource.obtain(bitmap,bitmapPool)
    }

    companion object {
        /**
         * Memory-only Glide option keyed "video", with no default value.
         */
        val VIDEO_OPTION = Option.memory<Boolean>("video")
    }
}
