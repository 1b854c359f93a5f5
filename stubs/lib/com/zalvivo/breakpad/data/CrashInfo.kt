/*
 * Stand-in for the breakpad library's crash record (see ZalviVoBreakpad).
 */
package com.zalvivo.breakpad.data

class CrashInfo(val packName: String, val crashStack: String, val crashTime: String, val currentThread: String)
