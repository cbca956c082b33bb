/*
 * The stages analyse reports through progressLiveData: idle at start, running, then finished.
 */
package com.calvelia.nfresponder.apis.features.proximity.intersections.model

enum class PathsAnalyserProgress {
    IDLE,
    IN_PROGRESS,
    FINISHED
}
