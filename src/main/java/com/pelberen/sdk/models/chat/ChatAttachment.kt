/*
 * Tracks one chat attachment's type, location, media size, transfer state and transcript state as
 * mutable fields.
 */
package com.pelberen.sdk.models.chat

class ChatAttachment {
    var isHideAttachment = false
    var chatAttachmentType: ChatAttachmentType? = null
    var path: String? = null
    var downloadUrl: String? = null
    var playbackUrl: String? = null
    var fileName: String? = null
    /**
     * Starts at -1 until a size is set.
     */
    var attachmentSize: Long = -1L
    var duration = 0
    var chatAttachmentState: ChatAttachmentState? = null
    var progress = 0f
    private var isDownloadingFlag = false
    /**
     * True if the flag was set or the state is Created, DownloadInProgress or UploadInProgress, so
     * setting false does not make it false while one of those states holds.
     */
    var isDownloading: Boolean
        get() = (isDownloadingFlag || chatAttachmentState == ChatAttachmentState.Created
                || chatAttachmentState == ChatAttachmentState.DownloadInProgress || chatAttachmentState == ChatAttachmentState.UploadInProgress)
        set(downloading) {
            isDownloadingFlag = downloading
        }
    var mediaWidth = 0
    var mediaHeight = 0
    var videoThumbnailPath: String? = null
    var videoThumbnailUrl: String? = null
    var transcript: String? = null
    var isFailedToLoadTranscript = false
    var isLoadingTranscript = false
    /**
     * Nullable, unlike the other transcript flags, and starts as false.
     */
    var transcriptionFailedDueToVoice: Boolean? = false

    constructor() {}
    constructor(chatAttachmentType: ChatAttachmentType?) {
        this.chatAttachmentType = chatAttachmentType
    }

}
