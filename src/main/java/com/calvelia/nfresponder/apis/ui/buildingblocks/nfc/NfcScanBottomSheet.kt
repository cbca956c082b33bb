/*
 * Shows a bottom sheet asking the user to hold the device near an NFC tag, with a looping Lottie
 * animation and a cancel button. The fragment applies a transparent dialog theme. When the dialog
 * shows, it forces the sheet fully expanded and makes its container transparent, so the rounded
 * white Surface from NfcScanBottomSheetContent is the visible card. Both the cancel button and a
 * system cancel, such as back or a tap outside, invoke onDismiss. onDismiss must therefore be set
 * before the sheet can be cancelled, or the cancellation goes unreported.
 */
package com.calvelia.nfresponder.apis.ui.buildingblocks.nfc

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ComposeView
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.calvelia.nfresponder.apis.R
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Button
import androidx.compose.material.ButtonDefaults
import androidx.compose.material.Icon
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Surface
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.airbnb.lottie.compose.LottieAnimation
import com.airbnb.lottie.compose.LottieCompositionSpec
import com.airbnb.lottie.compose.animateLottieCompositionAsState
import com.airbnb.lottie.compose.rememberLottieComposition
import app.resources.localisedStringResource
import theme.ButtonBackgroundColour

class NfcScanBottomSheet : BottomSheetDialogFragment() {

    // Callback for when the scan is dismissed by the user.
    var onDismiss: (() -> Unit)? = null

    /**
     * The theme resource is applied to the dialog this fragment creates.
     */
    override fun getTheme(): Int {
        return R.style.TransparentBottomSheetDialog
    }

    /**
     * Covers back presses and taps outside the sheet. The button path calls dismiss(), which does
     * not route through onCancel, so onDismiss fires once either way.
     */
    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)
        onDismiss?.invoke()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val bottomSheetDialog = super.onCreateDialog(savedInstanceState) as BottomSheetDialog

        // The sheet view only exists once the dialog is shown, so configuration waits for the show
        // listener instead of running here.
        bottomSheetDialog.setOnShowListener { di ->
            configureBottomSheet(di)
        }

        return bottomSheetDialog
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Hosts the Compose content inside this fragment's view, with the fragment's context.
        val composeView = ComposeView(requireContext())
        composeView.setContent {
            // The cancel lambda reports first and then dismisses, so the owner hears about the
            // cancel even though dismiss() skips onCancel.
            NfcScanBottomSheetContent(
                onCancelClick = {
                    onDismiss?.invoke()
                    dismiss()
                }
            )
        }
        return composeView
    }

    companion object {
        /**
         * Builds the sheet with no arguments; the caller assigns onDismiss on the returned
         * instance.
         */
        fun create() = NfcScanBottomSheet()

        private fun configureBottomSheet(di: DialogInterface) {
            val dialog = di as BottomSheetDialog
            val bottomSheet = dialog.findViewById<View>(
                com.google.android.material.R.id.design_bottom_sheet
            )

            // Leaves the sheet unconfigured if the Material container id is not found.
            bottomSheet?.let { sheet ->
                sheet.setBackgroundResource(android.R.color.transparent)

                val behavior = BottomSheetBehavior.from(sheet)

                // Opens fully expanded. Together with skipCollapsed, the sheet never rests at a
                // partial height.
                behavior.state = BottomSheetBehavior.STATE_EXPANDED
                behavior.skipCollapsed = true
                // Dragging the sheet down cannot hide it. Cancelling still works through the
                // button or a system cancel.
                behavior.isHideable = false
            }
        }
    }
}

/**
 * A composable that displays the content for the NFC scanning bottom sheet
 */
@Composable
fun NfcScanBottomSheetContent(onCancelClick: () -> Unit) {
    // Only the top corners are rounded, so the card sits flush against the bottom edge.
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(
            topStart = 16.dp,
            topEnd = 16.dp,
            bottomStart = 0.dp,
            bottomEnd = 0.dp
        ),
        color = Color.White
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(24.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Title at the top
            Text(
                text = localisedStringResource(R.string.nfc_ready_to_scan),
                fontSize = 20.sp,
                fontWeight = FontWeight.Bold,
                color = Color.Black
            )
            
            Spacer(modifier = Modifier.height(16.dp))
            
            // Load Lottie composition
            val composition by rememberLottieComposition(LottieCompositionSpec.RawRes(R.raw.lottie_tap_nfc))
            // isPlaying is toggled by the loop effect below to restart the animation.
            var isPlaying by remember { mutableStateOf(true) }
            // Serves only as an effect key. Bumping it relaunches the effect even when isAtEnd
            // keeps the same value.
            var loopCount by remember { mutableIntStateOf(0) }
            // restartOnPlay makes each false-to-true change of isPlaying start playback from the
            // beginning rather than resuming at the end.
            val animationState = animateLottieCompositionAsState(composition, isPlaying = isPlaying, restartOnPlay = true)
            // The composition stays null while the raw resource loads or if it fails to load. In
            // either case a static NFC icon is shown instead.
            if (composition != null) {
                LottieAnimation(
                    composition = composition,
                    progress = { animationState.progress },
                    modifier = Modifier.size(150.dp)
                )
                // Replays the animation each time it reaches its end
                LaunchedEffect(animationState.isAtEnd, loopCount) {
                    if (animationState.isAtEnd) {
                        // Stopping playback first makes the later switch back to true count as a
                        // new start.
                        isPlaying = false
                        // Waits one frame so the false value is observed before isPlaying goes
                        // back to true. If both changes happened in one frame, playback would not
                        // restart.
                        withFrameNanos { }
                        // Changes the effect key so the effect relaunches after the restart, ready
                        // to catch the next end.
                        loopCount += 1
                        isPlaying = true
                    }
                }
            } else {
                // The tint follows the Material theme's primary colour.
                Icon(
                    painter = painterResource(id = R.drawable.ic_nfc),
                    contentDescription = localisedStringResource(R.string.nfc_icon_description),
                    modifier = Modifier.size(64.dp),
                    tint = MaterialTheme.colors.primary
                )
            }

            Spacer(modifier = Modifier.height(16.dp))

            // Description below
            Text(
                text = localisedStringResource(R.string.nfc_hold_device_near_tag),
                fontSize = 16.sp,
                color = Color.Black,
                textAlign = TextAlign.Center
            )

            // Leaves more space above the button than between the text blocks.
            Spacer(modifier = Modifier.height(24.dp))

            // Cancel button
            Button(
                onClick = onCancelClick,
                modifier = Modifier
                    .height(44.dp)
                    .fillMaxWidth(),
                shape = RoundedCornerShape(8.dp),
                colors = ButtonDefaults.buttonColors(backgroundColor = ButtonBackgroundColour)
            ) {
                // Only the text size is set here; the text colour comes from the button colours.
                Text(
                    text = localisedStringResource(R.string.cancel),
                    fontSize = 16.sp,
                )
            }
            
            // Adds bottom space below the button, on top of the column padding.
            Spacer(modifier = Modifier.height(16.dp))
        }
    }
}
