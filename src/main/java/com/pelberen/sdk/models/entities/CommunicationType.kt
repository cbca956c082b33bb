/*
 * Bit flags for communication kinds, with helpers that test whether a nullable integer mask has a
 * given bit set.
 */
package com.pelberen.sdk.models.entities

enum class CommunicationType(val mask: Int) {
    none(0),
    chat_only(1),
    ptt_only(2),
    ptt_and_chat(3),
    ptv(4),
    /**
     * Equals 7, the union of the chat_only, ptt_only and ptv bits.
     */
    ptt_and_ptv_and_chat(1 or 2 or 4),
    conference(8);


    companion object {
        fun isPttEnabled(communicationType: Int?): Boolean {
            return isFlagEnabled(communicationType, ptt_only)
        }

        fun isChatEnabled(communicationType: Int?): Boolean {
            return isFlagEnabled(communicationType, chat_only)
        }

        fun isPtvEnabled(communicationType: Int?): Boolean {
            return isFlagEnabled(communicationType, ptv)
        }

        /**
         * Null counts as disabled; for combined types any shared bit is enough, so a mask of 1
         * passes for ptt_and_chat (3).
         */
        fun isFlagEnabled(communicationType: Int?, type: CommunicationType): Boolean {
            return communicationType != null && (communicationType and type.mask) != 0
        }
    }
}
