/*
 * Renders a screen for starting a group. It shows a header with a back button and a search field,
 * then one of three bodies chosen from MelsaDexUiState, with a loading overlay on top. Every user
 * interaction becomes a CreateGroupEvent passed to the single action callback. These functions
 * keep no state of their own, so the query and results on screen come only from the state passed
 * in. A query change is reported upward, and the body switches only when a new state arrives.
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
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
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
import com.calvelia.nfresponder.apis.features.zenbelor.presentation.CreateGroupEvent
import zenbelor.ui.components.SearchBar
import zenbelor.ui.components.SearchField
import zenbelor.ui.components.UserSearchResultRow
import zenbelor.ui.components.UserUiModel
import app.resources.formatResource
import app.melsadex.MelsaDexUiState
import compose.components.LoadingView

@Composable
fun MelsaDexContent(
    state: MelsaDexUiState,
    action: (CreateGroupEvent) -> Unit
) {
    // Box stacks its children, so LoadingView, emitted after the Column, draws over it while
    // isLoading is true. safeDrawing insets keep everything clear of system bars and cutouts.
    Box(
        modifier = Modifier.windowInsetsPadding(WindowInsets.safeDrawing),
        contentAlignment = Alignment.CenterStart
    ) {
        Column {
            Header(action)
            // The branches are checked in order. An empty query shows the create-group entry and
            // the empty-state message even if searchResults still holds items. A non-empty query
            // with no results shows the no-results message, and anything else shows the list. For
            // example, query "a" with zero results takes the second branch.
            if(state.searchQuery.isEmpty()) {
                CreateGroupSection(action)
                NoSearchQueryContent()
            }else if(state.searchResults.isEmpty()) {
                NoResultsContent(state.searchQuery)
            }else {
                SearchResultContent(state.searchResults, action)
            }
        }
        // Loading overlay is drawn above the column
        if (state.isLoading) {
            LoadingView()
        }
    }
}

/**
 * The ColumnScope receiver means this can only be called inside a column, as MelsaDexContent does.
 * It lays out a full-width tappable row followed by a 1 dp divider.
 */
@Composable
private fun ColumnScope.CreateGroupSection(action: (CreateGroupEvent) -> Unit) {
    // Tapping anywhere in the padded row sends OnCreateGroupClicked. With a null indication there
    // is no ripple or pressed feedback.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            // Clickable without interaction source or indication
            .clickable(
                interactionSource = null,
                indication = null,
                onClick = { action(CreateGroupEvent.OnCreateGroupClicked) }
            )
            .padding(16.dp),
        horizontalArrangement = Arrangement.spacedBy(16.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(
            modifier = Modifier
                .size(56.dp)
                .background(Color(0xFF00658E), CircleShape),
            contentAlignment = Alignment.Center
        ) {
            Icon(
                painter = painterResource(R.drawable.ic_add_tealish_24dp),
                contentDescription = "Chevron",
                modifier = Modifier.size(24.dp),
                tint = Color.White
            )
        }

        // weight(1f) gives the label the width left after the 56 dp circle, the 24 dp chevron and
        // the two 16 dp gaps. This pushes the chevron to the trailing edge.
        Text(
            text = formatResource(R.string.ad_hoc_group_create_new_group),
            modifier = Modifier.weight(1f),
            color = Color(0xFF686868),
            fontSize = 17.sp,
            fontWeight = FontWeight.Bold
        )

        Icon(
            painter = painterResource(R.drawable.ic_arrow_right),
            contentDescription = "Chevron",
            modifier = Modifier.size(24.dp),
            tint = Color(0xFF636363)
        )
    }
    Spacer(
        modifier = Modifier
            .height(1.dp)
            .fillMaxWidth()
            .background(Color(0xFFF2F2F8))
    )
}

@Composable
private fun Header(action: (CreateGroupEvent) -> Unit) {
    Column {
        SearchBar { action(CreateGroupEvent.OnBackClicked) }

        // Each text change dispatches OnSearchQueryChanged carrying the whole query. How the state
        // changes in response is up to the receiver of action.
        SearchField(
            searchTextPlaceholder = formatResource(R.string.ad_hoc_group_search_placeholder),
            onSearchQueryChanged = { query ->
                action(CreateGroupEvent.OnSearchQueryChanged(query))
            }
        )

        Spacer(
            modifier = Modifier
                .height(1.dp)
                .fillMaxWidth()
                .background(Color(0xFFF2F2F8))
        )
    }
}

@Composable
private fun NoResultsContent(searchQuery: String) {
    // Inside the parent Column, fillMaxSize takes only the height left below the header. The
    // message is centered in that remaining area.
    Box(
        modifier = Modifier
            .fillMaxSize(),
        contentAlignment = Alignment.Center
    ) {
        // The query is passed as a format argument so the message can include what was searched.
        Text(
            text = formatResource(R.string.ad_hoc_group_search_no_results_message,searchQuery),
            color = Color(0xFF686868),
            fontSize = 19.sp,
            fontWeight = FontWeight.Normal,
            textAlign = TextAlign.Center
        )
    }
}
@Composable
private fun NoSearchQueryContent() {
    Box(
        modifier = Modifier
            .fillMaxSize(),
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = formatResource(R.string.ad_hoc_group_empty_state_message),
            color = Color(0xFF686868),
            fontSize = 19.sp,
            fontWeight = FontWeight.Normal,
            textAlign = TextAlign.Center
        )
    }
}

@Composable
private fun SearchResultContent(
    searchResult: List<UserUiModel>,
    action: (CreateGroupEvent) -> Unit
) {
    LazyColumn(
        modifier = Modifier.fillMaxSize()
    ) {
        // Each user gets a row followed by a divider. Tapping a row sends OnNameClicked with that
        // user's model. No key is given, so items are identified by position in the list.
        items(searchResult) { user ->
            Column {
                UserSearchResultRow(item = user,
                    onClick = { action(CreateGroupEvent.OnNameClicked(user)) })
                Spacer(
                    modifier = Modifier
                        .height(1.dp)
                        .fillMaxWidth()
                        .background(Color(0xFFF2F2F8))
                )
            }
        }
    }
}
