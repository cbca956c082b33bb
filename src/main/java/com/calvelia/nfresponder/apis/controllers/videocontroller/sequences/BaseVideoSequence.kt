/*
 * Lets subclasses take a context and driver in the constructor and binds both to the sequence at
 * construction.
 */
package com.calvelia.nfresponder.apis.controllers.videocontroller.sequences

import android.content.Context
import com.calvelia.nfresponder.apis.controllers.videocontroller.VideoDriver

abstract class BaseVideoSequence(context: Context, driver: VideoDriver) : VideoSequence() {
    init {
        bind(context, driver)
    }
}
