/*
 * Draws a Compose tab that lists watch list names under a small header. The outer column stacks a
 * padded content column above a divider. The content column holds a row with an icon and a label,
 * followed by one text line per string in the state's watchLists. Nothing is stored here, so the
 * output follows whatever state is passed in on each recomposition.
 */
package assetdetails.links.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.Divider
import androidx.compose.material.Icon
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.applanga.android.stringResource
import com.calvelia.nfresponder.apis.R
import com.calvelia.nfresponder.apis.features.asset.assetdetails.presentation.AssetDetailsAction
import com.calvelia.nfresponder.apis.features.asset.assetdetails.presentation.AssetDetailsState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import theme.appFontFamily

/** Renders the "Links" tab of the asset details screen. */
@Composable
fun AssetDetailsLinksTab(state: AssetDetailsState.LinksTabUiModel, action: (AssetDetailsAction) -> Unit) {
    Column(
        modifier = Modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The 16.dp spacing goes between every child, so the header row and each watch list entry
        // are spaced evenly, and 24.dp padding surrounds them all.
        Column(
            modifier =
                Modifier.fillMaxWidth().padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The parent column centers this header row horizontally, and the icon and label are
            // centered vertically against each other.
            Row(
                modifier = Modifier,
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(
                    painter = painterResource(R.drawable.ic_watchlist),
                    contentDescription = stringResource(R.string.backTitle),
                    modifier = Modifier.size(16.dp),
                    tint = Color(0xFF29A3CC),
                )
                Text(
                    text = stringResource(R.string.person_lookup_watch_lists),
                    fontSize = 13.sp,
                    color = Color(0x993C3C43),
                    fontWeight = FontWeight.Medium,
                    modifier = Modifier.padding(start = 4.dp),
                    textAlign = TextAlign.Start,
                )
            }
            // An empty watchLists leaves only the header and divider; duplicate names are each
            // shown, in list order.
            state.watchLists.forEach {
                // Entries use the app font family, while the header label keeps the default font.
                Text(
                    text = it,
                    fontSize = 16.sp,
                    color = Color.Black,
                    fontWeight = FontWeight.Normal,
                    fontFamily = appFontFamily(),
                    textAlign = TextAlign.Start,
                )
            }
        }
        // The divider sits outside the padded column, so the 24.dp padding does not inset it.
        Divider(color = Color(0xFFF2F2F8), thickness = 1.dp)
    }
}
