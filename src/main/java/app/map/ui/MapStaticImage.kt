/*
 * Shows a full-size map image loaded asynchronously from a URL, or, when the location is
 * unavailable, a centered, dimmed notice text instead.
 */
package app.map.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage

@Composable
fun LocationUnavailableScreen() {
	Box(
		modifier = Modifier.fillMaxSize(),
		contentAlignment = Alignment.Center,
	) {
		Text(
			modifier = Modifier.padding(16.dp),
			text = "Location is not available at this moment.",
			color = MaterialTheme.colors.onSurface.copy(alpha = 0.7f),
			fontSize = 18.sp,
			textAlign = TextAlign.Center,
		)
	}
}

@Composable
fun MapImage(imageUrl: String, locationUnavailable: Boolean) {
	// When the flag is false, Coil's AsyncImage loads the URL and crops it to fill the space; the
	// image has no content description.
	if (locationUnavailable.not()) {
		AsyncImage(
			model = imageUrl,
			contentDescription = null,
			modifier = Modifier.fillMaxSize(),
			contentScale = ContentScale.Crop,
		)
	} else {
		LocationUnavailableScreen()
	}
}
