/*
 * Converts call-log fields between SDK types and stored forms: states and actions to and from
 * integer values, dates to and from text, and affiliations to and from names. Each method returns
 * null for null input. Both date formatters live in the companion, so every instance shares them
 * and locks them while in use.
 */
package app.data.calllog

import com.pelberen.sdk.models.CallLogAction
import com.pelberen.sdk.models.CallLogState
import com.pelberen.sdk.models.contacts.MucAffiliation
import java.text.DateFormat
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date

public class CallLogConverter {
    public constructor() {}

    public companion object {
        /**
         * SimpleDateFormat is not thread-safe, which is why each use locks this shared instance;
         * it is the only pattern used for writing.
         */
        private val dateFormat: DateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")

        /**
         * Used only when reading, for text whose fields are all slash-separated with the month
         * first.
         */
        private val fallbackDateFormat: DateFormat = SimpleDateFormat("MM/dd/yyyy/HH/mm/ss")
    }

    public fun intToState(stateInt: Int?): CallLogState? {
        return when (stateInt) {
            null -> null
            else -> CallLogState.fromValue(stateInt)
        }
    }

    public fun stateToInt(callLogState: CallLogState?): Int? {
        return when (callLogState) {
            null -> null
            else -> callLogState.`get`()
        }
    }

    public fun formatDate(date: Date?): String? {
        return when (date) {
            null -> null
            else -> synchronized(dateFormat) { dateFormat.format(date) }
        }
    }

    public fun parseDate(dateString: String?): Date? {
        // Tries the main pattern first; a ParseException moves on to the fallback pattern.
        try {
            return when (dateString) {
                null -> null
                else -> synchronized(dateFormat) { dateFormat.parse(dateString) }
            }
        } catch (e: ParseException) {
            try {
                return when (dateString) {
                    null -> null
                    else -> synchronized(fallbackDateFormat) { fallbackDateFormat.parse(dateString) }
                }
            } catch (e1: Exception) {
                // Text that fits neither pattern yields null instead of an exception.
                return null
            }
        }
    }

    public fun affiliationToString(mucAffiliation: MucAffiliation?): String? {
        // Stores the enum constant's name.
        return mucAffiliation?.name
    }

    public fun stringToAffiliation(affiliationString: String?): MucAffiliation? {
        return MucAffiliation.fromString(affiliationString)
    }

    public fun actionToInt(callLogAction: CallLogAction?): Int? {
        return when (callLogAction) {
            null -> null
            else -> callLogAction.`get`()
        }
    }

    public fun intToAction(actionInt: Int?): CallLogAction? {
        return when (actionInt) {
            null -> null
            else -> CallLogAction.fromValue(actionInt)
        }
    }
}
