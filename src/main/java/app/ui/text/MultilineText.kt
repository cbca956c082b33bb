package app.ui.text

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.sp
import theme.TextColor

/**
 * Read-only text that wraps onto as many lines as it needs, e.g. a long user name.
 */
@Composable
fun MultilineText(text: String, modifier: Modifier = Modifier) {
    Text(
        text = text,
        modifier = modifier.fillMaxWidth(),
        color = TextColor,
        fontSize = 16.sp,
        softWrap = true,
    )
}
