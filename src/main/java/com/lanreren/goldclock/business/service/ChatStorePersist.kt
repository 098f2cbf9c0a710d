/*
 * Writes the text to a sibling ".tmp" file and renames it over target, swallowing any exception.
 */
package com.lanreren.goldclock.business.service

import java.io.File

private fun persistChatFile(target: File, text: String) {
        try {
            target.parentFile?.mkdirs()
            val tmp = File(target.path + ".tmp")
            tmp.writeText(text)
            tmp.renameTo(target) // atomic replace on the same filesystem
        } catch (_: Exception) {}
    }
