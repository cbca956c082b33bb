package com.pelberen.sdk.models;

/**
 * Kind of a transmission change: started, busy, interrupted, stopped after an interruption or
 * idle, for audio and for video.
 */
public enum TransmissionType {
    None,
    Audio,
    Video,
    BusyAudio,
    BusyVideo,
    InterruptedAudio,
    InterruptedVideo,
    StoppedInterruptedAudio,
    StoppedInterruptedVideo,
    IdleAudio,
    IdleVideo;

    public static boolean isActive(TransmissionType type) {
        return type == Audio || type == Video;
    }

    /**
     * An audio transmission that is still going on, interrupted or not.
     */
    public static boolean isActiveAudio(TransmissionType type) {
        return type == Audio || type == InterruptedAudio;
    }

    /**
     * A video transmission that is still going on, interrupted or not.
     */
    public static boolean isActiveVideo(TransmissionType type) {
        return type == Video || type == InterruptedVideo;
    }

    public static boolean isAudio(TransmissionType type) {
        return type == Audio || type == BusyAudio || type == InterruptedAudio
                || type == StoppedInterruptedAudio || type == IdleAudio;
    }

    public static boolean isVideo(TransmissionType type) {
        return type == Video || type == BusyVideo || type == InterruptedVideo
                || type == StoppedInterruptedVideo || type == IdleVideo;
    }

    public static boolean isBusy(TransmissionType type) {
        return type == BusyAudio || type == BusyVideo;
    }

    public static boolean isInterrupted(TransmissionType type) {
        return type == InterruptedAudio || type == InterruptedVideo;
    }

    public static boolean isStopInterrupted(TransmissionType type) {
        return type == StoppedInterruptedAudio || type == StoppedInterruptedVideo;
    }

    public static boolean isIdle(TransmissionType type) {
        return type == IdleAudio || type == IdleVideo;
    }
}
