package util

import android.view.View

/**
 * Runs [block] unless the same view ran it less than [interval] ms ago, so a quick second tap is
 * dropped
 */
fun throttleClick(view: View, interval: Long = 1000, block: () -> Unit) {
    val now = System.currentTimeMillis()
    val last = view.getTag(view.id) as? Long ?: 0L
    if (now - last < interval) return
    view.setTag(view.id, now)
    block()
}
