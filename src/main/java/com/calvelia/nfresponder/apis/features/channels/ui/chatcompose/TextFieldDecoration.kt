/*
 * Wraps a text field's inner editor in a rounded, padded grey box at least 40dp tall. While the
 * text is empty it overlays a placeholder. The caller hands in the innerTextField lambda that a
 * decoration box receives, and this code calls it once inside the box.
 */
package com.calvelia.nfresponder.apis.features.channels.ui.chatcompose

import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Text

class TextFieldDecoration(
    private val text: String
) {

    @Composable
    fun decorateTextField(innerTextField: @Composable () -> Unit) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 40.dp)
                .background(
                    color = Color(0xFFF0F0F0),
                    shape = RoundedCornerShape(16.dp)
                )
                .padding(
                    horizontal = 12.dp,
                    vertical = 10.dp
                ),
            contentAlignment = Alignment.CenterStart
        ) {
            // This check uses isEmpty, unlike the send button's isNotBlank, so a single typed
            // space already hides the placeholder.
            if (text.isEmpty()) {
                Text(
                    text = "Message...",
                    color = Color(0xFF71787E),
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Normal
                )
            }
            // The editor is drawn after the placeholder in the same Box, so it and its cursor sit
            // on top. Without this call there would be no editable field.
            innerTextField()
        }
    }
}
