/*
 * Compares two progress lists as unordered collections of (messageId, progress) pairs: they match
 * when their sizes are equal and each old entry has a matching updated entry.
 */
package com.zoho.livechat.android.modules.messages.ui.viewmodels

import com.zoho.livechat.android.modules.messages.domain.entities.MessageProgress

internal object MessageProgressListsMatch : (List<MessageProgress>, List<MessageProgress>) -> Boolean {
    override operator fun invoke(old: List<MessageProgress>, updated: List<MessageProgress>): Boolean {
        if (old.size != updated.size) return false
        old.forEach { oldProgress ->
            if (updated.find { it.messageId == oldProgress.messageId && it.progress == oldProgress.progress } == null) {
                return false
            }
        }
        return true
    }
}
