/*
 * Turns a (file, length) download callback into the result of a suspended coroutine, resuming it
 * with the file or with null.
 */
package com.calvelia.nfresponder.apis.subsystems.messagesubsystem

import com.calvelia.nfresponder.apis.utils.coroutines.resumeSafely
import java.io.File
import kotlin.coroutines.Continuation

class DownloadCallback(private val continuation: Continuation<File?>) : ((File?, Int) -> Unit) {

    override fun invoke(file: File?, length: Int) {
        onResult(file, length)
    }

    fun onResult(file: File?, length: Int) {
        // The file counts only if it is non-null, exists and has a positive length, so an existing
        // file reported with length 0 resumes with null.
        continuation.resumeSafely(
            if ((file != null) && file.exists() && length > 0)
                file
            else
                null
        )
    }
}
