/*
 * Shows an image from a URL full screen on a black background, with pinch zoom, panning, a
 * double-tap zoom toggle and a close icon. Three remembered values (scale, x offset and y offset)
 * are written by two pointer handlers on the outer Box. The image's graphicsLayer reads those
 * values, so each gesture redraws the image transformed. Pan bounds come from maxPanForScale for
 * the current scale.
 */
package com.calvelia.nfresponder.apis.ui.compose.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.material.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import coil.compose.SubcomposeAsyncImage
import coil.request.ImageRequest
import coil.size.Scale
import com.calvelia.nfresponder.apis.R

@Composable
fun ZoomableImageView(
    imageUrl: String,
    onClose: () -> Unit = {}
) {

    // Pinching keeps scale between 1 and 5, and a double tap sets it to exactly 1 or 2.5. Offsets
    // are pixel translations applied to the image layer.
    val scale = remember { mutableStateOf(1f) }
    val offsetX = remember { mutableStateOf(0f) }
    val offsetY = remember { mutableStateOf(0f) }


    Box(
        modifier = Modifier
            .fillMaxSize()
            .windowInsetsPadding(WindowInsets.safeDrawing)
            .background(Color.Black)
            // Zoom gesture
            .pointerInput(Unit) {
                // Each event multiplies the scale by the pinch factor and adds the drag delta to
                // the offsets. The centroid and rotation are ignored, so zoom stays about the
                // image centre.
                detectTransformGestures { _, pan, zoom, _ ->
                    val minScale = 1f
                    // For example, scale 4 times a pinch factor of 1.5 gives 6, which is clamped
                    // to 5.
                    val maxScale = 5f

                    // Update zoom
                    scale.value = (scale.value * zoom).coerceIn(minScale, maxScale)

                    // Clamping uses the scale already updated by this event, so pinching out pulls
                    // the offsets back. At scale 1.5 the limit is 250, so an offset of 400 becomes
                    // 250.
                    if (scale.value > minScale) {
                        val maxPan = maxPanForScale(scale.value)
                        offsetX.value = (offsetX.value + pan.x)
                            .coerceIn(-maxPan, maxPan)
                        offsetY.value = (offsetY.value + pan.y)
                            .coerceIn(-maxPan, maxPan)
                    } else {
                        // No pan when zoomed out fully
                        offsetX.value = 0f
                        // Both the pinch path and the double-tap path reset the offsets whenever
                        // the scale reaches 1. This means any later zoom starts from the centre.
                        offsetY.value = 0f
                    }
                }
            }
            // Double-tap zoom gesture
            .pointerInput(Unit) {
                // The double tap toggles between fit and 2.5x. Offsets are not reset when zooming
                // in because they are already zero at scale 1.
                detectTapGestures(onDoubleTap = {
                    val maxScale = 2.5f
                    val minScale = 1f

                    if (scale.value > minScale) {
                        // Reset to fit screen
                        scale.value = minScale
                        offsetX.value = 0f
                        offsetY.value = 0f
                    } else {
                        // This is below the pinch limit of 5, so the user can still pinch in
                        // further from here.
                        scale.value = maxScale
                    }
                })
            },
        contentAlignment = Alignment.Center
    ) {
        // The clickable has no indication, so a tap shows no ripple. A tap only calls onClose, and
        // removing the view is up to the caller.
        Icon(
            painter = painterResource(id = R.drawable.ic_close_new),
            contentDescription = "Cancel",
            tint = Color.White,
            modifier = Modifier
                .padding(16.dp)
                .size(36.dp)
                .clickable(interactionSource = null, indication = null, onClick = onClose)
                .align(Alignment.TopStart)
                .alpha(1f)
        )

        // Coil loads the URL with a crossfade and shows a spinner while loading. It shows nothing
        // on error. The layer scales about its centre by default, then applies the clamped
        // translation.
        SubcomposeAsyncImage(
            model = ImageRequest.Builder(LocalContext.current)
                .data(imageUrl)
                .crossfade(true)
                .scale(Scale.FIT)
                .build(),
            contentDescription = null,
            modifier = Modifier
                .fillMaxSize()
                .graphicsLayer(
                    scaleX = scale.value,
                    scaleY = scale.value,
                    translationX = offsetX.value,
                    translationY = offsetY.value
                ),
            loading = { CircularProgressIndicator() },
            error = {},
            contentScale = ContentScale.FillHeight
        )
    }
}

/**
 * Computes the maximum pan offset for the given scale, based on a 1000px view size.
 */
private fun maxPanForScale(scale: Float): Float {
    val imageViewSize = 1000f
    // Half the overflow at this scale in pixels. For example, scale 2 gives (2 - 1) / 2 * 1000 =
    // 500, scale 1 gives 0 and the pinch maximum of 5 gives 2000.
    return ((scale - 1) / 2) * imageViewSize
}
