/*
 * Shows the gallery tab's image URLs as a grid of square tiles, three per row, and loads each
 * tile's picture asynchronously with Coil. Tapping a tile passes an ImageClicked action carrying
 * that tile's URL to the caller's action handler. While a picture loads, its tile shows a centred
 * spinner. If loading fails, a broken-image icon takes the picture's place.
 */
package com.calvelia.nfresponder.apis.features.asset.assetdetails.ui.tabs

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import coil.compose.SubcomposeAsyncImage
import coil.request.ImageRequest
import coil.size.Scale
import com.calvelia.nfresponder.R
import com.calvelia.nfresponder.apis.features.asset.assetdetails.presentation.AssetDetailsAction
import com.calvelia.nfresponder.apis.features.asset.assetdetails.presentation.AssetDetailsState

@Composable
fun AssetDetailsGalleryTab(
    state: AssetDetailsState.GalleryTabUiModel,
    action: (AssetDetailsAction) -> Unit,
) {
    // GridCells.Fixed(3) splits the available width into three equal columns at any screen size.
    // The 1.dp content padding leaves a thin margin around the whole grid.
    LazyVerticalGrid(
        columns = GridCells.Fixed(3),
        contentPadding = PaddingValues(1.dp),
    ) {
        // Each URL becomes one cell, and no key is given, so cells are tracked by position. An
        // empty list gives an empty grid with no placeholder. The square aspect ratio below sets
        // each cell's height to its width; for example, 360dp of width minus 2dp of padding gives
        // cells about 119.3dp on a side.
        items(state.imageUrls) { imageUrl ->
            Box(modifier = Modifier.aspectRatio(1f)) {
                // Scale.FILL has Coil decode the image to cover the target size, and
                // ContentScale.Crop trims the overflow, so images that are not square still fill
                // the square tile without letterboxing.
                SubcomposeAsyncImage(
                    model = ImageRequest.Builder(LocalContext.current)
                        .data(imageUrl)
                        .crossfade(true)
                        .scale(Scale.FILL)
                        .build(),
                    contentDescription = null,
                    modifier = Modifier
                        .fillMaxSize()
                        .align(Alignment.Center)
                        .clickable(interactionSource = null, indication = null) {
                            // The indication is null, so a tap shows no ripple. The same URL
                            // string that was loaded is sent on, so the handler identifies the
                            // tapped image by its URL.
                            action(AssetDetailsAction.ImageClicked(imageUrl))
                        },
                    loading = {
                        Box(modifier = Modifier.fillMaxSize()) {
                            // The spinner sits centred in a box that fills the tile, so it stays
                            // in the middle of the square while loading.
                            CircularProgressIndicator(
                                modifier = Modifier.align(Alignment.Center)
                            )
                        }
                    },
                    error = {
                        Box(modifier = Modifier.fillMaxSize()) {
                            // This icon is the only element in a tile with a content description,
                            // so a failed load is the one state that accessibility services
                            // announce.
                            Icon(
                                painter = painterResource(id = R.drawable.ic_baseline_broken_image_24),
                                contentDescription = stringResource(R.string.failed_to_load_image),
                                modifier = Modifier
                                    .align(Alignment.Center)
                                    .padding(16.dp),
                                tint = MaterialTheme.colorScheme.onSecondaryContainer,
                            )
                        }
                    },
                    contentScale = ContentScale.Crop,
                )
            }
        }
    }
}
