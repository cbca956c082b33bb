/*
 * Orders messages by serverTime, newest first; a null message or null serverTime sorts after all
 * timed ones.
 */
package com.zoho.livechat.android.modules.messages.ui.fragments

import com.zoho.livechat.android.modules.messages.domain.entities.Message

class ServerTimeComparator<T>: Comparator<Message?> {
    override fun compare(message1: Message?, message2: Message?): Int {
        // Arguments are swapped to reverse order: times 5 and 9 give compareValues(9, 5) > 0, so 9
        // comes first.
        return compareValues(message2?.serverTime, message1?.serverTime)
    }
}
