/*
 * Renders the edit-group screen in Jetpack Compose from an EditGroupUiState and reports user
 * actions back as EditGroupEvent values through a single action callback. EditGroupContent keeps
 * no screen state of its own: it stacks a fixed header over a scrolling column that holds the
 * group name, member count, mute and pin buttons, an optional add-members row, the member list and
 * an optional delete button, with the delete confirmation dialog and a loading overlay layered in
 * the same Box. The canEdit flag gates the name field, its edit icon, the add-members row and each
 * member's remove icon. The only local state is the name being typed and its focus flag inside
 * GroupNameSection, which sends GroupNameChanged only when the edit is confirmed.
 */
package com.calvelia.nfresponder.apis.features.editgroup.ui

import zenbelor.ui.components.UserUiModel
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.AlertDialog
import androidx.compose.material.Button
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
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.applanga.android.stringResource
import com.calvelia.nfresponder.apis.R
import com.calvelia.nfresponder.apis.features.editgroup.presentation.EditGroupEvent
import com.calvelia.nfresponder.apis.features.editgroup.presentation.EditGroupUiState
import compose.components.LoadingView
import theme.AppColors

/**
 * Stateless entry point: every visible value comes from state, and every interaction goes out
 * through action. The exception is the delete dialog, whose visibility comes from
 * isShowingDeleteDialog and whose buttons use their own confirm and dismiss callbacks, so the
 * caller owns that flow.
 */
@Composable
fun EditGroupContent(
    state: EditGroupUiState,
    action: (EditGroupEvent) -> Unit,
    isShowingDeleteDialog: Boolean,
    onConfirmDeleteGroupDialog: () -> Unit,
    onDismissDeleteGroupDialog: () -> Unit,
) {
    // Modifier order matters here: the first background fills the whole Box, statusBarsPadding
    // then insets what follows, so only the status bar strip keeps the screen background while the
    // white background covers the rest. Because navigationBarsPadding comes after the white
    // background, the navigation bar area is white too.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(AppColors.screenBackground)
            .statusBarsPadding()
            .background(Color.White)
            .navigationBarsPadding(),
        contentAlignment = Alignment.TopStart,
    ) {
        Column(modifier = Modifier.fillMaxSize()) {
            // The header sits outside the scrolling column, so it stays fixed while everything
            // below it scrolls.
            Header(action)

            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState()),
            ) {
                GroupNameSection(
                    groupName = state.groupName,
                    onEvent = action,
                    canEdit = state.canEdit,
                )
                GroupMemberCount(membersCount = state.membersCount)
                ActionsButtons(
                    isPinned = state.isGroupPinned,
                    onPinClick = { action(EditGroupEvent.PinButtonClicked) },
                    isMuted = state.isGroupMuted,
                    onMuteClick = { action(EditGroupEvent.MuteButtonClicked) },
                )
                // Adding members is offered only to users who can edit the group.
                if (state.canEdit) {
                    AddMoreMembersSection {
                        action(EditGroupEvent.AddMoreMembersClicked)
                    }
                }
                MembersList(
                    members = state.members,
                    action = action,
                    isEditable = state.canEdit,
                )
                if (state.shouldShowDeleteButton) {
                    // The button only reports DeleteGroupClicked; the dialog appears when the
                    // caller sets isShowingDeleteDialog in response.
                    DeleteButton {
                        action(EditGroupEvent.DeleteGroupClicked)
                    }
                }
            }
        }

        if (isShowingDeleteDialog) {
            ConfirmDeleteGroupDialog(
                onConfirm = onConfirmDeleteGroupDialog,
                onDismiss = onDismissDeleteGroupDialog,
            )
        }

        // Drawn after the column inside the same Box, so the loading view is laid on top of the
        // content while state.isLoading is true.
        if (state.isLoading) {
            LoadingView()
        }
    }
}

@Composable
private fun Header(
    action: (EditGroupEvent) -> Unit,
) {
    Column(modifier = Modifier) {
        // Back is routed through the shared action callback as BackClicked rather than a separate
        // navigation lambda.
        TopBar(onBackClick = { action(EditGroupEvent.BackClicked) })
        // One-dp divider between the top bar and the scrolling content; MembersList draws the same
        // divider between member rows.
        Spacer(
            modifier = Modifier
                .height(1.dp)
                .fillMaxWidth()
                .background(Color(0xFFF2F2F8)),
        )
    }
}

@Composable
private fun TopBar(
    onBackClick: () -> Unit,
) {
    Box(
        modifier = Modifier
            .background(AppColors.screenBackground)
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 18.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        // The icon is aligned to CenterStart and the title to Center inside the same Box, so the
        // title stays centred on the full width whatever the icon's size.
        Icon(
            painter = painterResource(com.belrorix.android.camera.R.drawable.ic_back),
            contentDescription = "Back",
            modifier = Modifier
                .size(24.dp)
                .align(Alignment.CenterStart)
                .clickable(onClick = onBackClick),
            tint = AppColors.contentColor,
        )
        Text(
            text = stringResource(id = R.string.edit_group_title),
            modifier = Modifier.align(Alignment.Center),
            color = AppColors.titleColor,
            fontSize = 22.sp,
            fontWeight = FontWeight.Medium,
        )
    }
}

@Composable
private fun GroupNameSection(
    groupName: String,
    onEvent: (EditGroupEvent) -> Unit,
    canEdit: Boolean,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box(
            modifier = Modifier
                .padding(top = 24.dp, bottom = 16.dp)
                .size(80.dp)
                .background(Color(0xFFF9DAE5), CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                painter = painterResource(id = R.drawable.ic_group_add),
                contentDescription = "Edit Group",
                modifier = Modifier.size(48.dp),
                tint = Color(0xFFA4506D),
            )
        }
        // remember only uses groupName for its first value, so later changes to the name upstream
        // would not reach the field without the effect below.
        var name by remember { mutableStateOf(groupName) }
        // Keep the local text in sync when the group name changes upstream
        LaunchedEffect(groupName) {
            // Replacing name here also discards any unconfirmed text the user was typing when a
            // new groupName arrives.
            name = groupName
        }
        val focusManager = LocalFocusManager.current
        val focusRequester = remember { FocusRequester() }
        // Mirrors the field's focus and decides whether the trailing icon shows the edit or the
        // confirm drawable.
        var isEditing by remember { mutableStateOf(false) }
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            BoxWithConstraints {
                // Caps the field so the icon beside it still fits; with 360dp available, the field
                // can grow to at most 296dp.
                val maxFieldWidth = maxWidth - 64.dp
                // The field sizes itself to its text through IntrinsicSize.Min, up to
                // maxFieldWidth, so the centred name and its icon stay together in the middle of
                // the row.
                BasicTextField(
                    value = name,
                    onValueChange = { if (it.length < 40) name = it },
                    modifier = Modifier
                        .width(IntrinsicSize.Min)
                        .widthIn(min = 0.dp, max = maxFieldWidth)
                        .padding(end = 8.dp)
                        .onFocusChanged { isEditing = it.isFocused }
                        .focusRequester(focusRequester),
                    enabled = canEdit,
                    textStyle = LocalTextStyle.current.copy(
                        color = Color(0xFF686868),
                        fontSize = 24.sp,
                        fontWeight = FontWeight.SemiBold,
                        textAlign = TextAlign.Center,
                    ),
                    keyboardOptions = KeyboardOptions.Default.copy(imeAction = ImeAction.Done),
                    keyboardActions = KeyboardActions(
                        onDone = {
                            focusRequester.freeFocus()
                            focusManager.clearFocus()
                            onEvent(EditGroupEvent.GroupNameChanged(name))
                        },
                    ),
                    singleLine = false,
                )
            }
            if (canEdit) {
                // Only the Done key or this icon in its confirm state sends GroupNameChanged;
                // losing focus any other way just sets isEditing to false and keeps the typed text
                // local.
                Icon(
                    painter = painterResource(
                        id = if (isEditing) R.drawable.ic_check_circle else R.drawable.ic_edit_line,
                    ),
                    contentDescription = "Chevron",
                    modifier = Modifier.size(24.dp).clickable {
                        if (isEditing) {
                            // Clearing focus hides the keyboard and, through onFocusChanged, sets
                            // isEditing back to false before the new name is sent.
                            focusRequester.freeFocus()
                            focusManager.clearFocus()
                            onEvent(EditGroupEvent.GroupNameChanged(name))
                        } else {
                            // Requesting focus triggers onFocusChanged, which sets isEditing and
                            // swaps the icon to the confirm drawable.
                            focusRequester.requestFocus()
                        }
                    },
                    tint = Color(0xFF00A6D0),
                )
            }
        }
    }
}

@Composable
private fun GroupMemberCount(membersCount: Int) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = stringResource(id = R.string.edit_group_group),
            color = Color(0xFF686868),
            fontSize = 14.sp,
            fontWeight = FontWeight.Medium,
            modifier = Modifier.padding(horizontal = 8.dp),
        )
        Box(
            modifier = Modifier
                .size(4.dp)
                .background(Color(0xFFD9D9D9), CircleShape),
        )
        Text(
            text = if (membersCount == 1) "1 Member" else "$membersCount Members",
            color = Color(0xFF686868),
            fontSize = 14.sp,
            fontWeight = FontWeight.Medium,
            modifier = Modifier.padding(horizontal = 8.dp),
        )
    }
}

/**
 * Mute and pin stay available whether or not the user can edit the group; each click only sends
 * its event, and the new isMuted or isPinned value must come back through state for the button to
 * change.
 */
@Composable
private fun ColumnScope.ActionsButtons(
    isPinned: Boolean,
    onPinClick: () -> Unit,
    isMuted: Boolean,
    onMuteClick: () -> Unit,
) {
    // Action Buttons
    Row(
        modifier = Modifier.padding(16.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.Top,
    ) {
        // Mute Button
        MuteButton(isMuted = isMuted, onClick = onMuteClick, modifier = Modifier.weight(1f))
        // Both buttons carry weight 1f, so they split the row width left after this fixed 16dp
        // spacer and the row padding.
        Spacer(modifier = Modifier.width(16.dp))
        // Pin/Unpin Button
        PinButton(isPinned = isPinned, onClick = onPinClick, modifier = Modifier.weight(1f).padding(start = 8.dp))
    }
}

@Composable
private fun MuteButton(
    isMuted: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Row(
        modifier = modifier
            .background(AppColors.buttonBackground, RoundedCornerShape(100.dp))
            .clickable(onClick = onClick),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Icon and label both describe the action a tap will take: a muted group shows the
        // volume-off icon with the unmute label, and an unmuted group shows the volume-up icon
        // with the mute label.
        Icon(
            painter = painterResource(
                id = if (isMuted) R.drawable.ic_volume_off else R.drawable.ic_volume_up,
            ),
            contentDescription = "Mute",
            modifier = Modifier.size(24.dp),
            tint = AppColors.contentColor,
        )
        Text(
            text = stringResource(id = if (isMuted) R.string.edit_group_unmute else R.string.edit_group_mute),
            color = AppColors.contentColor,
            fontSize = 17.sp,
            fontWeight = FontWeight.Medium,
            modifier = Modifier.padding(horizontal = 8.dp, vertical = 10.dp),
        )
    }
}

@Composable
private fun PinButton(
    isPinned: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Row(
        modifier = modifier
            .background(AppColors.buttonBackground, RoundedCornerShape(100.dp))
            .clickable(onClick = onClick),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Same pattern as MuteButton: a pinned group shows the unpin icon and label, an unpinned
        // one the pin icon and label.
        Icon(
            painter = painterResource(id = if (isPinned) R.drawable.ic_unpin_filled else R.drawable.ic_pin_filled),
            contentDescription = "Pin",
            modifier = Modifier.size(24.dp),
            tint = AppColors.contentColor,
        )
        Text(
            text = stringResource(id = if (isPinned) R.string.edit_group_unpin else R.string.edit_group_pin),
            color = AppColors.contentColor,
            fontSize = 17.sp,
            fontWeight = FontWeight.Medium,
            modifier = Modifier.padding(horizontal = 8.dp, vertical = 10.dp),
        )
    }
}

@Composable
private fun ColumnScope.AddMoreMembersSection(onClick: () -> Unit) {
    // clickable comes before padding, so the whole row, padding included, responds to taps.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 16.dp),
        horizontalArrangement = Arrangement.spacedBy(16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            modifier = Modifier
                .size(40.dp)
                .background(Color(0xFF00658E), CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                painter = painterResource(id = R.drawable.ic_add_tealish_24dp),
                contentDescription = "Chevron",
                modifier = Modifier.size(22.dp),
                tint = Color.White,
            )
        }
        Text(
            text = stringResource(id = R.string.ad_hoc_group_add_more_members),
            color = Color(0xFF686868),
            fontSize = 17.sp,
            fontWeight = FontWeight.SemiBold,
            modifier = Modifier.weight(1f),
        )
    }
}

@Composable
private fun DeleteButton(onClick: () -> Unit) {
    // Here padding comes before clickable, so the outer 16dp margin does not respond to taps; only
    // the inner area around the label does.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(16.dp)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = stringResource(id = R.string.edit_group_delete_group),
            color = Color(0xFFFF3B30),
            fontSize = 17.sp,
            fontWeight = FontWeight.Medium,
            modifier = Modifier.padding(vertical = 11.dp),
        )
    }
}

@Composable
private fun ConfirmDeleteGroupDialog(onConfirm: () -> Unit, onDismiss: () -> Unit = {}) {
    // Tapping outside or pressing back calls onDismissRequest, which goes to the same onDismiss as
    // the Cancel button; with the default empty onDismiss, neither closes the dialog unless the
    // caller hides it.
    AlertDialog(
        onDismissRequest = {
            onDismiss()
        },
        confirmButton = {
            Button(
                onClick = {
                    onConfirm()
                },
                content = { Text(text = "Delete") },
            )
        },
        dismissButton = {
            Button(
                onClick = {
                    onDismiss()
                },
                content = { Text(text = "Cancel") },
            )
        },
        title = {
            Text(text = "Delete group")
        },
        text = {
            Text(text = "Are you sure you want to delete this group?")
        },
    )
}

@Composable
private fun ColumnScope.MembersList(
    members: List<UserUiModel>,
    action: (EditGroupEvent) -> Unit,
    isEditable: Boolean,
) {
    // A divider above the first member and another after each member gives N members N+1 dividers;
    // an empty list shows just this top divider.
    Spacer(
        modifier = Modifier
            .height(1.dp)
            .fillMaxWidth()
            .background(Color(0xFFF2F2F8)),
    )
    members.forEach { member ->
        Column(modifier = Modifier) {
            Row(
                modifier = Modifier,
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top,
            ) {
                UserRow(
                    item = member,
                    isEditable = isEditable,
                    onDeleteClick = { action(EditGroupEvent.NameRemoveClicked(it)) },
                )
            }
            Spacer(
                modifier = Modifier
                    .height(1.dp)
                    .fillMaxWidth()
                    .background(Color(0xFFF2F2F8)),
            )
        }
    }
}

/**
 * Public, unlike the other helpers in this file, so it can be used outside this screen. Besides
 * layout, it makes two checks on each item: whether a picture URL is present, and whether the row
 * is the current user.
 */
@Composable
fun UserRow(
    item: UserUiModel,
    isEditable: Boolean,
    onDeleteClick: (UserUiModel) -> Unit,
) {
    // Members whose externalId is null get the second, different name colour.
    val nameColor = if (item.externalId != null) Color(0xFF686868) else Color(0xFF9E9E9E)
    Row(
        modifier = Modifier
            .padding(16.dp)
            .fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // background draws the circle itself, while clip after it cuts the content to the circle,
        // so a loaded photo is cropped round.
        Box(
            modifier = Modifier
                .size(40.dp)
                .background(Color(0xFFDAE8F9), CircleShape)
                .clip(CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            // Both null and empty URLs fall back to the initials, so AsyncImage is only given a
            // non-empty model.
            if (!item.pictureUrl.isNullOrEmpty()) {
                AsyncImage(
                    model = item.pictureUrl,
                    contentDescription = "User avatar",
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop,
                )
            } else {
                Text(
                    text = item.initials,
                    color = Color(0xFF5076A4),
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Bold,
                )
            }
        }
        Row(
            modifier = Modifier.weight(1f),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = item.name,
                color = nameColor,
                fontSize = 17.sp,
                fontWeight = FontWeight.SemiBold,
            )
            // Adds the localized "you" label after the current user's name, separated by a 4dp
            // spacer.
            if (item.isCurrentUser) {
                Spacer(modifier = Modifier.width(4.dp))
                Text(
                    text = stringResource(id = R.string.edit_group_you),
                    color = Color(0xFF9E9E9E),
                    fontSize = 17.sp,
                    fontWeight = FontWeight.Medium,
                )
            }
        }
        // The remove icon needs an editable group and a member other than the current user, so no
        // user is offered a remove icon on their own row.
        if (isEditable && !item.isCurrentUser) {
            Icon(
                painter = painterResource(id = R.drawable.ic_delete),
                contentDescription = "Remove",
                modifier = Modifier
                    .size(24.dp)
                    .clickable { onDeleteClick(item) },
                tint = Color(0xFFFF3B30),
            )
        }
    }
}
