/*
 * Helpers that check which device the Wi-Fi link leads to and prompt the user to open the system
 * Wi-Fi settings.
 */
package camera

import android.content.Context
import android.provider.Settings
import android.content.Intent
import androidx.appcompat.app.AlertDialog
import app.device.CaseManager
import app.device.ChipType
import app.device.getWifiGatewayIp
import cn.renvofen.kyt.R

/**
 * True only when a gateway IP is found and CaseManager.findChip maps it to ChipType.Ly; a missing
 * gateway gives false.
 */
fun isWifiConnected(context: Context): Boolean {
    return getWifiGatewayIp(context)?.let { CaseManager.findChip(it) } == ChipType.Ly
}

/**
 * OK opens the system Wi-Fi settings screen; Cancel just closes the dialog.
 */
fun showWifiDialog(context: Context) {
    AlertDialog.Builder(context)
        .setMessage(R.string.check_wifi)
        .setPositiveButton(android.R.string.ok) { _, _ ->
            context.startActivity(Intent(Settings.ACTION_WIFI_SETTINGS))
        }
        .setNegativeButton(android.R.string.cancel, null)
        .show()
}
