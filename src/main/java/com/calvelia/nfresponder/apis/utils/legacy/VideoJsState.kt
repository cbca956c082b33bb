/*
 * Collapses the controller's finer VideoState values into five coarse states, each carrying an
 * integer code from 0 to 4. Several VideoStates share one coarse state. Callers read the code
 * through toJsInterpretation, which goes through a lookup table filled once.
 */
package com.calvelia.nfresponder.apis.utils.legacy

import com.calvelia.nfresponder.apis.controllers.videocontroller.VideoState
import java.util.EnumMap

enum class VideoJsState(val jsInterpretation: Int) {
    IDLE(0),
    STARTING(1),
    RECORDING(2),
    FINISHING(3),
    ERROR(4);

    companion object {
        /**
         * The table is filled in the companion init below and is only read afterwards.
         */
        private val stateMap = EnumMap<VideoState, VideoJsState>(VideoState::class.java)
        init {
            stateMap[VideoState.NOT_INITIALISED] = VideoJsState.IDLE
            stateMap[VideoState.INITIALISING] = VideoJsState.IDLE
            stateMap[VideoState.IDLE] = VideoJsState.IDLE
            stateMap[VideoState.PREPARING_ARCHIVE] = VideoJsState.STARTING
            stateMap[VideoState.ARCHIVE_READY] = VideoJsState.STARTING
            stateMap[VideoState.PUBLISHING] = VideoJsState.STARTING
            stateMap[VideoState.STARTING_VIDEO] = VideoJsState.STARTING
            stateMap[VideoState.RECORDING_VIDEO] = VideoJsState.RECORDING
            stateMap[VideoState.STOPPING_VIDEO] = VideoJsState.FINISHING
            stateMap[VideoState.HANDLING_ERROR] = VideoJsState.ERROR
            stateMap[VideoState.SHUTTING_DOWN] = VideoJsState.ERROR
        }

        /**
         * A null state, or one with no table entry, yields -1; PUBLISHING maps to STARTING, which
         * gives 1.
         */
        fun toJsInterpretation(state: VideoState?): Int {
            return state?.let { stateMap[it] }?.let { it.jsInterpretation } ?: -1
        }
    }

}
