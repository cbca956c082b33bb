/*
 * Mutable holder for one pinned call log's contact id, empty by default.
 */
package com.pelberen.sdk.models

class PinnedCallLogs {
    var pinnedCallLogContactId: String = ""
}
