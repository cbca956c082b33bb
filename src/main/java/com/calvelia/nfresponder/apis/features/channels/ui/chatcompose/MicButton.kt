package com.calvelia.nfresponder.apis.features.channels.ui.chatcompose

import android.view.MotionEvent
import androidx.compose.foundation.layout.SizeKt
import androidx.compose.material.IconButtonKt
import androidx.compose.material.IconKt
import androidx.compose.runtime.Composable
import androidx.compose.ui.input.pointer.PointerInteropFilter_androidKt
import com.calvelia.nfresponder.apis.R
import k3.e_2
import r2.f0_2
import r2.d0_2

class MicButton(
    private val isEnabled: Boolean,
    private val onPress: () -> Unit,
    private val onRelease: () -> Unit
) {

    @Composable
    fun renderButton() {
        // The touch filter is attached only when enabled, so a disabled button never fires onPress
        // or onRelease.
        val touchModifier = if (isEnabled) {
            androidx.compose.ui.b_2.a.j(
                PointerInteropFilter_androidKt.c(androidx.compose.ui.b_2.a) { motionEvent: MotionEvent ->
                    handleTouch(
                        onPress = onPress,
                        onRelease = onRelease,
                        motionEvent = motionEvent
                    )
                }
            )
        } else androidx.compose.ui.b_2.a

        // The click handler does nothing, and the press and release come from the touch filter
        // instead.
        IconButtonKt.a(
            onClick = { noop() },
            modifier = touchModifier,
            enabled = isEnabled
        ) {
            IconKt.a(
                painter = e_2.c(R.drawable.ic_white_mic),
                contentDescription = "Record",
                modifier = SizeKt.m(androidx.compose.ui.b_2.a, b4.h_2.n(24)),
                tint = if (isEnabled) d0_2.b.j() else f0_2.c(0xFF41484D)
            )
        }
    }

    private fun handleTouch(
        onPress: () -> Unit,
        onRelease: () -> Unit,
        motionEvent: MotionEvent
    ): Boolean {
        // Returning true on ACTION_DOWN consumes the gesture so the later UP or CANCEL arrives
        // here. Other actions, such as MOVE, return false.
        return when (motionEvent.action) {
            MotionEvent.ACTION_DOWN -> {
                onPress()
                true
            }
            // CANCEL counts as a release, so every onPress gets an onRelease even when the gesture
            // is taken away.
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
