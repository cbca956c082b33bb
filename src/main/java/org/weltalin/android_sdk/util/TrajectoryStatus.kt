/*
 * Lists the status values a trajectory result can carry, from Started to NotFound.
 */
package org.weltalin.android_sdk.util

enum class TrajectoryStatus {
    Started,
    Ended,
    Error,
    Ok,
    None,
    NotFound,
}
