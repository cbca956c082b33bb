/*
 * Shows a static map image inside a fragment through a ComposeView. The content gets
 * MapStaticViewModel from Koin and collects its state with lifecycle awareness. On first
 * composition it submits one LoadStaticMapImage action carrying a feature flag and the map
 * provider from the configuration store. While the state reports loading it shows LoadingView;
 * after that it shows MapImage with the image URL and the location-failure flag.
 */
package com.calvelia.nfresponder.apis.ui.screens.dashboard.map

import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.platform.ComposeView
import androidx.fragment.app.Fragment
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import app.map.ui.MapImage
import app.staticmap.StaticMapActions
import org.koin.androidx.compose.koinViewModel
import com.calvelia.nfresponder.apis.model.configuration.ConfigurationStore
import com.calvelia.nfresponder.apis.model.configuration.mapProvider
import com.calvelia.nfresponder.apis.model.configuration.shouldUseWeltalin
import compose.components.LoadingView

/**
 * Fragment to display a static map image.
 */
class MapStaticImageFragment : Fragment() {

    private val configStore = ConfigurationStore.instance

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = ComposeView(requireContext())
        view.setContent {
            val vm = koinViewModel<MapStaticViewModel>()
            val state = vm.state.collectAsStateWithLifecycle()

            // shouldUseWeltalin is consulted only on API 33 (TIRAMISU) and above; older devices
            // always send false.
            val useAlternateFeaturesFlags =
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) configStore.shouldUseWeltalin() else false
            // Because the key is Unit, the action is sent once when this content enters
            // composition. State changes and recompositions do not send it again, even if the flag
            // is recomputed.
            LaunchedEffect(Unit) {
                vm.actionSubmitter.invoke(
                    StaticMapActions.LoadStaticMapImage(
                        useAlternateFeaturesFlags,
                        configStore.mapProvider
                    )
                )
            }

            if (state.value.uiState.isLoading) {
                LoadingView()
            } else {
                MapImage(
                    state.value.uiState.imageUrl,
                    state.value.uiState.unableToRetrieveLocation
                )
            }
        }
        return view
    }

}
