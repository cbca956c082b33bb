/*
 * Builds the asset details screen in Compose from an AssetDetailsState snapshot and reports every
 * user intent through one action callback instead of changing that state itself.
 * AssetDetailsContent stacks a top bar, a name row with an overflow menu, and a tab strip whose
 * selection decides which tab composable and which slice of state are shown, with a loading view
 * layered over everything. Only the menu's open flag, the menu's anchor offset and the selected
 * tab live in remembered local state. Everything else is read from the state object, so the screen
 * changes only when the caller passes a new one.
 */
package com.calvelia.nfresponder.apis.features.asset.assetdetails.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.AlertDialog
import androidx.compose.material.Button
import androidx.compose.material.Divider
import androidx.compose.material.DropdownMenu
import androidx.compose.material.DropdownMenuItem
import androidx.compose.material.Icon
import androidx.compose.material.Tab
import androidx.compose.material.TabRow
import androidx.compose.material.TabRowDefaults
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calvelia.nfresponder.apis.R
import compose.components.LoadingView
import assetdetails.links.ui.AssetDetailsLinksTab
import assetdetails.links.ui.AssetDetailsTab
import com.calvelia.nfresponder.apis.features.asset.assetdetails.presentation.AssetDetailsAction
import com.calvelia.nfresponder.apis.features.asset.assetdetails.presentation.AssetDetailsState
import com.calvelia.nfresponder.apis.features.asset.assetdetails.ui.tabs.AssetDetailsGalleryTab
import com.calvelia.nfresponder.apis.features.asset.assetdetails.ui.tabs.AssetDetailsLogTab

@Composable
internal fun AssetDetailsContent(
    state: AssetDetailsState,
    action: (AssetDetailsAction) -> Unit
) {
    // Inset padding keeps content clear of system bars and cutouts; because Box stacks its
    // children in order, the LoadingView added after the Column is drawn on top of it.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .windowInsetsPadding(WindowInsets.Companion.safeDrawing)
    ) {
        Column(
            modifier = Modifier
                .background(Color.White),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // The back icon only emits Close; leaving the screen is up to whoever handles the
            // action.
            TopBar { action(AssetDetailsAction.Close) }
            Divider(
                color = Color(0xFFF2F2F8),
                thickness = 1.dp
            )
            NameRow(state, action)
            // Tabs comes last in the Column, so the fillMaxSize box inside TabContent takes
            // whatever height is left below the name row.
            Tabs(state, action)
        }
        // The Column stays composed under the overlay, so tab state and the selected tab survive a
        // loading phase.
        if (state.isLoading) {
            LoadingView()
        }
    }
}

@Composable
private fun TopBar(onBack: () -> Unit) {
    // Vertical padding, then full width, then horizontal padding: the row spans the whole width
    // while its children sit 16dp in from each edge.
    Row(
        modifier = Modifier
            .padding(vertical = 10.dp)
            .fillMaxWidth()
            .padding(horizontal = 16.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Passing null for both interactionSource and indication makes the back icon respond to
        // taps without a ripple.
        Icon(
            painter = painterResource(id = R.drawable.ic_navigation_open),
            contentDescription = stringResource(id = R.string.backTitle),
            modifier = Modifier
                .size(24.dp)
                .clickable(interactionSource = null, indication = null) { onBack() },
            tint = Color.DarkGray
        )
        Spacer(Modifier.width(16.dp))
        Text(
            text = stringResource(id = R.string.person_lookup_asset),
            color = Color(0xFF00A6D0),
            fontSize = 18.sp,
            fontWeight = FontWeight.Medium
        )
    }
}

@Composable
private fun NameRow(state: AssetDetailsState, action: (AssetDetailsAction) -> Unit) {
    // Plain remember keeps these values across recompositions only; they are not saved, so after a
    // configuration change the menu starts closed and anchored at zero.
    var showDropDown = remember { mutableStateOf(false) }
    var coordinates: MutableState<DpOffset> = remember { mutableStateOf(DpOffset.Zero) }

    Box {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 24.dp, vertical = 16.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(
                painter = painterResource(id = R.drawable.ic_person_black_24dp),
                contentDescription = null,
                modifier = Modifier.size(32.dp),
                tint = Color(0xFF016390)
            )
            Column(
                modifier = Modifier
                    .padding(start = 8.dp)
                    .weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Text(
                    text = state.name,
                    color = Color.Black,
                    fontSize = 24.sp,
                    fontWeight = FontWeight.Bold
                )
                Text(
                    text = stringResource(id = R.string.person_lookup_person),
                    color = Color(0xFF686868),
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Medium
                )
            }
            Icon(
                painter = painterResource(id = R.drawable.ic_channel_item_more_menu),
                modifier = Modifier
                    .size(32.dp)
                    .pointerInput(true) {
                        // The press position arrives in pixels relative to the icon and is
                        // converted with the current density, e.g. a press at (20px, 30px) at
                        // density 2 stores DpOffset(10dp, 15dp).
                        detectTapGestures(
                            // Remember where the press happened to anchor the menu there
                            onPress = {
                                coordinates.value =
                                    DpOffset(
                                        it.x.toDp(),
                                        it.y.toDp()
                                    )
                                showDropDown.value = showDropDown.value == false
                            }
                        )
                    },
                contentDescription = null,
                tint = Color(0xFF29A3CC)
            )
        }
        // The stored press point is moved 40dp up and left, so a press at (10dp, 15dp) gives a
        // menu offset of (-30dp, -25dp) relative to this Box.
        DropdownMenu(
            expanded = showDropDown.value,
            onDismissRequest = { showDropDown.value = false },
            offset = coordinates.value.copy(
                x = coordinates.value.x - 40.dp,
                y = coordinates.value.y - 40.dp
            )
        ) {
            // Each item sends its action and then clears the flag, so the menu never stays open
            // after a choice.
            DropdownMenuItem(
                onClick = {
                    action(AssetDetailsAction.MenuFirst)
                    showDropDown.value = false
                },
                content = { Text(text = stringResource(id = R.string.assetLookupNewIncident)) },
            )
            DropdownMenuItem(
                onClick = {
                    action(AssetDetailsAction.MenuSecond)
                    showDropDown.value = false
                },
                content = { Text(text = stringResource(id = R.string.assetLookupLogAsset)) },
            )
        }
    }
    // The dialog is shown for as long as the state flag is set; dismissing it only sends Menu, so
    // the handler must clear shouldShowErrorDialog or the dialog comes back on the next
    // recomposition.
    if (state.shouldShowErrorDialog) {
        ErrorDialog { action(AssetDetailsAction.Menu) }
    }
}

/**
 * Both ways out, the confirm button and a tap outside or back press, call the same onDismiss.
 */
@Composable
private fun ErrorDialog(onDismiss: () -> Unit = {}) {
    AlertDialog(
        onDismissRequest = { onDismiss() },
        confirmButton = {
            Button(onClick = { onDismiss() }) {
            }
        },
        title = { },
        text = { },
    )
}

@Composable
private fun Tabs(state: AssetDetailsState, action: (AssetDetailsAction) -> Unit) {
    // The selected tab is local UI state that starts on DETAILS and is not part of
    // AssetDetailsState, so the action handler never learns which tab is visible.
    var selectedTab = remember { mutableStateOf(TabType.DETAILS) }
    Column(
        Modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // The strip index and the indicator both come from the position in TabType.entries, which
        // keeps the highlighted tab and the underline in step.
        TabRow(
            selectedTabIndex = TabType.entries.indexOf(selectedTab.value),
            backgroundColor = Color.White,
            indicator = { tabPositions ->
                Box(
                    modifier = with(TabRowDefaults) {
                        // tabIndicatorOffset sizes and slides the bar to the selected tab's
                        // bounds; 24dp of inner padding narrows it, giving a 3dp bar with rounded
                        // top corners only.
                        Modifier
                            .tabIndicatorOffset(tabPositions[TabType.entries.indexOf(selectedTab.value)])
                            .padding(horizontal = 24.dp)
                            .height(3.dp)
                            .clip(
                                RoundedCornerShape(
                                    topStart = 10.dp,
                                    topEnd = 10.dp,
                                    bottomStart = 0.dp,
                                    bottomEnd = 0.dp
                                )
                            )
                            .background(Color(0xFF00658E))
                    }
                )
            }
        ) {
            // Tabs are created in enum declaration order, so reordering the enum entries reorders
            // the strip and changes the index each tab maps to.
            TabType.entries.forEach { type ->
                Tab(
                    selected = selectedTab.value == type,
                    onClick = { selectedTab.value = type },
                    text = { Text(text = type.getTabTitle(), maxLines = 1) },
                    icon = {
                        Icon(
                            painter = painterResource(id = type.getTabIconId()),
                            modifier = Modifier.size(24.dp),
                            contentDescription = null,
                        )
                    },
                    selectedContentColor = Color(0xFF00658E),
                    unselectedContentColor = Color(0xFF41484D),
                )
            }
        }
        // Only the selected tab's content is composed; switching tabs drops the previous tab's
        // composition and any state remembered inside it.
        TabContent(selectedTab.value, state, action)
    }
}

@Composable
private fun TabContent(
    type: TabType,
    state: AssetDetailsState,
    action: (AssetDetailsAction) -> Unit
) {
    Box(
        Modifier
            .fillMaxSize()
    ) {
        // Each tab gets its own slice of the screen state, but all tabs share the one action
        // callback.
        when (type) {
            TabType.DETAILS -> AssetDetailsTab(state.detailsTabState, action)
            TabType.LINKS -> AssetDetailsLinksTab(state.linksTabState, action)
            TabType.GALLERY -> AssetDetailsGalleryTab(state.galleryTabState, action)
            TabType.LOG -> AssetDetailsLogTab(state.logTabState, action)
        }
    }
}

/**
 * Because this when is used as an expression, it must cover every TabType entry, so a new entry
 * will not compile until it is given an icon here.
 */
private fun TabType.getTabIconId() = when (this) {
    TabType.DETAILS -> R.drawable.ic_id_card
    TabType.LINKS -> R.drawable.ic_graph
    TabType.GALLERY -> R.drawable.ic_gallery_filter
    TabType.LOG -> R.drawable.ic_assignment
}

/**
 * Marked Composable because stringResource reads resources from the composition, so titles follow
 * the current locale.
 */
@Composable
private fun TabType.getTabTitle() = when (this) {
    TabType.DETAILS -> stringResource(id = R.string.person_lookup_asset_details_tab_details)
    TabType.LINKS -> stringResource(id = R.string.person_lookup_asset_details_tab_links)
    TabType.GALLERY -> stringResource(id = R.string.person_lookup_asset_details_tab_gallery)
    TabType.LOG -> stringResource(id = R.string.person_lookup_asset_details_tab_log)
}
