/*
 * Draws a push-to-talk microphone icon whose press and release come from raw touch events rather
 * than clicks. While enabled, a pointer interop filter calls onPress on finger down and onRelease
 * on lift or cancel. When disabled, no filter is attached and the icon takes the dimmer tint, so
 * neither callback can fire.
 */
package com.calvelia.nfresponder.apis.features.channels.ui.chatcompose

import android.view.MotionEvent
import androidx.compose.runtime.Composable
import com.calvelia.nfresponder.apis.R
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.foundation.layout.size
import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.ui.input.pointer.pointerInteropFilter
import androidx.compose.ui.ExperimentalComposeUiApi

class MicButton(
    private val isEnabled: Boolean,
    private val onPress: () -> Unit,
    private val onRelease: () -> Unit
) {

    @OptIn(ExperimentalComposeUiApi::class)
    @Composable
    fun renderButton() {
        // The filter is attached only when enabled, and that is what keeps both callbacks silent
        // for a disabled button.
        val touchModifier = if (isEnabled) {
            Modifier.then(
                Modifier.pointerInteropFilter { motionEvent: MotionEvent ->
                    handleTouch(
                        onPress = onPress,
                        onRelease = onRelease,
                        motionEvent = motionEvent
                    )
                }
            )
        } else Modifier

        IconButton(
            onClick = { noop() },
            modifier = touchModifier,
            enabled = isEnabled
        ) {
            Icon(
                painter = painterResource(R.drawable.ic_white_mic),
                contentDescription = "Record",
                modifier = Modifier.size(24.dp),
                tint = if (isEnabled) Color.White else Color(0xFF41484D)
            )
        }
    }

    private fun handleTouch(
        onPress: () -> Unit,
        onRelease: () -> Unit,
        motionEvent: MotionEvent
    ): Boolean {
        // Returning true for DOWN claims the gesture, so the later UP or CANCEL reaches this
        // filter. MOVE and other actions return false and are left unconsumed.
        return when (motionEvent.action) {
            MotionEvent.ACTION_DOWN -> {
                onPress()
                true
            }
            // CANCEL is treated like UP, so a gesture taken over elsewhere still pairs each
            // onPress with an onRelease.
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                onRelease()
                true
            }
            else -> false
        }
    }

    private fun noop() {
        // Recording is driven by the touch filter, not by clicks
    }
}
