/*
 * Shows one frame from the first local movie file once the screen is created. loadLocalMedia maps
 * a tab title resource to two file suffixes and a media type, lists the matching files in that
 * type's directory, wraps each as LocalMedia and sorts them. onCreate runs that lookup and the
 * frame extraction on an IO coroutine, then switches to the main thread to put the frame in the
 * image view.
 */
package cn.renvofen.kyt.ui.home

import android.os.Bundle
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import app.album.MediaFileHelper
import cn.renvofen.kyt.R
import cn.renvofen.kyt.ui.home.viewmodel.LocalMedia
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import wseemann.media.FFmpegMediaMetadataRetriever
import java.io.FilenameFilter

class TestLocalActivity : AppCompatActivity() {

    private fun loadLocalMedia(tabTitle: Int): List<LocalMedia> {
        // Movie and emergency tabs accept both .mp4 and .ts; every other title accepts only .jpg,
        // since both suffixes are then "jpg".
        val suffixFromTitle = when (tabTitle) {
            R.string.cam_title_emr, R.string.cam_title_movie-> "mp4"
            else -> "jpg"
        }
        val suffixAlt = when (tabTitle) {
            R.string.cam_title_emr, R.string.cam_title_movie-> "ts"
            else -> "jpg"
        }
        // media type code passed to the directory lookup
        val mediaType:Int = when (tabTitle) {
            R.string.cam_title_emr-> MediaFileHelper.TYPE_EMR
            R.string.cam_title_movie -> MediaFileHelper.TYPE_NORM
            R.string.cam_title_photo -> MediaFileHelper.TYPE_PHOTO
            else -> -1
        }

        // Suffixes match case-insensitively, so "clip.TS" passes on the movie tab.
        val filtered = MediaFileHelper.getTypeDirectory(mediaType).listFiles(
            FilenameFilter { dir, name ->
                name.endsWith(suffixFromTitle, ignoreCase = true) ||
                        name.endsWith(suffixAlt, ignoreCase = true)
            }
        )

        val mediaList = ArrayList<LocalMedia>()
        // listFiles returns null when the path is not a readable directory, so the result is then
        // just an empty list.
        filtered?.forEach { f ->
            mediaList.add(LocalMedia(f.absolutePath, f.lastModified(), mediaType== MediaFileHelper.TYPE_EMR))
        }
        // The order comes from LocalMedia's own comparison, so firstOrNull() below depends on it.
        mediaList.sort()
        return mediaList
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_test_local)
        GlobalScope.launch {
            withContext(Dispatchers.IO) {
                // 执行耗时操作
                val movies = loadLocalMedia(R.string.cam_title_movie)
                // With no movie files, the block ends and the view is left untouched.
                val firstMovie=movies.firstOrNull() ?: return@withContext
                val path=firstMovie.mediaItemPath
                try {
                    val media = FFmpegMediaMetadataRetriever()
                    media.setDataSource(path)
                     media.extractMetadata(FFmpegMediaMetadataRetriever.METADATA_KEY_ALBUM)
                     media.extractMetadata(FFmpegMediaMetadataRetriever.METADATA_KEY_ARTIST)
                    // The time argument is in microseconds, so 2000 means two milliseconds in.
                    val frame = media.getFrameAtTime(2000,3)
                    val h=frame.height
                    val w=frame.width
                    // The view may only be changed on the main thread.
                    withContext(Dispatchers.Main) {
                        findViewById<ImageView>(R.id.imageView2).setImageBitmap(frame)
                    }


                } catch (e: Exception) {
                    // Errors from opening the file or reading the frame are printed, and the image
                    // view keeps its previous content.
                    e.printStackTrace()
                }
            }
        }
    }
}
