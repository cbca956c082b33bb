package zenbelor.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * A Composable row representing a single user result from a search.
 *
 * Displays:
 * - A circular avatar with initials (placeholder for user image)
 * - The formatted name with the matching part highlighted
 *
 * The row is clickable and styled with padding.
 *
 * @param item The [UserUiModel] containing name, initials, and highlighted search term.
 * @param onClick Callback triggered when the user taps on the row.
 */
@Composable
fun UserSearchResultRow(
    item: UserUiModel,
    onClick: () -> Unit
) {
    // Padding comes before clickable, so the 16dp margin is outside the tap area. There is no
    // ripple.
    Row(
        modifier = Modifier
            .padding(16.dp)
            .fillMaxWidth()
            .clickable(interactionSource = null, indication = null) { onClick() },
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        Box(
            modifier = Modifier
                .size(56.dp)
                .background(Color(0xFFDAE8F9), CircleShape),
            contentAlignment = Alignment.Center
        ) {
            Text(
                text = item.initials,
                color = Color(0xFF5076A4),
                fontSize = 17.sp,
                fontWeight = FontWeight.Bold
            )
        }

        // weight(1f) gives the name the width left after the 56dp avatar and the 16dp spacing.
        Text(
            text = getNamePretty(item.name, item.highlightedPart),
            color = Color(0xFF686868),
            fontSize = 17.sp,
            modifier = Modifier.weight(1f),
            fontWeight = FontWeight.Normal
        )
    }
}

/**
 * Returns the name as an [AnnotatedString], with the [highlightedPart] (matched
 * case-insensitively) drawn in black to visually differentiate it within the full name.
 */
@Composable
private fun getNamePretty(name: String, highlightedPart: String): AnnotatedString {
    // Callers must pass a highlightedPart that occurs in name (ignoring case). The highlighted
    // span keeps name's own casing. For example, name "Anna Berg" with "ber" gives start 5 and end
    // 8, producing "Anna " plain, "Ber" black and "g" plain. An empty highlightedPart gives start
    // 0 and end 0, so nothing is black.
    return buildAnnotatedString {
        val start = name.indexOf(highlightedPart, ignoreCase = true)
        val end = start + highlightedPart.length

        append(name.substring(0, start))
        withStyle(SpanStyle(color = Color.Black)) {
            append(name.substring(start, end))
        }
        append(name.substring(end, name.length))
    }
}
