/*
 * Exposes the fragment's attachPhoto call as a private suspending helper that takes the tapped
 * view.
 */
package com.calvelia.nfresponder.apis.subsystems.messagesubsystem

import android.view.View

private suspend fun attachPhotoOnSetup(fragment: MessageReaderFragment,
                                       v: View) = fragment.attachPhoto(v)
