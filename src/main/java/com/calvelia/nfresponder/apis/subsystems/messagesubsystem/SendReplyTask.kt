/*
 * Sends the user's reply through the fragment's messagesModel and passes the ApiResponse to
 * ReplyResultHandler on the main dispatcher. The message kind chooses the model call, and a
 * current location is attached when isLocation is set. Any early return skips the UI update
 * entirely.
 */
package com.calvelia.nfresponder.apis.subsystems.messagesubsystem

import android.content.Context
import android.view.View
import androidx.lifecycle.lifecycleScope
import app.location3.LocationRequest2
import com.calvelia.nfresponder.apis.subsystems.messagesubsystem.data_types.Message2
import com.calvelia.nfresponder.apis.subsystems.messagesubsystem.data_types.MessageKind
import com.calvelia.nfresponder.apis.subsystems.messagesubsystem.data_types.MessageState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class SendReplyTask(
    private val message: Message2,
    private val isLocation: Boolean,
    private val context: Context?,
    private val fragment: MessageReaderFragment,
    private val choice: Message2.Choice?,
    private val text: String,
    private val view: View
) {
    fun run() {
        // A null kind becomes NONE, which falls to the else branch below and sends nothing.
        val messageKind = message.kind ?: MessageKind.NONE

        // The location is requested before the model check, so with isLocation true it is fetched
        // even when no model exists. Context must be non-null here or the !! throws.
        val loc = if (isLocation) {
            LocationRequest2.create(context!!)
                .setForceCurrentLocation(true)
                .getCurrentLocation(5000)
        } else {
            null
        }

        val messagesModel = fragment.messagesModel ?: return

        val response = when (messageKind) {
            // Plain messages and both check kinds get a simple acknowledgement, with no choice or
            // text attached.
            MessageKind.MESSAGE, MessageKind.COMM_CHECK, MessageKind.LOCATION_CHECK -> {
                messagesModel.acknowledgeMessage(
                    context!!,
                    message,
                    MessageState.USER_REPLIED,
                    loc
                )
            }

            // The choice may be null and is forwarded as it is.
            MessageKind.MULTIPLE_CHOICE_QUESTION -> {
                messagesModel.respondWithChoice(
                    context!!,
                    message,
                    MessageState.USER_REPLIED,
                    choice,
                    loc
                )
            }

            MessageKind.OPEN_ENDED_QUESTION -> {
                messagesModel.respondWithText(
                    context!!,
                    message,
                    MessageState.USER_REPLIED,
                    text,
                    loc
                )
            }

            else ->
                return
        }

        // UI stuff
        fragment.lifecycleScope.launch(Dispatchers.Main) {
                    // The handler touches views and shows toasts, which is why it is launched on
                    // Main.
                    ReplyResultHandler(response, fragment, context, view)
                        .run()

        }
    }
}
