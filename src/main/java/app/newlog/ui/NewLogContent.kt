/*
 * Draws the screen for writing a new log entry about an asset and turns user input into
 * NewLogAction events. NewLogContent reads NewLogUiState and passes the single action callback
 * down to each row. It keeps no state of its own: the comment field shows state.logComment, so
 * typed text appears only after the caller handles MessageChangedAction and supplies the new
 * state. While state.isLoading is true, a loading view is drawn over the whole form.
 */
package app.newlog.ui

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.Button
import androidx.compose.material.ButtonDefaults
import androidx.compose.material.Divider
import androidx.compose.material.Icon
import androidx.compose.material.LocalTextStyle
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.newlog.NewLogUiState
import com.calvelia.nfresponder.apis.R
import com.calvelia.nfresponder.apis.features.asset.newlog.presentation.NewLogAction
import compose.components.LoadingView


@Composable
fun NewLogContent(state: NewLogUiState, action: (NewLogAction) -> Unit) {
    // The Box lets LoadingView be stacked on top of the form. It is declared after the Column, so
    // it is drawn above it.
    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.TopStart
    ) {
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Back only emits NewLogAction.Back. Leaving the screen is up to whoever handles the
            // action.
            TopBar(
                onBackIconClick = { action(NewLogAction.Back) },
            )
            Divider(color = Color(0xFFF2F2F8), thickness = 1.dp)

            NameRow(state.assetName)

            // The weight gives this scrolling area whatever height is left after the top bar,
            // divider, name row and buttons. This keeps the buttons pinned below it. It also gives
            // verticalScroll the bounded height it needs.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .verticalScroll(state = rememberScrollState()),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // Each accepted edit is wrapped in MessageChangedAction. The field then redraws
                // with the logComment value that comes back in the state.
                AssetReportRow(state.logComment) { action(NewLogAction.MessageChangedAction(it)) }
            }
            ButtonsRow(action)
        }
        // The overlay is not shown while isLoading is false. The form underneath stays composed in
        // both cases.
        if (state.isLoading) {
            LoadingView()
        }
    }
}

@Composable
private fun TopBar(onBackIconClick: () -> Unit) {
    Row(
        modifier = Modifier
            .padding(vertical = 10.dp)
            .fillMaxWidth()
            .padding(horizontal = 16.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Passing null for both the interaction source and the indication makes the icon clickable
        // with no ripple or pressed effect.
        Icon(
            modifier = Modifier
                .size(24.dp)
                .clickable(interactionSource = null, indication = null) { onBackIconClick.invoke() },
            painter = painterResource(id = R.drawable.ic_navigation_open),
            contentDescription = stringResource(id = R.string.backTitle),
            tint = Color.Gray,
        )
        Spacer(modifier = Modifier.width(16.dp))

        Text(
            text = stringResource(id = R.string.new_log_screen_title),
            color = Color(0xFF00A6D0),
            fontWeight = FontWeight.Normal,
            fontSize = 18.sp,
        )
    }
}

@Composable
private fun NameRow(assetName: String) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 24.dp, vertical = 16.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // A null contentDescription treats the icon as decorative, so accessibility services read
        // only the asset name next to it.
        Icon(
            modifier = Modifier.size(32.dp),
            painter = painterResource(id = R.drawable.ic_person_black_24dp),
            contentDescription = null,
            tint = Color(0xFF016390)
        )
        Text(
            text = assetName,
            color = Color.Black,
            fontWeight = FontWeight.Medium,
            fontSize = 24.sp,
        )
    }
}

@Composable
private fun AssetReportRow(comment: String, onTextChanged: (String) -> Unit) {
    // The padding comes before and after the border. The first padding is the margin outside the
    // outline, and the second is the space between the outline and the text.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 8.dp)
            .border(
                width = 1.dp,
                color = Color(0xFF71787E),
                shape = RoundedCornerShape(size = 4.dp)
            )
            .padding(16.dp),
        contentAlignment = Alignment.TopStart
    ) {
        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The weight lets the text field take the full width of the Row. minLines = 7 keeps it
            // at least seven lines tall, even when empty.
            BasicTextField(
                modifier = Modifier.weight(1f),
                value = comment,
                onValueChange = { text ->
                    // Input of 800 characters or more is ignored
                    if (text.length < 800) {
                        // Edits that are too long are dropped as a whole, not cut short. Because
                        // value stays bound to comment, the field keeps its old text. For example,
                        // pasting text that would make the length 800 leaves the previous text
                        // unchanged, while a result of 799 characters is forwarded.
                        onTextChanged.invoke(text)
                    }
                },
                textStyle = LocalTextStyle.current.copy(
                    color = Color(0xFF41484D),
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Normal
                ),
                minLines = 7,
                decorationBox = {
                    if (comment.isEmpty()) {
                        // The placeholder is shown only while the committed comment is empty. The
                        // inner text field (`it`) is still invoked after it, so the cursor and the
                        // input stay active.
                        Text(
                            text = stringResource(id = R.string.new_log_message_placeholder),
                            color = Color(0xFF41484D),
                            fontSize = 16.sp,
                            fontWeight = FontWeight.Normal
                        )
                    }
                    it.invoke()
                }
            )
        }
    }
}

@Composable
private fun ButtonsRow(action: (NewLogAction) -> Unit) {
    // ButtonsRow emits two composables with no wrapper, so the parent Column stacks Save above
    // Cancel. Both buttons send actions without checking whether the comment is empty.
    Button(
        onClick = { action(NewLogAction.SaveAction) },
        modifier = Modifier
            .fillMaxWidth()
            .padding(24.dp),
        shape = RoundedCornerShape(10.dp),
        colors = ButtonDefaults.buttonColors(backgroundColor = Color(0xFF29A3CC)),
        content = {
            Text(
                text = stringResource(R.string.save_button),
                color = Color(0xFFffffff),
                fontWeight = FontWeight.Normal,
                fontSize = 16.sp,
            )
        }
    )
    // Cancel leaves out top padding, so it sits directly under Save's 24 dp bottom padding.
    TextButton(
        onClick = { action(NewLogAction.CancelAction) },
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 24.dp, end = 24.dp, bottom = 24.dp),
        shape = RoundedCornerShape(10.dp),
        content = {
            Text(
                text = stringResource(R.string.cancel_button),
                color = Color(0xFF3167E1),
                fontWeight = FontWeight.Normal,
                fontSize = 16.sp,
            )
        }
    )
}
