/*
 * Renders a screen for choosing people for an ad hoc group. The screen has a header with back and
 * Next controls and a search field, a strip of already-selected people, and a body that depends on
 * the search state. CreateGroupContent reads a CreateGroupUiState and builds everything from it.
 * The private composables keep no state of their own, and user actions leave only as MelsaDexEvent
 * values through the single callback. New query text, results and selections arrive as a fresh
 * state, so the screen always shows what the caller last supplied.
 */
package com.calvelia.nfresponder.apis.features.zenbelor.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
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
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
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

import com.calvelia.nfresponder.apis.R
import com.calvelia.nfresponder.apis.features.zenbelor.presentation.MelsaDexEvent
import com.calvelia.nfresponder.apis.features.zenbelor.presentation.CreateGroupUiState
import com.calvelia.nfresponder.apis.features.zenbelor.ui.components.SelectedPeopleRow

import compose.components.LoadingView
import zenbelor.ui.components.SearchField
import zenbelor.ui.components.UserSearchResultRow
import zenbelor.ui.components.UserUiModel
import app.resources.formatResource

/**
 * Next is shown only while at least one person is selected, so this bar cannot send NextClicked
 * with an empty selection.
 */
@Composable
private fun TopBar(hasSelectedPeople: Boolean, onEvent: (MelsaDexEvent) -> Unit) {
    Row(
        modifier = Modifier
            .padding(top = 10.dp)
            .fillMaxWidth()
            .padding(horizontal = 16.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Color.Unspecified as tint keeps the drawable's own colors instead of recoloring it with
        // the content color.
        Icon(painter = painterResource(R.drawable.ic_navigation_open),
            contentDescription = "Back",
            tint = Color.Unspecified,
            modifier = Modifier
                .size(24.dp)
                .clickable { onEvent(MelsaDexEvent.BackClicked) })
        Spacer(Modifier.width(16.dp))
        Text(
            text = formatResource(R.string.ad_hoc_group),
            fontWeight = FontWeight.Bold,
            color = Color(0xFF00A6D0),
            modifier = Modifier.weight(1f),
            fontSize = 18.sp
        )
        if (hasSelectedPeople) {
            Text(text = "Next",
                fontWeight = FontWeight.Bold,
                color = Color(0xFF00A6D0),
                modifier = Modifier.clickable { onEvent(MelsaDexEvent.NextClicked) },
                fontSize = 18.sp
            )
        }
    }
}

@Composable
fun CreateGroupContent(state: CreateGroupUiState, action: (MelsaDexEvent) -> Unit) {
    // The safeDrawing inset padding keeps content clear of system bars and cutouts. The Box lets
    // the loading view be drawn over the Column.
    Box(
        modifier = Modifier.windowInsetsPadding(WindowInsets.safeDrawing)
    ) {
        Column {
            Header(state.selectedPeople.isNotEmpty(), action)
            SelectedPeopleList(state.selectedPeople, action)
            // The query is checked before the results, so an empty query shows the prompt even if
            // stale results remain. For example, query "" shows the prompt, "ann" with no results
            // shows the no-results message, and "ann" with results shows the list.
            when {
                state.searchQuery.isEmpty() -> NoSearchQueryContent()

                state.searchResults.isEmpty() ->
                    NoResultsContent(query = state.searchQuery)

                else ->
                    SearchResultContent(state.searchResults, action)
            }
        }

        // Because it comes after the Column in the same Box, the loading view stacks on top of the
        // content while the content stays composed underneath.
        if (state.isLoading) LoadingView()
    }
}
@Composable
private fun Header(hasSelectedPeople: Boolean, onEvent: (MelsaDexEvent) -> Unit) {
    Column {
        TopBar(hasSelectedPeople, onEvent)
        // Only a placeholder and a change callback are passed here, and every change is forwarded
        // as SearchQueryChanged with the new text.
        SearchField(
            formatResource(R.string.ad_hoc_group_search_placeholder),
            {
                onEvent(MelsaDexEvent.SearchQueryChanged(it))
            }
        )
        // A 1dp-tall full-width Spacer with a background acts as a divider between the header and
        // the rest.
        Spacer(Modifier.height(1.dp).fillMaxWidth().background(Color(0XFFF2F2F8)))
    }
}
@Composable
private fun NoResultsContent(query: String) {
    // Filling the remaining space centers the message both ways in the area below the header.
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Text(
            text = formatResource(
                R.string.ad_hoc_group_search_no_results_message,
                query
            ),
            fontSize = 19.sp,
            fontWeight = FontWeight.Bold,
            color = Color(0XFF686868),
            textAlign = TextAlign.Center
        )
    }
}
@Composable
private fun NoSearchQueryContent() {
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Text(
            text = "Find people to begin creating your group",
            fontSize = 19.sp,
            fontWeight = FontWeight.Bold,
            color = Color(0XFF686868),
            textAlign = TextAlign.Center
        )
    }
}
@Composable
private fun SearchResultContent(list: List<UserUiModel>, onEvent: (MelsaDexEvent) -> Unit) {
    LazyColumn(modifier = Modifier.fillMaxSize()) {
        // Tapping a row sends NameClicked carrying that row's user. Whether this adds the person
        // is left to whoever handles the event.
        items(list) { user ->
            Column {
                UserSearchResultRow(
                    user,
                    {
                        onEvent(MelsaDexEvent.NameClicked(user))
                    }
                )
                // A divider follows every row, including the last one.
                Spacer(Modifier.height(1.dp).fillMaxWidth().background(Color(0XFFF2F2F8)))
            }
        }
    }
}
@Composable
private fun SelectedPeopleList(list: List<UserUiModel>, onEvent: (MelsaDexEvent) -> Unit) {
    // When the list is empty nothing is emitted at all, so the body sits directly under the
    // header.
    if (list.isNotEmpty()) {
        Column {
            Text(
                text = "SELECTED PEOPLE",
                fontWeight = FontWeight.Bold,
                color = Color(0X993C3C43),
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = 32.dp, top = 16.dp),
                fontSize = 13.sp
            )
            // The row's callback supplies the person to remove, which is forwarded as
            // NameRemoveClicked.
            SelectedPeopleRow(list) {
                onEvent(MelsaDexEvent.NameRemoveClicked(it))
            }
        }
    }
}
