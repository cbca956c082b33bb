package com.calvelia.nfresponder.apis.features.asset.zenbetix.ui

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Base64
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.lifecycleScope
import coil.compose.AsyncImage
import com.calvelia.nfresponder.apis.features.asset.assetdetails.ui.AssetDetailsActivity
import com.calvelia.nfresponder.apis.features.asset.zenbetix.presentation.AssetUploadUiState
import com.calvelia.nfresponder.apis.features.asset.zenbetix.presentation.ZenbeTixAction
import com.calvelia.nfresponder.apis.features.asset.zenbetix.presentation.ZenbeTixEffect
import com.calvelia.nfresponder.apis.features.asset.zenbetix.presentation.ZenbeTixViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.koin.androidx.compose.koinViewModel

/**
 * Image lookup: the user picks a picture of an asset, which is uploaded and matched against the
 * organisation's assets; a picked match opens its details.
 */
class ZenbeTixActivity : ComponentActivity() {

    /** Set by the screen, so the picked image reaches the view model the screen uses. */
    private var submitAction: ((ZenbeTixAction) -> Unit)? = null

    private val imagePicker = registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        // A cancelled pick leaves the screen as it is.
        uri ?: return@registerForActivityResult
        lifecycleScope.launch {
            val image = withContext(Dispatchers.IO) {
                contentResolver.openInputStream(uri)?.use { it.readBytes() }
            } ?: return@launch
            submitAction?.invoke(ZenbeTixAction.ImageSelected(Base64.encodeToString(image, Base64.NO_WRAP)))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            val viewModel = koinViewModel<ZenbeTixViewModel>()
            submitAction = viewModel.actionSubmitter
            LaunchedEffect(Unit) {
                viewModel.eventFlow.collectLatest { onEffect(it) }
            }
            MaterialTheme {
                ZenbeTixScreen(viewModel)
            }
        }
    }

    private fun onEffect(effect: ZenbeTixEffect) {
        when (effect) {
            is ZenbeTixEffect.NavigateBack -> finish()
            is ZenbeTixEffect.CloseDialog -> Unit
            is ZenbeTixEffect.OpenPicker -> imagePicker.launch("image/*")
            is ZenbeTixEffect.OpenUrl -> startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(effect.url)))
            is ZenbeTixEffect.AssetSelected -> AssetDetailsActivity.launch(this, effect.asset)
        }
    }

    companion object {
        fun start(activity: Activity) {
            activity.startActivity(Intent(activity, ZenbeTixActivity::class.java))
        }
    }
}

@Composable
private fun ZenbeTixScreen(viewModel: ZenbeTixViewModel) {
    val viewModelState by viewModel.state.collectAsStateWithLifecycle()
    val action = viewModel.actionSubmitter

    BackHandler(onBack = { action(ZenbeTixAction.Back) })

    Surface(modifier = Modifier.fillMaxSize()) {
        Column(modifier = Modifier.fillMaxSize().padding(16.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Image lookup", style = MaterialTheme.typography.titleLarge, modifier = Modifier.weight(1f))
                IconButton(onClick = { action(ZenbeTixAction.Close) }) {
                    Icon(imageVector = Icons.Default.Close, contentDescription = null)
                }
            }
            Spacer(modifier = Modifier.height(16.dp))
            when (val state = viewModelState.uiState) {
                is AssetUploadUiState.Loading -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator()
                }
                is AssetUploadUiState.ImageUpload -> {
                    PickImageButton(action)
                    if (state.isDialogShown) {
                        AlertDialog(
                            onDismissRequest = { action(ZenbeTixAction.DismissDialog) },
                            title = { Text("Image lookup") },
                            text = { Text("Pick a clear picture of the asset to find matching assets.") },
                            confirmButton = {
                                TextButton(onClick = { action(ZenbeTixAction.CancelDialog) }) { Text("Pick image") }
                            },
                            dismissButton = {
                                TextButton(onClick = { action(ZenbeTixAction.DismissDialog) }) { Text("Close") }
                            }
                        )
                    }
                }
                is AssetUploadUiState.Loaded -> LoadedContent(state, action)
                is AssetUploadUiState.Error -> {
                    Text(stringResource(state.errorMessage) + (state.errorCode?.let { " ($it)" } ?: ""))
                    Spacer(modifier = Modifier.height(16.dp))
                    PickImageButton(action)
                }
            }
        }
    }
}

@Composable
private fun PickImageButton(action: (ZenbeTixAction) -> Unit) {
    Button(onClick = { action(ZenbeTixAction.ShowDialog) }, modifier = Modifier.fillMaxWidth()) {
        Text("Pick image")
    }
}

@Composable
private fun ColumnScope.LoadedContent(state: AssetUploadUiState.Loaded, action: (ZenbeTixAction) -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
        AsyncImage(model = state.assetImageUrl, contentDescription = null, modifier = Modifier.size(72.dp))
        Text(
            when {
                state.assets.isNotEmpty() -> "${state.numOfMatches} matches"
                state.isImageQualityBad -> "The image quality is too low to find matches."
                else -> "No matching assets found."
            }
        )
    }
    Spacer(modifier = Modifier.height(16.dp))
    LazyColumn(modifier = Modifier.weight(1f, fill = false)) {
        items(state.assets) { asset ->
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable { action(ZenbeTixAction.AssetClicked(asset)) }
                    .padding(vertical = 8.dp)
            ) {
                AsyncImage(model = asset.imageUrl, contentDescription = null, modifier = Modifier.size(48.dp))
                Text(asset.name, modifier = Modifier.weight(1f))
                Text(asset.scorePercentage, color = scoreColor(asset.scoreType))
            }
        }
    }
    Spacer(modifier = Modifier.height(16.dp))
    PickImageButton(action)
}

private fun scoreColor(scoreType: AssetUploadUiState.Loaded.ScoreType): Color = when (scoreType) {
    AssetUploadUiState.Loaded.ScoreType.HIGH -> Color(0xFF2E7D32)
    AssetUploadUiState.Loaded.ScoreType.MEDIUM -> Color(0xFFF9A825)
    AssetUploadUiState.Loaded.ScoreType.LOW -> Color(0xFFC62828)
}
