package com.zoho.livechat.android.modules.messages.domain.entities

/** What an uploaded file is: a visitor's attachment, or the app's logs sent on request. */
enum class UploadFileType {
    Attachment,
    AppLogs,
}
