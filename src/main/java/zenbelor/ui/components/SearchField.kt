package zenbelor.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.material.LocalTextStyle
import androidx.compose.material.Text
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.calvelia.nfresponder.apis.R

import kotlinx.coroutines.FlowPreview

/**
 * A Composable search input field that allows the user to type a query.
 *
 * This field manages its own internal query state and notifies the parent
 * of every change by invoking [onSearchQueryChanged].
 *
 * State managed internally:
 * - The current input query string
 * - Focus state (used to conditionally show the placeholder)
 *
 * Behavior:
 * - Typing updates the query and invokes the callback
 * - Placeholder is shown only if unfocused and query is empty
 * - Clear (X) button appears when query is non-empty
 *
 * @param searchTextPlaceholder Placeholder shown when input is empty and unfocused.
 * @param onSearchQueryChanged Callback invoked when the query changes.
 */
@FlowPreview
@Composable
fun SearchField(
    searchTextPlaceholder: String,
    onSearchQueryChanged: (String) -> Unit
) {
    // rememberSaveable keeps the typed query across configuration changes. Focus and the requester
    // are plain remember, since focus is not restored anyway.
    val query = rememberSaveable { mutableStateOf("") }
    val isFocused = remember { mutableStateOf(false) }
    val focusRequester = remember { FocusRequester() }

    // The first padding sits outside the grey background as a margin, and the second sits inside
    // it. Tapping anywhere in the pill, icon included, moves focus to the text field, with no
    // ripple.
    Row(
        modifier = Modifier
            .padding(horizontal = 16.dp, vertical = 8.dp)
            .fillMaxWidth(fraction = 1f)
            .height(36.dp)
            .background(
                color = Color(0xFFF0F0F0),
                shape = RoundedCornerShape(10.dp)
            )
            .padding(horizontal = 8.dp)
            .clickable(interactionSource = null, indication = null) { focusRequester.requestFocus() },
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(
            painter = painterResource(R.drawable.ic_search),
            contentDescription = "Search Icon",
            modifier = Modifier.size(24.dp),
            tint = Color(0xFF838387)
        )

        // weight(1f) takes the width left after the icon, which keeps the clear button at the end.
        Box(modifier = Modifier
            .padding(start = 8.dp)
            .weight(1f)) {
            // The field is controlled. onValueChange must write query, or typed characters are
            // dropped on the next recomposition. The parent is told on every keystroke.
            BasicTextField(
                value = query.value,
                onValueChange = {
                    query.value = it
                    onSearchQueryChanged(it)
                },
                singleLine = true,
                textStyle = LocalTextStyle.current.copy(
                    fontSize = 17.sp,
                    color = Color.Black
                ),
                modifier = Modifier
                    .focusRequester(focusRequester)
                    .onFocusChanged { isFocused.value = it.isFocused },
            )

            // BasicTextField has no placeholder, so this Text is drawn over it in the same Box. It
            // hides on focus even while empty, so it never sits on top of the cursor.
            if (query.value.isEmpty() && !isFocused.value) {
                Text(
                    text = searchTextPlaceholder,
                    color = Color(0x993C3C43),
                    fontSize = 17.sp
                )
            }
        }

        // Clearing resets the local query and invokes onSearchQueryChanged with the empty query.
        if (query.value.isNotEmpty()) {
            IconButton(
                onClick = {
                    query.value = ""
                    onSearchQueryChanged("")
                },
                modifier = Modifier.size(24.dp),
            ) {
                Icon(
                    imageVector = Icons.Default.Close,
                    contentDescription = "Clear search",
                )
            }
        }
    }
}
