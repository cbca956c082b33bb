/*
 * Shows a full-screen white list of asset buttons built from the domain state, and draws a loading
 * overlay over it while the UI state says loading. AssetLookUpContent passes the list and the
 * action callback to AssetListView, which fills a LazyColumn through buildAssetList; each row
 * sends OnAssetClick with its own asset when tapped. Loading ends only when this code sends
 * StopLoading after a non-empty list arrives, so whatever handles actions must clear the flag.
 */
package com.calvelia.nfresponder.apis.features.assetlookup.search.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Icon
import androidx.compose.material.Surface
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import app.assetlookup.AssetLookUpAction
import app.assetlookup.AssetLookUpState
import app.assetlookup.UiAssetLookUpState
import app.resources.ViewModelState
import com.applanga.android.stringResource
import compose.components.LoadingView
import com.calvelia.nfresponder.apis.features.config.model.AssetLookUpValue

@Composable
fun AssetLookUpContent(
    state: ViewModelState<UiAssetLookUpState, AssetLookUpState>,
    action: (AssetLookUpAction) -> Unit
){
    // The effect restarts whenever the list key changes by equality; an empty list leaves loading
    // on, so the overlay stays until items appear or something else clears it.
    LaunchedEffect(state.domainState.list) {
        if (state.domainState.list.isNotEmpty() && state.uiState.isLoading) {
            action(AssetLookUpAction.StopLoading)
        }
    }
    Surface() {
        Box(modifier = Modifier.fillMaxSize().background(Color.White)) {
            AssetListView(state.domainState.list, action)
            // Drawn after the list inside the Box, so the overlay sits on top of the rows.
            if(state.uiState.isLoading){
                LoadingView()
            }
        }
    }
}

@Composable
private fun AssetListView(list: List<AssetLookUpValue>, action: (AssetLookUpAction) -> Unit){
    LazyColumn(
        modifier = Modifier.fillMaxSize().padding(8.dp, 12.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        buildAssetList(list, action)
    }
}

private fun LazyListScope.buildAssetList(list:List<AssetLookUpValue>,
                                 action: (AssetLookUpAction) -> Unit) {
    // Rows are addressed by position with no key, so remembered row state follows the index rather
    // than the asset.
    items(count  = list.size){
        val asset = list[it]
        // Keyed on action and asset, this keeps one click lambda per row across recompositions
        // until either input changes.
        val onClickAction = remember (action, asset){
            {
                action(AssetLookUpAction.OnAssetClick(asset))
            }
        }
        AssetLookUpButton(asset = asset, onClickAction)
        // Added after every row, the last included, giving 8dp gaps between the 40dp buttons.
        Spacer(modifier = Modifier.height(8.dp))
    }
}

@Composable
private fun AssetLookUpButton(asset: AssetLookUpValue, action: () -> Unit){
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(40.dp)
            .background(
                color = Color(0xFFEAF2F5),
                shape = RoundedCornerShape(4.dp)
            )
            .clickable(
                onClick = { action() }
            ),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // asset.asset is read as a drawable resource id and asset.title as a string resource id.
        Icon(
            painter = painterResource(
                asset.asset
            ),
            contentDescription = "Asset Icon",
            tint = Color.Gray
        )
        Spacer(modifier = Modifier.width(8.dp))
        Text(
            text = stringResource(
                asset.title
            ),
            color = Color(0xFF016390)
        )
    }
}
