/*
 * Entry composable for the developer screen: routes system back presses to onBack, gets
 * DeveloperViewModel from Koin, and renders DeveloperContent from the view model's state.
 */
package app.developer.ui

import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.calvelia.nfresponder.apis.features.developer.DeveloperViewModel
import com.calvelia.nfresponder.apis.features.developer.DeveloperContent
import org.koin.androidx.compose.koinViewModel

@Composable
public fun DeveloperScreen(onBack: () -> Unit) {
    BackHandler(
        onBack = { onBack() },
    )

    val viewModel: DeveloperViewModel = koinViewModel()

    // Collection pauses while the lifecycle is below STARTED.
    val uiState by viewModel.state.collectAsStateWithLifecycle()

    // Each action from the content goes straight to actionSubmitter.
    DeveloperContent(uiState) { action ->
        viewModel.actionSubmitter(action)
    }
}
