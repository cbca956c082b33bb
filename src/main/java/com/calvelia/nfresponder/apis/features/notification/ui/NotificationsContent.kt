/*
 * Renders the notifications screen from a view-model state. When the domain state's notification
 * list is empty, it shows a centred message; otherwise it shows a scrollable list of items above a
 * bar with a clear-all button. A loading overlay is drawn on top whenever the UI state reports
 * loading. User input goes back only through the action callback: tapping an item sends
 * NotificationSelected with that notification, and the button sends ClearNotifications.
 */
package com.calvelia.nfresponder.apis.features.notification.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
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
import androidx.compose.foundation.lazy.items
import androidx.compose.material.Button
import androidx.compose.material.ButtonDefaults
import androidx.compose.material.Divider
import androidx.compose.material.Surface
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.calvelia.nfresponder.apis.R
import com.calvelia.nfresponder.apis.features.notification.model.LocalPushNotification
import app.notification.state.NotificationIntent
import app.notification.state.NotificationState
import app.notification.state.UiNotificationState
import app.resources.formatResource
import app.resources.ViewModelState
import compose.components.LoadingView

@Composable
fun NotificationsContent(
    state: ViewModelState<UiNotificationState, NotificationState>,
    action: (NotificationIntent) -> Unit,
) {
    Surface {
        // Box stacks its children, so the LoadingView drawn after the Column overlays the content
        // instead of replacing it, and the list or empty message stays visible underneath.
        Box {
            Column(
                modifier = Modifier
                    .fillMaxSize(),
                verticalArrangement = Arrangement.Center,
            ) {
                if (state.domainState.notifications.isEmpty()) {
                    NoResultsView()
                } else {
                    // weight(1f) gives the list only the height left after ClearAllView is
                    // measured, so a long list scrolls while the clear-all bar stays pinned at the
                    // bottom.
                    LazyColumn(
                        modifier = Modifier
                            .padding(top = 4.dp)
                            .fillMaxWidth()
                            .weight(1f),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        items(state.domainState.notifications) { notification ->
                            NotificationViewItem(notification, action)
                        }
                    }
                    // This sits only in the non-empty branch, so no clear-all button appears when
                    // there is nothing to clear.
                    ClearAllView(action)
                }
            }

            if (state.uiState.isLoading) {
                LoadingView()
            }
        }
    }
}

@Composable
private fun NoResultsView() {
    val text = formatResource(R.string.tv_notification_empty)
    Text(
        modifier = Modifier.fillMaxWidth(),
        text = text,
        color = Color.DarkGray,
        fontWeight = FontWeight.Light,
        textAlign = TextAlign.Center,
    )
}

@Composable
private fun ClearAllView(action: (NotificationIntent) -> Unit) {
    // The bar has a fixed 70dp height and centres the button both horizontally and vertically.
    Row(
        modifier = Modifier
            .height(70.dp)
            .fillMaxWidth()
            .background(Color(0xFFE8E8E8)),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Button(
            modifier = Modifier.padding(vertical = 10.dp, horizontal = 30.dp),
            colors = ButtonDefaults.buttonColors(backgroundColor = Color(0xFF2196F3)),
            onClick = {
                action(NotificationIntent.ClearNotifications)
            }
        ) {
            notificationsClearAllButton()
        }
    }
}

@Composable
private fun notificationsClearAllButton() {
    Text(
        text = formatResource(R.string.tv_clear_all),
        color = Color.White,
        fontWeight = FontWeight.Bold,
    )
}

@Composable
private fun NotificationViewItem(
    notification: LocalPushNotification,
    action: (NotificationIntent) -> Unit,
) {
    Column {
        val padding = 10.dp
        // clickable comes before padding in the modifier chain, so the tap area covers the full
        // width, including the horizontal padding.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clickable { action(NotificationIntent.NotificationSelected(notification)) }
                .padding(horizontal = padding),
            verticalArrangement = Arrangement.Center,
        ) {
            Row(modifier = Modifier.fillMaxWidth()) {
                // The action's string resource is formatted with the incident id; when the id is
                // null, an empty string is passed so the format call still receives one argument.
                val text = formatResource(notification.action.resId, notification.incidentId?.toString() ?: "")
                // The title takes weight 1f, so the time text keeps its natural width and sits at
                // the right end of the row.
                Text(
                    text = text,
                    modifier = Modifier.weight(1f),
                    color = Color.DarkGray,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Light,
                )
                // The time is its numeric value, a space, then the unit resource's text; with
                // value 5 the text is "5 " followed by that resource, and a null value leaves only
                // the leading space.
                Text(
                    text = "${notification.time.value?.toString() ?: ""} ${formatResource(notification.time.resId)}",
                    color = Color.DarkGray,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Light,
                )
            }
            Spacer(modifier = Modifier.height(padding))
            // The body adds its own horizontal padding to the parent's, so it is indented further
            // than the header row; text longer than two lines is cut with an ellipsis.
            Text(
                text = notification.body,
                modifier = Modifier
                    .padding(horizontal = padding)
                    .fillMaxWidth(),
                color = Color.Black,
                fontSize = 16.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 2,
            )
        }
        // The spacer and divider sit outside the clickable Column, so they are not part of the tap
        // target.
        Spacer(modifier = Modifier.height(padding))
        Divider(modifier = Modifier.fillMaxWidth())
    }
}
