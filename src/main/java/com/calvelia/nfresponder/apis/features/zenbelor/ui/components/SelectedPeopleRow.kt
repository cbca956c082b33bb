/*
 * Renders the given users as a horizontally scrolling strip, each shown as a circular initials
 * avatar with a red remove badge and a one-line first-name label beneath it. A tap anywhere on the
 * avatar-and-badge box passes that user to onRemoveClicked. The composable keeps no state of its
 * own, so a user disappears only once the caller drops them from selectedUsers and this is
 * recomposed. The label width and the avatar size are both 56 dp, which keeps each name centred
 * under its circle.
 */
package com.calvelia.nfresponder.apis.features.zenbelor.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Icon
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calvelia.nfresponder.apis.R
import zenbelor.ui.components.UserUiModel

/**
 * Row showing the currently selected people with avatars + labels.
 */
@Composable
fun SelectedPeopleRow(
    selectedUsers: List<UserUiModel>,
    onRemoveClicked: (UserUiModel) -> Unit,
) {
    // Modifier order matters here: the first padding sets margins outside the grey rounded
    // background, and the second padding insets the items vertically inside it. The horizontal
    // contentPadding scrolls with the items instead of clipping them at the edges.
    LazyRow(
        modifier =
            Modifier
                .fillMaxWidth()
                .padding(start = 16.dp, top = 8.dp, end = 16.dp, bottom = 8.dp)
                .background(Color(0xFFF0F0F0), RoundedCornerShape(10.dp))
                .padding(vertical = 8.dp),
        contentPadding = PaddingValues(horizontal = 16.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Each user becomes one column, in list order. An empty list leaves only the padded grey
        // strip.
        items(selectedUsers) { user ->
            Column(
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Tapping the avatar removes the user, without a ripple indication
                Box(
                    modifier = Modifier.clickable(interactionSource = null, indication = null) { onRemoveClicked(user) },
                ) {
                    // Avatar
                    Box(
                        modifier =
                            Modifier
                                .size(56.dp)
                                .background(Color(0xFFDAE8F9), CircleShape),
                        contentAlignment = Alignment.Center,
                    ) {
                        // The initials are shown exactly as the model supplies them; nothing here
                        // derives or shortens them.
                        Text(
                            text = user.initials,
                            color = Color(0xFF5076A4),
                            fontSize = 17.sp,
                            fontWeight = FontWeight.Bold,
                        )
                    }

                    // Remove badge
                    Icon(
                        painter = painterResource(id = R.drawable.ic_remove_filled),
                        contentDescription = "Remove user",
                        modifier =
                            Modifier
                                .size(24.dp)
                                .align(Alignment.TopEnd),
                        tint = Color(0xFFFF3B30),
                    )
                }

                // Only the text before the first space is shown, so "Ana Maria Lopez" becomes
                // "Ana". A name with no space is shown whole, and an empty name gives empty text,
                // because split always returns at least one element. Long first names are cut with
                // an ellipsis at the 56 dp width.
                Text(
                    text = user.name.split(' ').first(),
                    modifier = Modifier.width(56.dp),
                    color = Color(0xFF686868),
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Medium,
                    textAlign = TextAlign.Center,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
            }
        }
    }
}
