package com.calvelia.nfresponder.apis.features.channels.ui.chatcompose

import androidx.compose.foundation.layout.SizeKt
import androidx.compose.material.IconButtonKt
import androidx.compose.material.IconKt
import androidx.compose.material.ProgressIndicatorKt
import androidx.compose.runtime.Composable
import r2.f0_2
import r2.d0_2
import u1.a_2

class SendButton(
    private val onSend: () -> Unit,
    private val text: String,
    private val isLoading: Boolean
) {

    @Composable
    fun renderSendButton() {
        // Blank text cannot be sent, and a second send cannot start while one is loading.
        IconButtonKt.a(
            onClick = onSend,
            enabled = text.isNotBlank() && !isLoading
        ) {
            // While loading, the spinner replaces the send icon.
            if (isLoading) {
                ProgressIndicatorKt.a(
                    modifier = SizeKt.m(androidx.compose.ui.b_2.a, b4.h_2.n(24)),
                    color = d0_2.b.j(),
                    strokeWidth = b4.h_2.n(2)
                )
            } else {
                // The tint follows the blank check only. During loading the icon is not shown, so
                // the two states never clash.
                IconKt.b(
                    imageVector = v1.b_2.a(a_2.a),
                    contentDescription = "Send",
                    tint = f0_2.c(
                        if (text.isNotBlank()) 0xFF00658E else 0xFF41484D
                    )
                )
            }
        }
    }
}
