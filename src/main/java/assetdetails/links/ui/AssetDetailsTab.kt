/*
 * Renders an asset's details tab as one vertically scrolling column: a personal-info block with a
 * remote thumbnail beside key/value rows, a thin divider, then a comments block. AssetDetailsTab
 * reads the image URL, info pairs and comment text from the state model and passes them down, and
 * the private composables keep no state of their own. The only event is a tap on the thumbnail,
 * which travels from RemoteImageView through PersonalInfoSection to AssetDetailsTab and reaches
 * the action callback as ImageClicked.
 */
package assetdetails.links.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.material.Divider
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.SubcomposeAsyncImage
import coil.request.ImageRequest
import coil.size.Scale
import com.calvelia.nfresponder.apis.R
import com.calvelia.nfresponder.apis.features.asset.assetdetails.presentation.AssetDetailsAction
import com.calvelia.nfresponder.apis.features.asset.assetdetails.presentation.AssetDetailsState
import theme.AppFontFamily

/**
 * Entry point of the tab; it only lays out sections and turns the thumbnail callback into an
 * AssetDetailsAction, so any logic for the click lives with whoever handles the action.
 */
@Composable
fun AssetDetailsTab(
    state: AssetDetailsState.DetailsTabUiModel,
    action: (AssetDetailsAction) -> Unit
) {
    val imageUrl = state.imageUrl
    val infoItems = state.dynamicInfo

    Box(
        modifier = Modifier
            .fillMaxWidth(),
        contentAlignment = Alignment.TopStart
    ) {
        // Scrolling the whole column keeps a long comment or many info rows reachable as one
        // block; rememberScrollState keeps the offset across recompositions.
        Column(
            modifier = Modifier
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // The text passed here is the URL that RemoteImageView captured, so ImageClicked
            // carries the image URL rather than a label.
            PersonalInfoSection(imageUrl = imageUrl, items = infoItems) {text ->
                action(AssetDetailsAction.ImageClicked(text))
            }
            Divider(color = Color(0xFFF2F2F8), thickness = 1.dp)
            CommentsSection(comments = state.comments)
        }
    }
}

/**
 * Shows a bold grey header from string resources, then the comment text unchanged; an empty
 * comment still draws the header and padding.
 */
@Composable
private fun CommentsSection(comments: String) {
    Column(
        modifier = Modifier.padding(24.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            text = stringResource(id = R.string.person_lookup_comments),
            modifier = Modifier.padding(top = 8.dp),
            color = Color(0x993C3C43),
            fontSize = 13.sp,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Start
        )

        Text(
            modifier = Modifier.padding(top = 8.dp),
            text = comments,
            fontSize = 16.sp,
            textAlign = TextAlign.Start,
            fontWeight = FontWeight.Medium,
            fontFamily = AppFontFamily,
            color = Color.Unspecified,
        )

    }
}

/**
 * Draws one row per pair in list order with 8dp between rows; duplicate keys each get their own
 * row, and an empty list leaves only the start padding.
 */
@Composable
private fun DynamicInfoColumn(items: List<Pair<String, String>>) {
    Column(
        modifier = Modifier
            .padding(start = 16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // Each Pair destructures into key (first) and value (second); the key is shown bold with a
        // trailing colon, e.g. ("Type", "Pump") reads "Type: Pump".
        for ((key, value) in items) {
            Row(
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = "$key:",
                    fontSize = 16.sp,
                    textAlign = TextAlign.Start,
                    fontWeight = FontWeight.Bold,
                    fontFamily = AppFontFamily,
                    color = Color(0xFF686868)
                )
                Text(
                    text = value,
                    fontSize = 16.sp,
                    modifier = Modifier.padding(start = 8.dp),
                    textAlign = TextAlign.Start,
                    fontWeight = FontWeight.Normal,
                    fontFamily = AppFontFamily,
                    color = Color.Unspecified
                )
            }
        }
    }
}

/**
 * Groups the header, thumbnail and info rows; the click callback is forwarded untouched to the
 * image.
 */
@Composable
private fun PersonalInfoSection(
    imageUrl: String,
    items: List<Pair<String, String>>,
    onImageClick: (String) -> Unit
) {
    Column(
        modifier = Modifier.padding(24.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Header
        Text(
            text = stringResource(id = R.string.person_lookup_personal_info),
            modifier = Modifier.padding(top = 8.dp),
            color = Color(0x993C3C43),
            fontSize = 13.sp,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Start
        )

        // Content
        Row(
            modifier = Modifier.padding(top = 16.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            // The image comes first in the Row, so it sits at the start and the info column fills
            // the space to its right, both aligned to the top.
            RemoteImageView(
                url = imageUrl,
                onClick = onImageClick
            )
            DynamicInfoColumn(items = items)
        }
    }
}

/**
 * Loads the URL into a fixed 120dp rounded square that reports the same URL when tapped.
 */
@Composable
private fun RemoteImageView(
    url: String,
    onClick: (String) -> Unit
) {
    val context = LocalContext.current
    // Clipping before clickable keeps the tap area and the drawn image inside the rounded 120dp
    // square; null interaction source and indication mean no ripple is shown.
    val modifier = Modifier
        .size(120.dp)
        .clip(RoundedCornerShape(8.dp))
        .clickable(interactionSource = null, indication = null, onClick = { onClick(url) })

    // Scale.FILL here together with ContentScale.Crop below fills the square completely, cropping
    // whatever overflows instead of letterboxing.
    val imageRequest = ImageRequest
        .Builder(context)
        .data(url)
        .crossfade(true) // Optional: Adds a crossfade effect
        .scale(Scale.FILL)
        .build()

    // A spinner shows while loading and a light grey box fills the square on failure; the null
    // content description leaves the image unannounced to screen readers.
    SubcomposeAsyncImage(
        model = imageRequest,
        contentDescription = null,
        modifier = modifier,
        loading = { CircularProgressIndicator() },
        error = { Box(modifier = Modifier.fillMaxSize().background(Color.LightGray)) },
        contentScale = ContentScale.Crop
    )
}
