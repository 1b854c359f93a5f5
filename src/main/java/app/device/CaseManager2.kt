/*
 * Holds the single active Case and replaces it when the chip type changes. detectChip maps a
 * camera host address to a ChipType. setChip releases the current case before building the
 * matching one, and falls back to the shared empty case.
 */
package app.device

import app.menu.MSCase
import app.ly.CAMERA_HOST
import app.ly.LyCase
import m.mifan.acase.core.Case

object CaseManager2 {
    private val DEFAULT_CASE = EmptyCase()
    var currentCase: Case = DEFAULT_CASE
        private set

    fun detectChip(ip: String): ChipType {
        println("=========== getChip ip=$ip ")
        return when (ip) {
            CAMERA_HOST -> ChipType.Ly
            "192.72.1.1" -> ChipType.MStart
            else -> ChipType.None
        }
    }

    fun setChip(chip: ChipType) {
        // Asking for the chip already in use keeps the existing case without releasing it.
        if (currentCase.getChip() == chip) return

        currentCase.release();
        currentCase = when (chip) {
            ChipType.Ly -> LyCase()
            ChipType.MStart -> MSCase()
            else -> DEFAULT_CASE
        }
    }
}
