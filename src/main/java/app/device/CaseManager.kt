/*
 * Keeps the one active Case for the connected device and the chip-ready flag. findChip maps a
 * device address to a chip type and sets the flag; when nothing matches, it also releases the
 * current Case. obtainCase then reuses or replaces that Case, and getCase returns it or a shared
 * EmptyCase when none exists. release clears the current Case so the next obtainCase builds a new
 * one.
 */
package app.device

import android.content.Context
import app.ly.CAMERA_HOST
import app.ly.LyCase
import app.menu.MSCase
import m.mifan.acase.core.Case

/**
 * Case管理，设备提供的功能会统一封装在Case中
 */
object CaseManager {
    /**
     * Fallback returned by getCase and by createCase for chip types without their own Case.
     */
    private val defaultCase = EmptyCase()
    private val lock = Any()
    private var currentCase: Case? = null
    /**
     * 标识是否已经获取并初始化好了芯片
     */
    private var chipReady = false

    /**
     * 寻找对应芯片
     * @param ip 设备Ip地址
     */
    @JvmStatic
    fun findChip(ip: String): ChipType? {
        // Only the fixed address and CAMERA_HOST are recognised; any other address yields null.
        val chip = when (ip) {
            "203.0.113.1" -> ChipType.MStart
            CAMERA_HOST -> ChipType.Ly
            else -> null
        }
        println("================Chip:$chip ,ip:$ip")
        // The flag follows each lookup, so a later unmatched address clears a previous ready
        // state.
        chipReady = chip != null
        if (!chipReady) {
            release()
        }
        return chip
    }

    /**
     * 获取当前Case
     */
    @JvmStatic
    fun getCase(): Case {
        return currentCase ?: defaultCase
    }

    @JvmStatic
    fun prepare() {
    }

    /**
     * 获取对应芯片的Case
     * @param chip 想要获取的Case对应芯片
     * @param context 上下文
     */
    @JvmStatic
    fun obtainCase(chip: ChipType, context: Context? = null): Case {
        // With no current Case, one is built for the requested chip; an existing Case is kept only
        // while its chip matches.
        var case = currentCase ?: createCase(chip, context)
        // Switching chips releases the old Case before createCase replaces currentCase.
        if (case.getChip() != chip) {
            case.release()
            case = createCase(chip, context)
        }
        return case
    }

    /**
     * 标识是否已经获取并初始化好了芯片
     */
    fun isChipReady(): Boolean {
        return chipReady
    }

    /**
     * 释放资源
     */
    @JvmStatic
    fun release() {
        // With no current Case this releases the shared defaultCase instead.
        getCase().release()
        currentCase = null
    }

    fun setChipReady(ready:Boolean) {
        chipReady = ready
    }

    private fun createCase(chip: ChipType, context: Context?): Case {
        // Assignment and read happen under the lock, so the returned Case is the one this call
        // stored.
        synchronized(lock) {

            currentCase = when (chip) {
                ChipType.MStart -> MSCase()
                ChipType.Ly -> LyCase()
                else -> defaultCase
            }
            return currentCase!!
        }
    }
}
