/*
 * Renders an asset's log tab as a scrolling list that mixes plain log entries and incident
 * entries, or shows a loading view while the state reports loading. AssetDetailsLogTab watches the
 * host lifecycle and sends Refresh through the action callback each time the screen reaches
 * RESUMED, so reloading the logs is left to whatever handles that action. Each list entry is
 * routed by its runtime type to LogRow or IncidentRow. Both rows use the same layout: a tinted
 * icon, a weighted text column, a time label and a 1dp divider. IncidentRow also loads a small
 * remote icon through RemoteImage, which uses Coil and falls back to a cancel icon when loading
 * fails.
 */
package com.calvelia.nfresponder.apis.features.asset.assetdetails.ui.tabs

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Icon
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import coil.compose.SubcomposeAsyncImage
import coil.request.ImageRequest
import coil.size.Scale
import com.calvelia.nfresponder.apis.R
import com.calvelia.nfresponder.apis.features.asset.assetdetails.presentation.AssetDetailsAction
import com.calvelia.nfresponder.apis.features.asset.assetdetails.presentation.AssetDetailsState
import compose.components.LoadingView
import theme.AppFontFamily

/**
 * Stateless with respect to data: it only reads the given logs UI model and reports refresh
 * requests upward through action, so the caller owns loading and updating state.
 */
@Composable
fun AssetDetailsLogTab(
    state: AssetDetailsState.LogsTabUiModel,
    action: (AssetDetailsAction) -> Unit
) {
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // Collecting the lifecycle state flow makes every lifecycle transition recompose this
    // function, which lets the LaunchedEffect below be keyed on the state.
    val currentState by lifecycle.currentStateFlow.collectAsState()

    // Refresh the log whenever the screen comes back to the resumed state
    LaunchedEffect(currentState) {
        // The effect restarts on every state change, but only RESUMED triggers Refresh. This
        // includes the first time the screen becomes RESUMED, so one refresh fires on entry, and
        // another fires after each pause and resume cycle, e.g. RESUMED to STARTED and back. Other
        // states do nothing.
        when (currentState) {
            Lifecycle.State.RESUMED -> action(AssetDetailsAction.Refresh)
            else -> {}
        }
    }


    Box(
        modifier = Modifier.fillMaxSize()
    ) {
        when {
            // While isLoading is true, the list is not composed at all, so no entries are shown
            // until loading ends.
            state.isLoading -> LoadingView()
            else -> {
                LazyColumn(
                    modifier = Modifier
                        .fillMaxWidth(),
                ) {
                    // No key is given, so items are identified by their position in state.logs.
                    items(state.logs) { entry ->
                        when(entry) {
                            is AssetDetailsState.LogsTabUiModel.LogItem.Log -> {
                                LogRow(
                                    entry = entry
                                )
                            }
                            is AssetDetailsState.LogsTabUiModel.LogItem.Incident -> {
                                IncidentRow(
                                    entry = entry
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Draws one incident entry: a kind icon loaded from a URL next to the bold title, with the action
 * description below. The 4dp spacing separates the title line from the description.
 */
@Composable
private fun IncidentRow(
    entry: AssetDetailsState.LogsTabUiModel.LogItem.Incident
) {
    Column {
        Row(
            modifier = Modifier
                .padding(
                    horizontal = 24.dp,
                    vertical = 8.dp
                ),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // 🔹 Colonne 1 : icône
            Icon(
                modifier = Modifier
                    .padding(end = 8.dp)
                    .size(30.dp),
                tint = Color(0xFF29A3CC),
                painter = painterResource(R.drawable.ic_assignment),
                contentDescription = null
            )

            // 🔹 Colonne 2 : contenu
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(4.dp)
            ) {
                // The remote icon comes before the title, so a missing or failed image still takes
                // its 20dp slot plus 4dp padding and the titles stay aligned.
                Row(
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    RemoteImage(
                        size = 20.dp,
                        url = entry.incidentKindIconUrl,
                        modifier = Modifier.padding(end = 4.dp)
                    )

                    Text(
                        entry.title,
                        color = Color.Black,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Bold,
                        textAlign = TextAlign.Start,
                    )
                }

                Text(
                    entry.actionDescription,
                    color = Color(0xFF686868),
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Medium,
                    fontFamily = AppFontFamily,
                    textAlign = TextAlign.Start,
                )
            }

            // The time sits outside the weight(1f) column, so it keeps its natural width and the
            // text column takes the remaining space. Long titles or descriptions wrap instead of
            // pushing the time off the row.
            Text(
                entry.logTime,
                color = Color(0xFF686868),
                fontSize = 12.sp,
                fontWeight = FontWeight.Medium,
                fontFamily = AppFontFamily,
                textAlign = TextAlign.Center,
            )
        }

        // A 1dp light line under each row acts as the separator, so the last entry also gets one.
        Spacer(
            modifier = Modifier
                .height(1.dp)
                .fillMaxWidth()
                .background(
                    Color(0xFFF2F2F8)
                )
        )
    }
}

/**
 * Draws one plain log entry with the same icon, padding and time placement as IncidentRow, showing
 * the log name over its location. There is no remote icon and no extra spacing between the two
 * lines.
 */
@Composable
private fun LogRow(
    entry: AssetDetailsState.LogsTabUiModel.LogItem.Log
) {
    Column {
        Row(
            modifier = Modifier
                .padding(
                    horizontal = 24.dp,
                    vertical = 8.dp
                ),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // 🔹 Colonne 1 : icône
            Icon(
                modifier = Modifier
                    .padding(end = 8.dp)
                    .size(30.dp),
                tint = Color(0xFF29A3CC),
                painter = painterResource(R.drawable.ic_assignment),
                contentDescription = null
            )

            // 🔹 Colonne 2 : contenu
            Column(
                modifier = Modifier.weight(1f)
            ) {
                Text(
                    entry.logName,
                    color = Color.Black,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Start,
                )

                Text(
                    entry.location,
                    color = Color(0xFF686868),
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Medium,
                    fontFamily = AppFontFamily,
                    textAlign = TextAlign.Start,
                )
            }

            Text(
                entry.logTime,
                color = Color(0xFF686868),
                fontSize = 12.sp,
                fontWeight = FontWeight.Medium,
                fontFamily = AppFontFamily,
                textAlign = TextAlign.Center,
            )
        }

        Spacer(
            modifier = Modifier
                .height(1.dp)
                .fillMaxWidth()
                .background(
                    Color(0xFFF2F2F8)
                )
        )
    }
}

/**
 * Loads an image from url with Coil into a fixed square of the given size, clipped to 8dp rounded
 * corners.
 */
@Composable
private fun RemoteImage(
    size: Dp,
    url: String,
    modifier: Modifier = Modifier
) {
    val context = LocalContext.current

    // The outer Box fixes the footprint at size, so the layout does not shift between the loading,
    // success and error states.
    Box(
        modifier = modifier
            .size(size),
        contentAlignment = Alignment.Center
    ) {
        // Scale.FILL asks Coil to decode the image so it covers the target size, and
        // ContentScale.Crop then crops any overflow. For example, a wide image placed in a 20dp
        // square is scaled to 20dp tall and cut at the sides. The empty loading slot draws nothing
        // while the request runs, and success = null leaves drawing of the loaded image to the
        // default content.
        SubcomposeAsyncImage(
            model = ImageRequest.Builder(context)
                .data(url)
                .crossfade(true)
                .scale(Scale.FILL)
                .build(),
            contentDescription = null,
            modifier = Modifier
                .fillMaxSize()
                .clip(RoundedCornerShape(8.dp)),
            loading = {},
            error = {
                Box(
                    modifier = Modifier
                        .background(Color.White.copy(alpha = 0.2f)),
                    contentAlignment = Alignment.Center
                ) {
                    // On error, the cancel icon is sized to the same size as the image box, so the
                    // fallback fills the slot. It is tinted white over a translucent white
                    // background.
                    Icon(
                        painter = painterResource(R.drawable.ic_cancel),
                        contentDescription = null,
                        modifier = Modifier.size(size),
                        tint = Color.White
                    )
                }
            },
            contentScale = ContentScale.Crop,
            success = null
        )
    }
}
