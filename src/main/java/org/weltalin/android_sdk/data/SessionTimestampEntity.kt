/*
 * Common shape for records tagged with a session string and a timestamp.
 */
package org.weltalin.android_sdk.data

interface SessionTimestampEntity {
    val session: String

    val timestamp: Long
}
