/*
 * Draws a developer screen listing the policies in the domain state, a work-status row with a
 * manual refresh, and a bottom button that dispatches an action. DeveloperContent reads the policy
 * list and loading flag from the ViewModelState it receives, and sends user input back only
 * through the action callback. WorkStatusView does not use that state: it keeps its own remembered
 * values, read from SystemState and from a GlobalUserState that Koin injects. Its refresh button
 * increments a counter, and that restarts a timed effect which reads the status again.
 */
package com.calvelia.nfresponder.apis.features.developer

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
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material.Button
import androidx.compose.material.ButtonDefaults
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.material.Divider
import androidx.compose.material.Surface
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.text.font.FontWeight
import app.developer.DeveloperAction
import app.developer.DeveloperDomainState
import app.developer.DeveloperUiState
import app.resources.PlainText
import app.resources.ViewModelState
import app.resources.resolveText
import app.state.GlobalUserState
import compose.components.LoadingView
import com.calvelia.nfresponder.apis.features.policies.model.AppStatePolicy
import com.calvelia.nfresponder.apis.model.systemstate.SystemState
import kotlinx.coroutines.delay
import org.koin.compose.koinInject

@Composable
fun DeveloperContent(state: ViewModelState<DeveloperUiState, DeveloperDomainState>, action: (DeveloperAction) -> Unit) {
    Surface {
        Box {
            Column(
                modifier = Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.Center
            ) {
                // The weight makes the list fill whatever height is left after the 70 dp CloseView
                // bar, so the bar stays at the bottom and the list scrolls above it.
                LazyColumn(
                    modifier = Modifier.padding(top = 10.dp).fillMaxWidth().weight(1.0f),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    items(state.domainState.orgPolicies) { PolicyItemView(it) }
                    // The status row is a single item after the last policy, so it scrolls with
                    // the list rather than staying pinned.
                    item { WorkStatusView() }
                }
                CloseView(action)
            }
            // LoadingView is placed after the Column inside the Box, so it is drawn on top of the
            // list and the bottom bar while loading.
            if (state.uiState.isLoading) {
                LoadingView()
            }
        }
    }
}

@Composable
fun LazyItemScope.WorkStatusView() {
    val globalUserState: GlobalUserState = koinInject()
    val trigger = remember { mutableIntStateOf(0) }
    // remember reads the status only on first composition, so later changes to SystemState show
    // only after an effect run copies them in.
    val status = remember { mutableStateOf(SystemState.currentWorkStatus) }
    val appState = remember { mutableStateOf(globalUserState.getAppState()) }
    val loading = remember { mutableStateOf(false) }

    // Runs again each time the refresh button bumps the trigger.
    LaunchedEffect(trigger.intValue) {
        loading.value = true
        delay(1000)
        status.value = SystemState.currentWorkStatus
        appState.value = globalUserState.getAppState()
        delay(2000)
        loading.value = false
    }

    // fillParentMaxWidth comes from LazyItemScope, which is why this composable is an extension on
    // that scope and can only be called inside a lazy list item.
    Column(modifier = Modifier.fillParentMaxWidth()) {
        Spacer(modifier = Modifier.height(20.dp).fillParentMaxWidth())
        Divider()
        Spacer(modifier = Modifier.height(6.dp).fillParentMaxWidth())
        Row(
            modifier = Modifier.fillParentMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text("Current work status: ${status.value}")
            // The Refresh button is replaced by the spinner while loading, so it cannot be tapped
            // again until the current run ends.
            if (loading.value) {
                CircularProgressIndicator(color = Color(0xFF2196F3))
            } else {
                Button(
                    onClick = { trigger.intValue += 1 },
                    modifier = Modifier.padding(vertical = 10.dp, horizontal = 30.dp),
                    colors = ButtonDefaults.buttonColors(
                        backgroundColor = Color(0xFF2196F3)
                    )
                ) {
                    Text("Refresh")
                }
            }
        }
        Spacer(modifier = Modifier.height(6.dp).fillParentMaxWidth())
        Divider()
    }
}

@Composable
private fun PolicyItemView(appStatePolicy: AppStatePolicy) {
    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            modifier = Modifier.padding(10.dp).fillMaxWidth()
        ) {
            // The weight gives the policy name all the width the rate text does not use, so the
            // name wraps and the rate stays on the right.
            Text(
                text = PlainText(appStatePolicy.identifier.name).resolveText(),
                modifier = Modifier.weight(1f),
                color = Color.Black,
                fontSize = 13.sp,
                fontWeight = FontWeight.Bold
            )
            Text(
                text = "Rate: ${appStatePolicy.rate} sec. | Accuracy: ${appStatePolicy.accuracy}",
                color = Color.Black,
                fontSize = 13.sp,
                fontWeight = FontWeight.Bold
            )
        }
    }
    // This divider is placed after the Column, so it separates each policy from the next item in
    // the list.
    Divider(modifier = Modifier.fillMaxWidth())
}

@Composable
private fun CloseView(action: (DeveloperAction) -> Unit) {
    Row(
        modifier = Modifier.height(70.dp).fillMaxWidth().background(Color(0xFFE8E8E8)),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Button(
            onClick = { action(DeveloperAction.Sync) },
            modifier = Modifier.padding(vertical = 10.dp, horizontal = 30.dp),
            colors = ButtonDefaults.buttonColors(
                backgroundColor = Color(0xFF2196F3)
            )
        ) {
            Text("Close")
        }
    }
}
