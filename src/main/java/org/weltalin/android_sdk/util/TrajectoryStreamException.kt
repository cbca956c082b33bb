/*
 * Groups two empty exception classes, Ended and NotFound, used for trajectory streams.
 */
package org.weltalin.android_sdk.util

object TrajectoryStreamException {
    class Ended : Exception()

    class NotFound : Exception()
}
