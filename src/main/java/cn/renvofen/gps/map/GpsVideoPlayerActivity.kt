/*
 * Plays a recorded video next to a Google map that follows the GPS track stored with it. onCreate
 * reads the video path from the intent and checks Google Play Services once per process, caching
 * the answer in companion flags. It then takes one of two paths: map plus GPS playback through
 * confMap and loadGpsVideo, or plain playback through justVideo. Play and pause events from the
 * player start and stop the view model, which calls back onCoordinatePathChange to redraw a
 * rotated car marker and a red route line. The request_Code value set by the open helpers decides
 * whether deleting a clip sets a flag or returns a result. TS clips can also be converted to MP4
 * with FFmpeg, after which the activity reopens on the new file.
 */
package cn.renvofen.gps.map

import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.content.res.Resources
import android.graphics.BitmapFactory
import android.graphics.Color
import android.media.MediaScannerConnection
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.OrientationEventListener
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.app.ShareCompat
import androidx.fragment.app.Fragment

import app.album.MediaFileHelper

import app.support.LoadingDialog
import app.support.MediaUtils
import app.support.logException

import cn.renvofen.caeuicore.album.MediaItem
import cn.renvofen.caeuicore.player.NicePlayerView

import com.example.mapgooglelibrary.R
import com.solnevo.camera.gpsparser.GPSParser
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapFragment
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.Polyline
import com.google.android.gms.maps.model.PolylineOptions

import java.io.File

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import ffmpeg.FFmpegAsyncTask
import ffmpeg.FFmpegCallback
import ffmpeg.FFmpegCommands

/**
 * Acts both as the view model's Event sink, which receives path updates and supplies the player's
 * duration and position, and as the player's PlayEventListener, so playback and map stay in step.
 */
class GpsVideoPlayerActivity : AppCompatActivity(), GpsVideoPlayerViewModel.Event,
    NicePlayerView.PlayEventListener {
    /**
     * Companion vars are process-wide, so every instance of the activity shares them, and values
     * written by one launch are seen by the next.
     */
    companion object {
        const val PATH = "gps_video_path"
        const val RESULT_CODE = 123

        /**
         * Becomes true after the first Play Services check in onCreate, so later launches reuse
         * isSupportGoogle without asking again.
         */
        var hasCheckSupportGoogle = false

        var isSupportGoogle = false

        /**
         * Stays -1 for launches through open(); openForResult stores the caller's requestCode
         * here, which makes the delete flow return a result instead of setting insertNewVideo.
         */
        var request_Code = -1

        var insertNewVideo = false

        /**
         * Builds the NMEA sidecar name by swapping the extension text. For example
         * "/DCIM/clip.MP4" gives extension "MP4", file name "clip.NMEA", and the result is
         * clip.NMEA in the unchecked GPS directory.
         */
        fun getGpsDataFile(path: String): File {
            val extension = path.split(".").run {
                get(this.size - 1)
            }
            val dataFileName = path.split("/").run {
                "${this[this.size - 1].replace(extension, "NMEA")}"
            }
            return File(MediaFileHelper.getGpsDirectoryUnchecked(), dataFileName)
        }

        /**
         * Ignores the context and wraps the given path unchanged.
         */
        fun getLocalGpsGFile(context: Context, path: String): File {
            println("jasufdyuasfdgasyg $path")
            return File(path)
        }

        /**
         * Checks the two local sidecar forms first, then asks GPSParser to inspect the video
         * itself; a parser exception is reported as no GPS data.
         */
        @JvmStatic
        fun hasGpsData(context: Context, videoPath: String): Boolean {
            val local = hasExGps(context, videoPath) || hasGpsData(videoPath)
            if (local) {
                return true
            }
            return try {
                GPSParser.hasGps(videoPath)
            } catch (e: Exception) {
                e.printStackTrace()
                false
            }
        }

        /**
         * Looks for "gps_" plus the video's file name in the GPS directory, e.g. "/x/clip.mp4"
         * maps to "<gpsdir>/gps_clip.mp4". Delete and conversion use the same naming.
         */
        fun hasExGps(context: Context, path: String): Boolean {
            val videoName = path.split("/").run {
                this[this.size - 1]
            }
            val localGspFile =
                getLocalGpsGFile(context, MediaFileHelper.getGpsDirectory().absolutePath + "/gps_$videoName")

            return localGspFile.exists()
        }

        /**
         * True only when the NMEA sidecar from getGpsDataFile exists.
         */
        fun hasGpsData(path: String): Boolean {
            val dataFile = getGpsDataFile(path)
            return dataFile.exists()
        }

        /**
         * Resets request_Code so that a later delete marks insertNewVideo instead of setting a
         * result.
         */
        @JvmStatic
        fun open(context: Context, gpsVideoPath: String) {
            request_Code = -1
            context.startActivity(Intent(context, GpsVideoPlayerActivity::class.java).apply {
                putExtra(PATH, gpsVideoPath)
            })
        }

        /**
         * deleteTrips is carried as an extra and later becomes the delete dialog's message; it is
         * also forwarded when conversion reopens the activity.
         */
        @JvmStatic
        fun open(context: Context, gpsVideoPath: String, deleteTrips: Int) {
            request_Code = -1
            context.startActivity(Intent(context, GpsVideoPlayerActivity::class.java).apply {
                putExtra(PATH, gpsVideoPath)
                putExtra("deleteTrips", deleteTrips)
            })
        }

        /**
         * The MediaItem is required for deletion on Android 11 and later, because only its
         * mediaUri is passed to the system delete request.
         */
        fun openForResult(
            context: Fragment,
            gpsVideoPath: String,
            item: MediaItem,
            deleteTrips: Int,
            requestCode: Int
        ) {
            request_Code = requestCode
            context.startActivityForResult(
                Intent(
                    context.requireContext(),
                    GpsVideoPlayerActivity::class.java
                ).apply {
                    putExtra(PATH, gpsVideoPath)
                    putExtra("mediaItem", item)
                    putExtra("deleteTrips", deleteTrips)
                },
                requestCode
            )
        }
    }

    override fun getResources(): Resources {
        return super.getResources()
    }

    private lateinit var viewModel: GpsVideoPlayerViewModel
    private var viewFullScreenButton: ImageView? = null
    private val loadingDialog by lazy(LazyThreadSafetyMode.NONE) {
        LoadingDialog(this)
    }
    /**
     * Stays -1 when the extra is missing.
     */
    private var deleteTrips = -1
    /**
     * Starts at 18 and is overwritten by the camera listener, so each update() recentres at the
     * zoom the user last chose.
     */
    private var mapZoom: Float = 18f
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        println("->onConfigurationChanged== ${newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE}")
        // Landscape always shows the video full screen.
        setFullScreen(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE)
    }

    /**
     * requestWindowFeature and the window flags are set before setContentView, because window
     * features cannot be requested once content is set.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        getWindow().setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN
        )
        setContentView(R.layout.activity_gps_video_player)
        lonText = getString(cn.renvofen.gpsmaplib.R.string.lon)
        latText = getString(cn.renvofen.gpsmaplib.R.string.lat)
        viewFullScreenButton = findViewById(R.id.viewFullScreenButton)
        viewModel = GpsVideoPlayerViewModel(this)

        // The button only flips its selected state and requests an orientation; layout changes
        // happen in setFullScreen when the configuration change arrives.
        viewFullScreenButton?.setOnClickListener {
            it.isSelected = !it.isSelected
            if (it.isSelected) {
                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
            } else {
                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
            }

        }
        findViewById<NicePlayerView>(R.id.viewPlayer).setPlayEvent(this)

        findViewById<ImageView>(R.id.viewClose).setOnClickListener { finish() }
        // Empty when the extra is absent; share and delete both act on this path.
        currentVideoPath = intent?.getStringExtra(PATH) ?: ""
        // Null for launches through open(), and in that case the Android 11+ delete branch does
        // nothing.
        val mediaItem = (intent?.getParcelableExtra("mediaItem") as MediaItem?)
        deleteTrips = intent?.getIntExtra("deleteTrips", -1) ?: -1
        findViewById<ImageView>(R.id.viewShare).setOnClickListener {
            val intent = MediaUtils.getFileUri(this, currentVideoPath).run {
                val type = when {
                    currentVideoPath.endsWith("mp4", true) -> "video/*"
                    currentVideoPath.endsWith("ts", true) -> "video/*"
                    else -> "image/*"
                }
                ShareCompat.IntentBuilder.from(this@GpsVideoPlayerActivity).setType(type).setStream(this).intent
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
            }.apply {
                // The action is set again after ShareCompat builds the intent.
                action = Intent.ACTION_SEND

            }
            startActivity(intent)
        }

        findViewById<ImageView>(R.id.viewDelete).setOnClickListener {
            AlertDialog.Builder(this)
                .setMessage(deleteTrips)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok) { _, _ ->
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                        File(currentVideoPath).delete()
                        val videoName = currentVideoPath.split("/").run {
                            this[this.size - 1]
                        }
                        val file =
                            File(MediaFileHelper.getGpsDirectory().absolutePath + "/gps_$videoName")
                        if (file.exists()) {
                            file.delete()
                        }
                        // With no result receiver (request_Code -1), only the companion flag
                        // records the deletion; otherwise the deleted path goes back through
                        // RESULT_CODE.
                        if (Companion.request_Code == -1) {
                            insertNewVideo = true
                        } else {
                            setResult(
                                RESULT_CODE,
                                Intent().apply { putExtra("deletePath", currentVideoPath) })
                        }
                        finish()
                    } else {
                        // From Android 11 on, media files are removed through the system delete request
                        GlobalScope.launch {
                            // The work runs on the main thread, since requestDeleteMedia receives
                            // the activity.
                            withContext(Dispatchers.Main) {
                                mediaItem?.let { item ->
                                    val file =
                                        File(MediaFileHelper.getGpsDirectory().absolutePath + "/gps_" + item.mediaItemFileName)
                                    // The !! throws if the item has no mediaUri.
                                    val deleteUris = mutableListOf(item.mediaUri!!)
                                    // When requestDeleteMedia returns false, the sidecar is kept
                                    // and the activity stays open.
                                    if (!MediaFileHelper.requestDeleteMedia(
                                            this@GpsVideoPlayerActivity,
                                            deleteUris
                                        )
                                    ) return@let
                                    // The gps_ sidecar is the app's own file, not a media row
                                    file.delete()
                                    if (Companion.request_Code == -1) {
                                        insertNewVideo = true
                                    } else {
                                        setResult(
                                            RESULT_CODE,
                                            Intent().apply { putExtra("deletePath", currentVideoPath) })
                                    }
                                    this@GpsVideoPlayerActivity.finish()
                                }
                            }
                        }
                    }
                }
                .show()
        }
        // First launch example: Play Services returns SUCCESS, both flags become true and the map
        // path runs; later launches skip the check. Any exception from map setup shows its message
        // and falls back to plain playback.
        try {
            if (hasCheckSupportGoogle) {
                if (isSupportGoogle) {
                    confMap()
                    loadGpsVideo()
                } else {
                    justVideo()
                }
            } else {
                if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS) {
                    hasCheckSupportGoogle = true
                    isSupportGoogle = true
                    confMap()
                    loadGpsVideo()
                } else {
                    hasCheckSupportGoogle = true
                    isSupportGoogle = false
                    Toast.makeText(this, R.string.text_device_not_support_google_map, Toast.LENGTH_SHORT).show()
                    justVideo()
                }
            }
        } catch (e: Exception) {
            Toast.makeText(this, e.message, Toast.LENGTH_SHORT).show()
            justVideo()
        }

        // Must run after loadGpsVideo or justVideo, because those set videoFile; the button
        // appears only for paths ending in "ts", ignoring case.
        findViewById<ImageView>(R.id.viewButtonTsToMp4).apply {
            this.visibility = if (videoFile.endsWith("ts", true)) {
                (View.VISIBLE)
            } else (View.GONE)
            setOnClickListener { showVideoTransformDialog() }
        }
        orientationListener()
    }

    /**
     * Created on the first conversion and reused after that; cancelled by the dialog's cancel
     * button and in onDestroy.
     */
    var asyncTask: FFmpegAsyncTask? = null
    /**
     * Lets onFFmpegCancel tell a finished output apart from a partial one.
     */
    private var hasComplete = false

    /**
     * Adapts FFmpeg callbacks to the progress dialog. UI work is posted with runOnUiThread because
     * callbacks may arrive off the main thread.
     */
    fun conversionCallback(dialog: ProgressDialog, targetPath: String): FFmpegCallback {
        return object : FFmpegCallback {
            override fun onFFmpegStart() {
                println("onFFmpegStart ")
                hasComplete = false
            }

            /**
             * On success the GPS track is saved under "gps_" plus the target name (e.g. target
             * "/x/clip.mp4" gives "<gpsdir>/gps_clip.mp4"). The TS source is then deleted, the MP4
             * is scanned into the media store, and a new instance opens on it with the same
             * deleteTrips.
             */
            override fun onFFmpegSucceed(executeOutput: String?) {
                hasComplete = true
                println("=============  updateDateFormVideo onComplete ")
                runOnUiThread {
                    dialog.dismiss()
                    insertNewVideo = true
                    val targetName = targetPath.split("/").run {
                        get(this.size - 1)
                    }
                    viewModel.saveGpsInfo(getLocalGpsGFile(this@GpsVideoPlayerActivity, MediaFileHelper.getGpsDirectory().absolutePath + "/gps_" + targetName).absolutePath)
                    if (Companion.insertNewVideo) {
                        File(videoFile).delete()
                        MediaScannerConnection.scanFile(
                            applicationContext,
                            arrayOf(targetPath),
                            null,
                            null
                        )
                        open(this@GpsVideoPlayerActivity, targetPath, deleteTrips)
                        finish()
                    }
                }

            }

            /**
             * A null progress is shown as 0.
             */
            override fun onFFmpegProgress(progress: Int?) {
                println("onFFmpegProgress  progress=$progress")
                runOnUiThread { dialog.progress = progress ?: 0 }
            }

            /**
             * Removes the target file only if success has not been reported, so a completed MP4
             * survives a late cancel.
             */
            override fun onFFmpegCancel() {
                println("onFFmpegCancel")
                try {
                    if (!hasComplete) {
                        File(targetPath).delete()
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

            /**
             * Dismisses the dialog and shows a toast; the target file is not removed on this path.
             */
            override fun onFFmpegFailed(executeOutput: String?) {
                println("onFFmpegFailed  executeOutput=$executeOutput")
                try {
                    runOnUiThread {
                        dialog.dismiss()
                        Toast.makeText(
                            this@GpsVideoPlayerActivity,
                            R.string.tips_transcoding_failed,
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                } catch (ex: Exception) {
                    ex.printStackTrace()
                }
            }
        }
    }

    /**
     * Pauses playback and shows a non-cancelable horizontal progress dialog whose cancel button
     * stops the task. The target path comes from viewModel.toMp4Name; isSupport is only printed.
     */
    private fun showVideoTransformDialog(isSupport: Boolean = true) {
        println("isSupport=$isSupport")
        findViewById<NicePlayerView>(R.id.viewPlayer).pausePlayback()
        val dialog = ProgressDialog(this).apply {
            this.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL)
            setCancelable(false)
            setMessage(getString(R.string.tips_transcoding))
            setButton(ProgressDialog.BUTTON_NEGATIVE, getString(android.R.string.cancel)) { _, _ ->
                asyncTask?.onCancel()
            }
            this.show()
        }
        val targetPath = viewModel.toMp4Name(videoFile)
        // Runs in mScope on the IO dispatcher. The existing task is reused, but its callback is
        // replaced each time so it refers to the current dialog and target.
        mScope.launch {
            withContext(Dispatchers.IO) {
                if (asyncTask == null) asyncTask = FFmpegAsyncTask()
                asyncTask?.setCallback(conversionCallback(dialog, targetPath))
                asyncTask?.execute(FFmpegCommands.convertToMp4(videoFile, targetPath))
            }
        }
    }

    /**
     * The map arrives asynchronously, and googleMap is assigned only inside this callback.
     */
    private fun confMap() {
        println("disfghusidghs")
        (fragmentManager.findFragmentById(com.example.mapgooglelibrary.R.id.fragment1) as MapFragment).getMapAsync { maps ->
            this.googleMap = maps
            googleMap.moveCamera(CameraUpdateFactory.zoomTo(mapZoom))
            googleMap.uiSettings.setZoomControlsEnabled(false)
            // Each camera change stores the zoom, so recentring in update() keeps the user's zoom.
            googleMap.setOnCameraChangeListener {
                this.mapZoom = it.zoom
            }


        }
    }

    /**
     * Assigned only in the getMapAsync callback; update() draws nothing until then.
     */
    private lateinit var googleMap : GoogleMap
    /**
     * Main-thread scope with a SupervisorJob, so one failed child does not cancel the others; it
     * is cancelled in onDestroy.
     */
    private val mScope = CoroutineScope(Dispatchers.Main + SupervisorJob())
    private var currentVideoPath = ""
    /**
     * Path actually loaded into the player; it is the conversion source and decides whether the TS
     * button shows.
     */
    private var videoFile = ""
    private var lonText = ""
    private var latText = ""

    /**
     * Returns true when the auto-rotate setting is anything other than 1, and false if the setting
     * is missing.
     */
    private fun isLock(): Boolean {
        val acquiesce: Int
        return try {
            acquiesce = Settings.System.getInt(contentResolver, Settings.System.ACCELEROMETER_ROTATION)
            if(acquiesce !=1){
                true
            }else{
                false
            }
        } catch (e: Settings.SettingNotFoundException) {
            e.printStackTrace()
            false
        }

    }

    /**
     * Centres the camera on the point with bearing 0 and tilt 0, so the map stays north-up while
     * the car icon turns by bearing. The old marker and polyline are removed before new ones are
     * added, so only one of each is shown.
     */
    private fun update(latLng: LatLng, bearing: Float, history: List<LatLng>) {
        if (!::googleMap.isInitialized) return
        googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(CameraPosition(latLng, mapZoom, 0f, 0f)))
        val options = MarkerOptions()
            options.position(latLng)
            options.draggable(false)
            options.icon(
                BitmapDescriptorFactory.fromBitmap(
                    BitmapFactory.decodeResource(resources,
                        R.drawable.car)))
                options.rotation(bearing)
        lastMark?.remove()
        lastMark = googleMap.addMarker(options)

        lastPolyline?.remove()
        lastPolyline = googleMap.addPolyline(PolylineOptions().addAll(history)
            .width(10f).color(Color.RED))
    }

    /**
     * Snaps raw sensor degrees to 0, 90, 180 or 270 and remembers the result in mOrientation. On a
     * change with auto-rotate on, it resets requestedOrientation to UNSPECIFIED, which releases
     * the orientation that the fullscreen button pinned.
     */
    private fun orientationListener() {
        mOrientationListener = object : OrientationEventListener(this) {
            override fun onOrientationChanged(orientation: Int) {
                if (this@GpsVideoPlayerActivity.isFinishing) return
                val currOrientation: Int
                val oldOrientation = mOrientation
                if (orientation == ORIENTATION_UNKNOWN) {
                    mOrientation = ORIENTATION_UNKNOWN
                    return
                }
                // The windows are >350 or <10 for 0, 81–99 for 90, 171–189 for 180 and 261–279 for
                // 270. For example 355 gives 0, while 45 or 120 keep the previous value.
                if (orientation > 350 || orientation < 10) currOrientation = 0 else if (81 <= orientation && orientation < 100) {
                    currOrientation = 90
                } else if (171 <= orientation && orientation < 190) {
                    currOrientation = 180
                } else if (261 <= orientation && orientation < 280) {
                    currOrientation = 270
                } else currOrientation = oldOrientation
                mOrientation = currOrientation
                // The lock is checked after mOrientation is stored, so the snapped value keeps
                // tracking even while rotation is locked.
                val hasLock = isLock()
                println("->hasLock=$hasLock")
                if(hasLock){
                    return
                }
                if (oldOrientation != mOrientation && !hasLock) {
                    requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
                }
            }

        }
        // The listener is enabled only when the sensor can report orientation.
        if (mOrientationListener?.canDetectOrientation() == true) {
            mOrientationListener?.enable()
        } else {
            mOrientationListener?.disable()
        }
    }

    /**
     * Pairs with onStop: the listener runs only while the activity is visible.
     */
    override fun onResume() {
        super.onResume()
        mOrientationListener?.enable()
    }

    override fun onStop() {
        super.onStop()
        mOrientationListener?.disable()
    }

    /**
     * Chooses the icon and orientation as a pair. Full screen hides the top bar and the map,
     * stretches the player container to the bottom of viewContainer and sizes its width from its
     * height. Otherwise the container sits below topView and its height follows its width, e.g. a
     * width of 1080 gives 607.5 at 16:9. Exceptions are only logged.
     */
    private fun setFullScreen(hasFull: Boolean) {
        try {
            val (icon, orientation) = if (hasFull) com.example.mapgooglelibrary.R.drawable.ic_baseline_fullscreen_exit_24 to ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE else
                com.example.mapgooglelibrary.R.drawable.ic_baseline_fullscreen_24 to ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
            this.requestedOrientation = orientation
            viewFullScreenButton?.setImageResource(icon)
            if (hasFull) {

                findViewById<RelativeLayout>(R.id.topView).visibility = View.GONE
                findViewById<FrameLayout>(R.id.viewMapContainer).visibility = View.GONE

            } else {

                findViewById<RelativeLayout>(R.id.topView).visibility = View.VISIBLE
                findViewById<FrameLayout>(R.id.viewMapContainer).visibility = View.VISIBLE
            }


            // Assigning the layout params back makes the view apply the changed constraints.
            findViewById<FrameLayout>(R.id.viewPlayerContainerParent).layoutParams =
                (findViewById<FrameLayout>(R.id.viewPlayerContainerParent).layoutParams as ConstraintLayout.LayoutParams).apply {
                    if (hasFull) {
                        bottomToBottom = R.id.viewContainer
                    } else {
                        bottomToBottom = ConstraintLayout.LayoutParams.UNSET
                        topToBottom = R.id.topView
                    }
                }
            if (hasFull) {
                ConstraintSet().apply {
                    clone(findViewById<ConstraintLayout>(R.id.viewContainer))
                    setDimensionRatio(
                        R.id.viewPlayerContainerParent,
                        "w,16:9"
                    )
                    applyTo(findViewById(R.id.viewContainer))
                }
            } else {
                ConstraintSet().apply {
                    clone(findViewById<ConstraintLayout>(R.id.viewContainer))
                    setDimensionRatio(
                        R.id.viewPlayerContainerParent,
                        "h,16:9"
                    )
                    applyTo(findViewById(R.id.viewContainer))
                }
            }


        } catch (e: Exception) {
            logException(e)
        }

    }

    /**
     * Stops the FFmpeg task and the scope's coroutines before releasing the view model and player.
     */
    override fun onDestroy() {
        super.onDestroy()
        asyncTask?.onCancel()
        mScope.cancel()
        mOrientationListener?.disable()
        viewModel.release()
        findViewById<NicePlayerView>(R.id.viewPlayer).releasePlayer()
    }

    var mOrientationListener: OrientationEventListener? = null
    /**
     * Last snapped orientation in degrees, starting at 0.
     */
    var mOrientation = 0

    private var mLockScreen = false
    /**
     * Returns before setting videoFile when no path was given, which keeps the TS button hidden.
     * The title shows the last path segment, and the view model loads the GPS data before the
     * player gets its source.
     */
    private fun loadGpsVideo() {
        val videoPath = intent?.getStringExtra(PATH) ?: ""
        if (videoPath.isEmpty()) return
        videoFile = videoPath

        findViewById<TextView>(R.id.viewTextTitle).text = videoPath.split("/").run {
            get(this.size - 1)
        }
        viewModel.loadVideo(this, videoPath)
        findViewById<NicePlayerView>(R.id.viewPlayer).setDataSource(videoPath)
    }

    /**
     * Same as loadGpsVideo but skips the view model, so no map updates arrive.
     */
    private fun justVideo() {
        val videoPath = intent?.getStringExtra(PATH) ?: ""
        if (videoPath.isEmpty()) return
        findViewById<TextView>(R.id.viewTextTitle).text = videoPath.split("/").run {
            get(this.size - 1)
        }
        this.videoFile = videoPath
        findViewById<NicePlayerView>(R.id.viewPlayer).setDataSource(videoPath)
    }

    /**
     * The last drawn line and marker are kept so update() can remove them before drawing again.
     */
    private var lastPolyline: Polyline? = null

    private var lastMark: Marker? = null

    /**
     * An empty list moves the camera and marker to 0,0 and clears the line. A last point with
     * latitude or longitude exactly 0 is skipped and the previous drawing stays. For example
     * [(22.5, 113.9)] draws the marker there with a one-point line.
     */
    override fun onCoordinatePathChange(list: MutableList<LatLng>, rotation: Float) {
        println("123->  onCoordinatePathChange=$list")
        if (list.isEmpty()) {
            update(LatLng(0.0, 0.0), 0f, emptyList())
            return
        }
        val lastLatLng = list.last()
        if (lastLatLng.latitude == 0.0 || lastLatLng.longitude == 0.0) {
            return
        }
        update(lastLatLng, rotation, list)
    }

    /**
     * The single-value callbacks are ignored; only the path callback changes the map.
     */
    override fun onCoordinateChange(lat: Float, lon: Float) {
    }

    override fun onDirectionChange(direction: Int) {
    }

    override fun onSpeedChange(speed: Int) {
    }

    /**
     * Exposed through Event so the view model can read the player's timeline as Long values.
     */
    override val duration: Long get() {
        return findViewById<NicePlayerView>(R.id.viewPlayer).duration.toLong()
    }

    override val position: Long get() {
        return findViewById<NicePlayerView>(R.id.viewPlayer).position.toLong()
    }

    /**
     * Starting playback starts the view model's GPS updates, and pausing stops them, so the map
     * follows the video.
     */
    override fun onPlayStatus(isPlaying: Boolean) {
        if (isPlaying) {
            viewModel.start()
        } else viewModel.stop()
    }

}
