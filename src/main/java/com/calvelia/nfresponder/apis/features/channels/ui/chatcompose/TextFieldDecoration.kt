package com.calvelia.nfresponder.apis.features.channels.ui.chatcompose

import androidx.compose.foundation.BackgroundKt
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingKt
import androidx.compose.foundation.layout.SizeKt
import androidx.compose.material.TextKt
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.s_2
import k2.c_2
import l1.g_2
import r2.f0_2

class TextFieldDecoration(
    private val text: String
) {

    @Composable
    fun decorateTextField(innerTextField: @Composable () -> Unit) {
        Box(
            modifier = PaddingKt.i(
                BackgroundKt.a(
                    modifier = SizeKt.j(
                        SizeKt.g(androidx.compose.ui.b_2.a),
                        b4.h_2.n(40)
                    ),
                    color = f0_2.c(0xFFF0F0F0),
                    shape = g_2.c(b4.h_2.n(16))
                ),
                horizontal = b4.h_2.n(12),
                vertical = b4.h_2.n(10)
            ),
            contentAlignment = c_2.a.o()
        ) {
            // Any non-empty text hides the placeholder, including text that is only whitespace.
            if (text.isEmpty()) {
                TextKt.b(
                    text = "Message...",
                    color = f0_2.c(0xFF71787E),
                    fontSize = b4.v_2.e(16),
                    fontWeight = s_2.b.d()
                )
            }
            // The field is drawn after the placeholder so it sits on top inside the Box. It must
            // always be called, or no editable field appears.
            innerTextField()
        }
    }
}
