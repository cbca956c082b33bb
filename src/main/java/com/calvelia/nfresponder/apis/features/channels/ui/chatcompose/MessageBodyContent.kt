/*
 * Shows the body of one chat message in a column that is aligned to the top and start. Audio
 * messages go to AudioMessage with the payload's URL and duration. Other messages show their text,
 * or an italic error line when there is no text to show.
 */
package com.calvelia.nfresponder.apis.features.channels.ui.chatcompose

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.net.model.ChatMessage
import java.util.Locale

class MessageBodyContent(
    private val isAudio: Boolean,
    private val message: ChatMessage,
    private val labelState: MutableState<String>,
    private val textColor: Color,
    private val errorColor: Color
) {
    @Composable
    fun renderContent() {
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Spacer(modifier = Modifier.height(4.dp))

            if (isAudio) {
                AudioMessage(
                    url = message.payload?.audioUrl,
                    durationInSec = message.payload?.durationInSec,
                    labelState = labelState
                )
            } else {
                // Handle text or unsupported types
                val payloadType = message.payloadType?.lowercase(Locale.ROOT)
                val text = message.payload?.text

                // Text shows when the type is "text", with "" if the text is null. It also shows
                // for any type with non-blank text, so type "image" with text "hi" shows "hi".
                if (payloadType == "text" || !text.isNullOrBlank()) {
                    Text(
                        text = text ?: "",
                        color = textColor,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Normal
                    )
                } else {
                    // This branch runs only for a non-"text" type whose text is null or blank. The
                    // type is shown in its original case, or as "null" when it is missing.
                    Text(
                        text = "Unsupported message type: ${message.payloadType}",
                        color = errorColor,
                        fontSize = 13.sp,
                        fontStyle = FontStyle.Italic
                    )
                }
            }
        }
    }
}
