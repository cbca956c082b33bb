/*
 * Builds the final step of group creation: a top bar with back and Create actions, a group-name
 * editor, the chosen members, an add-more row and a bottom Cancel button, with a loading overlay
 * on top. Data comes in only through CreateGroupUiState, and every user action leaves through the
 * single onAction callback as a MelsaDexEvent. The name field edits a local draft and reports it
 * upward only when the user confirms. The Create action is enabled from the confirmed state name,
 * not from that draft.
 */
package com.calvelia.nfresponder.apis.features.zenbelor.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.Button
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.material.Icon
import androidx.compose.material.LocalTextStyle
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.applanga.android.stringResource
import com.calvelia.nfresponder.apis.R
import compose.components.LoadingView
import com.calvelia.nfresponder.apis.features.zenbelor.presentation.MelsaDexEvent
import com.calvelia.nfresponder.apis.features.zenbelor.presentation.CreateGroupUiState
import com.calvelia.nfresponder.apis.features.zenbelor.ui.components.SelectedPeopleRow
import com.calvelia.nfresponder.apis.features.zenbelor.presentation.MelsaDexEvent.BackClicked
import com.calvelia.nfresponder.apis.features.zenbelor.presentation.MelsaDexEvent.CancelClicked
import com.calvelia.nfresponder.apis.features.zenbelor.presentation.MelsaDexEvent.CreateGroupClicked
import com.calvelia.nfresponder.apis.features.zenbelor.presentation.MelsaDexEvent.GroupNameChanged
import com.calvelia.nfresponder.apis.features.zenbelor.presentation.MelsaDexEvent.NameRemoveClicked
import zenbelor.ui.components.UserUiModel

/**
 * Keeps the typed name as a local draft and sends GroupNameChanged only when editing is confirmed,
 * either by the keyboard Done action or by tapping the trailing check icon.
 */
@Composable
private fun GroupNameSection(columnScope: ColumnScope, groupName: String, onAction: (MelsaDexEvent) -> Unit) {
    Column(
        modifier = Modifier
    ) {
        Text(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 32.dp, top = 16.dp),
            text = "GROUP NAME",
            fontSize = 13.sp,
            color = Color(0x993C3C43),
            fontWeight = FontWeight.Medium
        )
        // Remembered only once with the first groupName, so later state changes reach this draft
        // only through the LaunchedEffect below.
        var resetName by remember { mutableStateOf(groupName) }
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 8.dp)
                .background(
                    color = Color(0xFFF0F0F0),
                    shape = RoundedCornerShape(10.dp)
                )
                .padding(horizontal = 16.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(16.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Box(
                modifier = Modifier
                    .size(56.dp)
                    .background(
                        color = Color(0xFFF9DAE5),
                        shape = CircleShape
                    ),
                contentAlignment = Alignment.Center
            ) {
                Icon(
                    modifier = Modifier.size(24.dp),
                    painter = painterResource(R.drawable.ic_group_add),
                    contentDescription = "Chevron",
                    tint = Color(0xFFA4506D)
                )
            }
            // isFocused decides both which trailing icon is shown and whether tapping that icon
            // confirms the name or starts editing.
            val focusRequester = remember { FocusRequester() }
            val focusManager = LocalFocusManager.current
            val isFocused = remember { mutableStateOf(false) }
            // Keyed on groupName, so the effect reruns whenever the parent sends a new name and
            // overwrites the draft, dropping any unconfirmed typing. On first composition it just
            // assigns the value the draft already holds.
            LaunchedEffect(groupName) {
                resetName = groupName
            }
            BasicTextField(
                modifier = Modifier
                    .weight(1f)
                    .onFocusChanged { isFocused.value = it.isFocused }
                    .focusRequester(focusRequester),
                value = resetName,
                onValueChange = {
                    // Group names are limited to 39 characters
                    if (it.length < 40) {
                        // An edit that would reach 40 characters is rejected as a whole, not cut
                        // down. Pasting 45 characters into an empty field leaves it empty.
                        resetName = it
                    }
                },
                textStyle = LocalTextStyle.current.copy(color = Color.Black, fontSize = 17.sp),
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                keyboardActions = KeyboardActions(
                    onDone = {
                        focusRequester.freeFocus()
                        focusManager.clearFocus()
                        onAction(GroupNameChanged(resetName))
                    }
                ),
                singleLine = true
            )
            // Acts as a toggle. While the field has focus it confirms the same way as Done.
            // Otherwise it focuses the field so the user can start typing.
            Icon(
                modifier = Modifier
                    .size(24.dp)
                    .clickable(interactionSource = null, indication = null) {
                        if (isFocused.value) {
                            focusRequester.freeFocus()
                            focusManager.clearFocus()
                            // An empty draft is also sent. With an empty groupName, canCreate in
                            // FinalizeGroupContent stays false.
                            onAction(GroupNameChanged(resetName))
                        } else {
                            focusRequester.requestFocus()
                        }
                    },
                painter = painterResource(if (isFocused.value) R.drawable.ic_check_circle else R.drawable.ic_edit_line),
                contentDescription = "Chevron",
                tint = Color(0xFF00A6D0)
            )
        }
    }
}

/**
 * Places the top bar above a 1dp full-width divider line.
 */
@Composable
private fun Header(
    canCreate: Boolean,
    isLoading: Boolean,
    onAction: (MelsaDexEvent) -> Unit
) {
    Column {
        TopBar(canCreate, isLoading, onAction)
        Spacer(
            modifier = Modifier
                .height(1.dp)
                .fillMaxWidth()
                .background(Color(0xFFF2F2F8))
        )
    }
}

/**
 * Draws nothing at all when no one is selected. With three users the label reads "MEMBERS: 3".
 * Removal taps are forwarded as NameRemoveClicked with whatever value SelectedPeopleRow passes
 * back.
 */
@Composable
private fun SelectedPeopleList(
    list: List<UserUiModel>,
    onAction: (MelsaDexEvent) -> Unit
) {
    if (list.isNotEmpty()) {
        Column {
            Text(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = 32.dp, top = 16.dp),
                text = "MEMBERS: ${list.size}",
                fontSize = 13.sp,
                color = Color(0x993C3C43),
                fontWeight = FontWeight.Medium
            )
            SelectedPeopleRow(
                selectedUsers = list,
                onRemoveClicked = { onAction(NameRemoveClicked(it)) }
            )
        }
    }
}

/**
 * Shows the back arrow, the title, and either the Create action or a progress spinner, depending
 * on isLoading.
 */
@Composable
private fun TopBar(
    canCreate: Boolean,
    isLoading: Boolean,
    onAction: (MelsaDexEvent) -> Unit
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(
            modifier = Modifier
                .size(24.dp)
                .clickable(interactionSource = null, indication = null, enabled = !isLoading) {
                    // The click is disabled while isLoading is true, so back cannot be sent during
                    // a pending create.
                    onAction(BackClicked)
                },
            painter = painterResource(R.drawable.ic_navigation_open),
            contentDescription = "Back",
            tint = Color.Unspecified
        )
        Spacer(Modifier.width(16.dp))
        Text(
            modifier = Modifier.weight(1f),
            text = "NEW GROUP",
            fontSize = 18.sp,
            color = Color(0xFF00A6D0),
            fontWeight = FontWeight.Medium
        )
        // The spinner takes the place of Create, so Create cannot be tapped again while a request
        // is loading.
        if (isLoading) {
            CircularProgressIndicator(
                modifier = Modifier.size(22.dp),
                color = Color(0xFF00A6D0),
                strokeWidth = 2.dp
            )
        } else {
            Text(
                modifier = Modifier.clickable(interactionSource = null, indication = null) {
                    // The text stays clickable at all times, but the tap is ignored unless
                    // canCreate is true. The grey colour below is the only visible sign that it is
                    // disabled.
                    if (canCreate) {
                        onAction(CreateGroupClicked)
                    }
                },
                text = "Create",
                fontSize = 18.sp,
                color = if (canCreate) Color(0xFF00A6D0) else Color(0xFFB1B1B1),
                fontWeight = FontWeight.Medium
            )
        }
    }
}

/**
 * The clickable modifier comes before both padding calls, so the whole row is tappable, including
 * its outer 8dp margin around the grey background.
 */
@Composable
private fun AddMoreMembersSection(columnScope: ColumnScope, onClick: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(interactionSource = null, indication = null) { onClick() }
            .padding(horizontal = 16.dp, vertical = 8.dp)
            .background(
                color = Color(0xFFF0F0F0),
                shape = RoundedCornerShape(10.dp)
            )
            .padding(horizontal = 16.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(16.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(
            modifier = Modifier
                .size(56.dp)
                .background(
                    color = Color(0xFF00658E),
                    shape = CircleShape
                ),
            contentAlignment = Alignment.Center
        ) {
            Icon(
                modifier = Modifier.size(24.dp),
                painter = painterResource(R.drawable.ic_add_tealish_24dp),
                contentDescription = "Chevron",
                tint = Color.White
            )
        }
        Text(
            modifier = Modifier.weight(1f),
            text = stringResource(R.string.ad_hoc_group_add_more_members),
            fontSize = 17.sp,
            color = Color(0xFF686868),
            fontWeight = FontWeight.Normal
        )
    }
}

/**
 * Full-width button that sends CancelClicked. It has no loading check of its own, unlike the
 * top-bar actions.
 */
@Composable
private fun CancelButton(onAction: (MelsaDexEvent) -> Unit) {
    Button(
        onClick = { onAction(CancelClicked) },
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 24.dp, end = 24.dp, bottom = 24.dp),
        shape = RoundedCornerShape(10.dp)
    ) {
        Text(text = "Cancel")
    }
}

/**
 * Entry composable for this step. It derives canCreate from state and stacks the LoadingView over
 * the column while state.isLoading is true.
 */
@Composable
fun FinalizeGroupContent(
    state: CreateGroupUiState,
    onAction: (MelsaDexEvent) -> Unit
) {
    Box(
        modifier = Modifier.windowInsetsPadding(WindowInsets.statusBars)
    ) {
        Column(
            modifier = Modifier
        ) {
            // Needs at least one selected person and a non-empty confirmed name. With two people
            // selected and an empty groupName, the result is false. A name that is typed but not
            // yet confirmed does not count, because this reads state.groupName.
            val canCreate = state.selectedPeople.isNotEmpty() && state.groupName.isNotEmpty()
            Header(canCreate, state.isLoading, onAction)
            GroupNameSection(this, state.groupName, onAction)
            SelectedPeopleList(state.selectedPeople, onAction)
            // Tapping "add more members" sends the same BackClicked event as the top-bar arrow.
            AddMoreMembersSection(this) {
                onAction(BackClicked)
            }
            // ── Cancel button ──────────────────────────────────────
            Spacer(Modifier.weight(1f))
            // The weighted Spacer above takes up all leftover height, which pushes this button to
            // the bottom of the column.
            CancelButton(onAction)
        }
        // Drawn after the Column inside the same Box, so the loading view sits on top of the
        // content.
        if (state.isLoading) {
            LoadingView()
        }
    }
}
