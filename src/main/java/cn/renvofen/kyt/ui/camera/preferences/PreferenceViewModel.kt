/*
 * Drives a camera settings screen: it loads the preference list through case, hands it to the
 * PreferenceView, and turns each changed item into a device action chosen by its type or key.
 * onInit must run first, since it stores the view that every later callback uses. Each action
 * brackets its work with onShowLoading(true) and onShowLoading(false), and a rejected write rolls
 * the item back with reset and then calls onFinish. Both list loads pass through
 * updateLocalAlbumPath before display, so the album entry shows this device's storage root.
 */
package cn.renvofen.kyt.ui.camera.preferences

import android.content.Context
import android.util.Log
import androidx.lifecycle.LifecycleOwner
import app.device.CacheUtils
import app.download.UploadProgressListener
import app.album.MediaFileHelper
import app.preference.AlertPreference
import app.preference.DialogItem
import app.preference.DialogPreference
import app.preference.NoticePreference
import app.preference.WifiCredentialDialog
import cn.renvofen.kyt.R
import base.BaseViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import m.mifan.acase.core.Case

class PreferenceViewModel(
    lifecycleOwner: LifecycleOwner,
    context: Context
) : BaseViewModel(lifecycleOwner, context) {

    /**
     * Callbacks the screen implements; the view model reports results only through these, passing
     * string resource ids to showToast and showNotice.
     */
    interface PreferenceView {
        fun setEnabled(enabled: Boolean)
        fun showInfo(downloadUrl: String, fileName: String)
        fun showPreferences(record: List<DialogItem>)
        fun showToast(res: Int)
        fun onShowLoading(show: Boolean)
        fun onFinish()
        fun showNotice(notice: Int)
    }

    /**
     * Set by onInit; calling onPreferenceChange before onInit throws because this lateinit field
     * is still unset.
     */
    private lateinit var event: PreferenceView

    fun onInit(event: PreferenceView) {
        this.event = event
        event.onShowLoading(true)
        // The indicator is cleared in invokeOnCompletion so it is hidden whether the load
        // finishes, throws or is cancelled; the 300 ms delay keeps it up briefly after the list is
        // shown.
        scope.launch {
            val result = case.loadPreferencesResult(context)
            val records = result.data!!
            updateLocalAlbumPath(records)
            event.showPreferences(records)
            delay(300L)
        }.invokeOnCompletion {
            event.onShowLoading(false)
        }
    }

    fun onPreferenceChange(preference: DialogItem) {
        // Formatting needs a card, so a notice item is refused with a toast before any loading
        // state is shown.
        if (preference is NoticePreference) {
            if (!case.hasSdCard()) {
                event.showToast(R.string.case_ui_core_no_scard)
                return
            }
        }
        // Dialog items update the edog data: the device's version is compared with a matching CSV
        // in the cache directory, and the file is uploaded only when it is newer.
        if (preference is DialogPreference) {
            event.onShowLoading(true)
            scope.launch {
                try {
                    val pair = case.getEDogVersion()
                    // The second value of the pair is the device version as text; a non-numeric
                    // value throws and ends in the catch below as a failure.
                    val version = pair.second.toInt()
                    val edog = pair.first
                    Log.d("123->", "UpdatePreference version=$version ")
                    val cacheDir = MediaFileHelper.getCacheDirectory()
                    // A file qualifies when its name starts with edog, ends with .csv and contains
                    // the edog id, all ignoring case; only the first match in listing order is
                    // used.
                    val filtered = cacheDir.listFiles().filter {
                        it.name.startsWith("edog", true)
                                && it.name.endsWith(".csv", true)
                                && it.name.contains(edog, true)
                    }
                    if (filtered.isEmpty()) {
                        event.onShowLoading(false)
                        return@launch
                    }
                    // The file's version number follows the first underscore in its name
                    val fileVersion = filtered[0].name.split("_")[1].replace(".csv", "").toInt()
                    // Equal versions count as up to date: file 12 against device 12 shows the
                    // latest-version notice, while 13 against 12 goes on to upload.
                    if (fileVersion <= version) {
                        event.onShowLoading(false)
                        event.showNotice(R.string.text_already_latest_version)
                        return@launch
                    }
                    val updateFile = filtered[0]
                    val listener = object : UploadProgressListener {
                        override fun onProgress(writeSize: Long, length: Long) {
                            Log.d(
                                "123->",
                                "UpdatePreference writeSize=$writeSize  length=$length"
                            )
                        }
                    }
                    val result: Pair<Int, String> = case.uploadEdogFile(updateFile, listener)
                    // A first value of 0 means the save succeeded. Anything else is reported as a
                    // failure with the second value logged.
                    if (result.first == 0) {
                        // On success the view updates run on the main dispatcher, and the item's
                        // content text becomes the latest-version string.
                        scope.launch {
                            withContext(Dispatchers.Main) {
                                event.onShowLoading(false)
                                event.showNotice(R.string.text_update_success)
                                preference.content =
                                    context.resources.getString(R.string.text_latest_version)
                            }
                        }
                    } else {
                        event.onShowLoading(false)
                        event.showNotice(R.string.failed)
                        Log.d("123->", "UpdatePreference failed=${result.second}")
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    event.onShowLoading(false)
                    event.showNotice(R.string.failed)
                }
            }
            return
        }
        // Success is reported before CacheUtils.clear runs, with no loading state.
        if (preference.key == "clean_cache") {
            event.showToast(R.string.success_clean_cache)
            CacheUtils.clear(context)
            return
        }
        if (preference.key == "sync_time") {
            event.onShowLoading(true)
            scope.launch {
                // The 500 ms delay keeps the indicator up briefly after the sync call returns.
                case.syncTime()
                delay(500L)
                event.onShowLoading(false)
            }
            return
        }
        // All other items share this path: valid tracks whether the device accepted the change and
        // refresh whether the list must be reloaded.
        scope.launch {
            event.onShowLoading(true)
            var valid = true
            var refresh = false
            when (preference) {
                is NoticePreference -> {
                    // When the work state reports mode 1 with recording on, setModeWork is called
                    // first to stop it; a null state marks the whole action failed.
                    val cameraStatus = case.getWorkState()
                    Log.d("123->", "$cameraStatus")
                    if (cameraStatus == null) {
                        valid = false
                    } else if (cameraStatus.getModeValue().toIntOrNull() == 1
                        && cameraStatus.isRecordingFlag()
                    ) {
                        valid = case.setModeWork("1", false)
                    }
                    delay(300L)
                    // The && skips the format when an earlier step already failed.
                    valid = valid && case.formatSdcard()
                }

                is AlertPreference -> {
                    // A successful reset also reloads the list, since device values may have
                    // changed.
                    refresh = case.resetDevice()
                    valid = refresh
                }

                is WifiCredentialDialog -> {
                    // The key holds two option keys split on a colon, the first for the name and
                    // the second for the password; with key a:b, option a gets the name and b the
                    // password. The commit runs only when both writes succeed.
                    val nameSet = case.setOption(
                        preference.key.split(":")[0], preference.getName()
                    )
                    val passwordSet = case.setOption(
                        preference.key.split(":")[1], preference.getPassword()
                    )
                    if (nameSet && passwordSet) {
                        event.showNotice(R.string.text_success_restart_to_take_effect)
                        case.commitSettings()
                    } else {
                        valid = false
                    }
                }

                else -> {
                    // Plain items write their current value under their own key; keys 3004 and
                    // 3003 also need a commit and a restart notice.
                    valid = case.setOption(preference.key, preference.getCurrentValue())
                    if (valid) {
                        when (preference.key) {
                            "3004", "3003" -> {
                                event.showNotice(R.string.text_success_restart_to_take_effect)
                                case.commitSettings()
                            }

                            else -> {}
                        }
                    }
                }
            }
            if (refresh) {
                val records = case.loadPreferences(context)
                updateLocalAlbumPath(records)
                event.showPreferences(records)
            }
            // After the 800 ms pause the indicator is hidden, and a rejected change is rolled back
            // with reset before onFinish.
            delay(800L)
            event.onShowLoading(false)
            if (!valid) {
                preference.reset()
                event.onFinish()
            }
        }
    }

    private fun updateLocalAlbumPath(list: List<DialogItem>) {
        // Scans from the end and stops at the first hit, so only the last local_album_path entry
        // gets the root directory path.
        for (index in list.size - 1 downTo 0) {
            if (list[index].key == "local_album_path") {
                list[index].value = MediaFileHelper.getRootDirectory().absolutePath
                return
            }
        }
    }

    /**
     * Returns false when no work state is read, true when the mode is not 1 or nothing is
     * recording, and otherwise the result of setModeWork("1", false); the notice branch above
     * makes the same check inline.
     */
    private suspend fun stopVideo(): Boolean {
        val cameraStatus = case.getWorkState()
        Log.d("123->", "$cameraStatus")
        if (cameraStatus == null) {
            return false
        }
        if (cameraStatus.getModeValue().toIntOrNull() != 1) {
            return true
        }
        return if (cameraStatus.isRecordingFlag()) {
            case.setModeWork("1", false)
        } else {
            true
        }
    }
}
