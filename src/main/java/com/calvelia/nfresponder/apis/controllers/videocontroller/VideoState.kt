/*
 * Lists the video machine states, from NOT_INITIALISED through recording and error handling to
 * SHUTTING_DOWN.
 */
package com.calvelia.nfresponder.apis.controllers.videocontroller

enum class VideoState {
    NOT_INITIALISED,
    INITIALISING,
    IDLE,
    PREPARING_ARCHIVE,
    ARCHIVE_READY,
    PUBLISHING,
    STARTING_VIDEO,
    RECORDING_VIDEO,
    STOPPING_VIDEO,
    HANDLING_ERROR,
    AFTER_ERROR,
    SHUTTING_DOWN;

    companion object
}
