package com.zoho.livechat.android.utils

import java.util.concurrent.ConcurrentLinkedDeque

/** The live chat's recent log lines, which the visitor can send to the operator when asked for logs. */
object LogUtil {

    private const val MAX_LINES = 500
    private val lines = ConcurrentLinkedDeque<String>()

    @JvmStatic
    fun log(line: String) {
        lines.addLast("${System.currentTimeMillis()} $line")
        while (lines.size > MAX_LINES) lines.pollFirst()
    }

    /** The kept log lines, oldest first. */
    @JvmStatic
    fun getLogs(): List<String> = lines.toList()
}
