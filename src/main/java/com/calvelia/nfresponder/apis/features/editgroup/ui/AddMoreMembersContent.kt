/*
 * Builds the screen for adding members to a group: a top bar, a search field, a strip of already
 * selected people, and then either a no-results message or a list of matching users, with a
 * loading overlay on top. Nothing here holds state; everything is redrawn from EditGroupUiState.
 * Each tap or query change becomes an EditGroupEvent passed to the single action callback. The
 * private helpers receive only plain values and callbacks, so only AddMoreMembersContent knows
 * about EditGroupEvent.
 */
package com.calvelia.nfresponder.apis.features.editgroup.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.Icon
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.applanga.android.stringResource
import com.calvelia.nfresponder.apis.R
import app.resources.formatResource
import compose.components.LoadingView
import com.calvelia.nfresponder.apis.features.zenbelor.ui.components.SelectedPeopleRow
import zenbelor.ui.components.SearchField
import zenbelor.ui.components.UserSearchResultRow
import zenbelor.ui.components.UserUiModel
import com.calvelia.nfresponder.apis.features.editgroup.presentation.EditGroupEvent
import com.calvelia.nfresponder.apis.features.editgroup.presentation.EditGroupUiState

@Composable
fun AddMoreMembersContent(
    state: EditGroupUiState,
    action: (EditGroupEvent) -> Unit,
) {
    // A Box stacks its children in order, so the LoadingView added after the Column is drawn over
    // the whole screen instead of below it.
    Box(modifier = Modifier.fillMaxSize()) {
        Column {
            // Back is only reported as BackClicked; whoever handles action decides what leaving
            // the screen means.
            TopBar(onBack = { action(EditGroupEvent.BackClicked) })
            // Each edit is sent as SearchQueryChanged, while the lists below are read from state
            // rather than from the field.
            SearchField(
                searchTextPlaceholder = formatResource(R.string.ad_hoc_group_search_placeholder),
                onSearchQueryChanged = { action(EditGroupEvent.SearchQueryChanged(it)) },
            )
            // Shows state.members and sends NameRemoveClicked with the user whose entry was
            // tapped.
            SelectedPeopleList(
                list = state.members,
                onRemove = { action(EditGroupEvent.NameRemoveClicked(it)) },
            )
            // The message needs both an empty result list and a non-empty query. With an empty
            // query and no results, the else branch draws an empty list, so a cleared field shows
            // a blank area rather than the message.
            if (state.searchResults.isEmpty() && state.searchQuery.isNotEmpty()) {
                NoResultsContent(state.searchQuery)
            } else {
                SearchResultContent(
                    list = state.searchResults,
                    onPick = { action(EditGroupEvent.AddMemberClicked(it)) },
                )
            }
            SearchResultContent(
                list = state.searchResults,
                onPick = { action(EditGroupEvent.AddMemberClicked(it)) },
            )
        }

        // Drawn last in the Box so it covers the content for as long as isLoading is true.
        if (state.isLoading) LoadingView()
    }
}

@Composable
private fun NoResultsContent(searchQuery: String) {
    // Filling the space and centring the content places the message in the middle of the area
    // below the search controls.
    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.Center,
    ) {
        // The current query is passed as a format argument, so the message repeats what the user
        // typed.
        Text(
            text = formatResource(
                id = R.string.ad_hoc_group_search_no_results_message,
                searchQuery,
            ),
            color = Color(0xFF686868),
            fontSize = 19.sp,
            fontWeight = FontWeight.Medium,
            textAlign = TextAlign.Center,
        )
    }
}

@Composable
private fun SearchResultContent(
    list: List<UserUiModel>,
    onPick: (UserUiModel) -> Unit,
) {
    // LazyColumn only composes the rows that are on screen, so long result lists stay cheap to
    // draw.
    LazyColumn(modifier = Modifier.fillMaxSize()) {
        items(list) { user ->
            Column {
                UserSearchResultRow(
                    item = user,
                    onClick = { onPick(user) },
                )
                // This 1dp tinted spacer acts as a divider under every row, including the last
                // one.
                Spacer(
                    modifier = Modifier
                        .height(1.dp)
                        .fillMaxWidth()
                        .background(Color(0xFFF2F2F8)),
                )
            }
        }
    }
}

@Composable
private fun SelectedPeopleList(
    list: List<UserUiModel>,
    onRemove: (UserUiModel) -> Unit,
) {
    // When the list is empty nothing is composed at all, so the header text disappears together
    // with the row.
    if (list.isNotEmpty()) {
        Column {
            Text(
                text = stringResource(R.string.edit_group_selected_people),
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = 32.dp, top = 16.dp),
                color = Color(0x993C3C43),
                fontSize = 13.sp,
                fontWeight = FontWeight.Medium,
            )
            SelectedPeopleRow(list, { onRemove(it) })
        }
    }
}

@Composable
private fun TopBar(onBack: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(
                horizontal = 16.dp,
                vertical = 10.dp,
            ),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Passing null for both interactionSource and indication makes the icon clickable without
        // any ripple or press feedback.
        Icon(
            painter = painterResource(id = R.drawable.ic_navigation_open),
            contentDescription = "Back",
            modifier = Modifier
                .size(24.dp)
                .clickable(interactionSource = null, indication = null, onClick = onBack),
            tint = Color.Unspecified,
        )
        Spacer(modifier = Modifier.width(16.dp))
        // weight(1f) lets the title take all the row width left after the icon and the 16dp
        // spacer.
        Text(
            text = stringResource(R.string.ad_hoc_group),
            modifier = Modifier.weight(1f),
            color = Color(0xFF00A6D0),
            fontSize = 18.sp,
            fontWeight = FontWeight.Medium,
        )
    }
}
