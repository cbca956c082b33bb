package com.calvelia.nfresponder.apis.features.channels.ui.chatcompose

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.SizeKt
import androidx.compose.foundation.layout.i_2
import androidx.compose.material.TextKt
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.s_2
import k2.c_2
import app.net.model.e_2
import r2.f0_2
import y3.o_2

class MessageBody(
    private val isOwnMessage: Boolean,
    private val showSender: Boolean,
    private val senderName: String,
    private val message: e_2,
    private val timeColor: Long
) {

    @Composable
    fun renderMessageContent() {
        // The row holds an optional sender name, then the time.
        Row(
            modifier = SizeKt.g(androidx.compose.ui.b_2.a),
            horizontalArrangement = Arrangement.a.c(),
            verticalAlignment = c_2.a.i()
        ) {
            // Sender name (for other users)
            if (!isOwnMessage && showSender) {
                // The name shows only for other users' messages when showSender is set. Weight 1
                // gives it the remaining width, and it is cut to one line so the time always stays
                // visible.
                TextKt.b(
                    text = senderName,
                    modifier = g1.v_2.b(
                        g1.w_2.a,
                        androidx.compose.ui.b_2.a,
                        weight = 1.0F
                    ),
                    color = f0_2.c(0xFF41484D),
                    fontSize = b4.v_2.e(12),
                    fontWeight = s_2.b.c(),
                    lineHeight = b4.v_2.e(16),
                    maxLines = 1,
                    overflow = o_2.a.b()
                )
                // This 8dp gap exists only when the name is shown, so own messages show the time
                // alone.
                i_2.a(modifier = SizeKt.q(androidx.compose.ui.b_2.a, b4.h_2.n(8)))
            }

            // Time
            TextKt.b(
                text = formatTimeHourMinute(message.i()),
                color = timeColor,
                fontSize = b4.v_2.e(11),
                fontWeight = s_2.b.c(),
                letterSpacing = b4.v_2.c(0.5),
                lineHeight = b4.v_2.e(16)
            )
        }
    }
}
