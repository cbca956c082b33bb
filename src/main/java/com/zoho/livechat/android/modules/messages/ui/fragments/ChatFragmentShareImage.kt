/*
 * Writes a shared image stream to the cache directory under a name built from the given name and
 * size, and returns the file through the reference.
 */
package com.zoho.livechat.android.modules.messages.ui.fragments

import com.zoho.livechat.android.utils.ImageUtils
import java.io.File
import java.io.InputStream
import kotlin.jvm.internal.Ref

internal suspend fun writeSharedImage(fileRef: Ref.ObjectRef<File>, stream: InputStream, name: String, size: Ref.LongRef) {
    fileRef.element = ImageUtils.writeFileToCacheDirectory(
        stream,
        ImageUtils.getFileName(
            name,
            size.element
        )
    )
}
