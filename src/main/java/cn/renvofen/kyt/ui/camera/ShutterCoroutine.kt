/*
 * Handles a shutter press: photo mode captures and reports success, while video mode sets the work
 * mode and then restarts the record time from 0 when running or pauses it otherwise.
 */
package cn.renvofen.kyt.ui.camera

import android.util.Log
import cn.renvofen.kyt.R

suspend fun shutterCoroutine(isPhoto: Boolean, model: ControlViewModel, mode: Int, isRunning: Boolean) {
    if (isPhoto) {
        val result = model.caseOf().capture(mode.toString(), isRunning)
        if (result) {
            model.eventOf().onShowMessage(R.string.success)
        }
    } else {
        val result = model.caseOf().setModeWork(mode.toString(), isRunning)
        if (result) {
            if(isRunning) {
                model.updateRecordTime(0)
            } else model.pauseRecordTime()
        } else {
            // On failure, a stop request with no loop recording left resets the shutter result and
            // pauses a running timer.
            val count = model.caseOf().getLoopRecordTime()
            Log.d("123->", "shutter LY_WORK_MODE_VIDEO recoding=$count")
            if (count <= 0 && !isRunning) {
                model.caseOf().setShutterResult("1", false, true, 0)
                if (model.recordTimerOf().isRunning) model.pauseRecordTime()
            }
        }
    }
}
