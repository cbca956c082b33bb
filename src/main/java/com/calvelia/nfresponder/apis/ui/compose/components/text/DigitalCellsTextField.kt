/*
 * Renders a code-entry field as a row of fixed-size digit cells drawn over a hidden, invisible
 * text field that receives the keyboard input. DigitalCellsTextField passes every edit to the
 * caller through onValueChange and rebuilds the cells from code.value on each recomposition. It
 * draws one DigitView2 per position. The cell whose index equals the entered length is active and
 * shows a blinking cursor instead of a digit. Focus is requested once on first layout, so the
 * numeric keyboard opens without a tap.
 */
package com.calvelia.nfresponder.apis.ui.compose.components.text

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.material.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import app.input.InputWrapper
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import theme.ActiveBorderColor
import theme.TextColor

/**
 *
 * DigitView2 component
 *
 */
@Composable
fun DigitView2(
    digit: String, isActive: Boolean, isFilled: Boolean = false, onClick: () -> Unit
) {
    val scope = rememberCoroutineScope()

    // Holds this cell's cursor glyph. Each cell keeps its own copy, and it starts empty.
    val (value, onValueChange) = remember { mutableStateOf("") }

    // Blinking cursor: toggles between "|" and "" while the cell is active
    LaunchedEffect(value, isActive) {
        // The effect restarts whenever value or isActive changes, so each toggle schedules the
        // next one and forms a blink loop. While the cell is inactive, nothing is scheduled.
        if (isActive) {
            // The job runs in the composition-bound scope rather than the effect's own scope, so
            // it is cancelled only when the cell leaves composition, not when the effect restarts.
            scope.launch {
                delay(timeMillis = 350)
                // For example, "" becomes "|" after 350 ms, which restarts the effect, and "|"
                // becomes "" another 350 ms later.
                onValueChange(
                    if (value.isEmpty()) "|" else ""
                )
            }
        }
    }

    Box(modifier = Modifier
        .clickable(
            onClick = { onClick() }
        )
        .border(
            width = 1.dp,
            color = if (isActive) ActiveBorderColor else Color.Black,
            shape = RoundedCornerShape(8.dp)
        )
        .background(
            if (isFilled) {
                Color.Transparent
            } else {
                Color.Transparent
            }, RoundedCornerShape(8.dp)
        )
        .size(38.dp, 48.dp),
        contentAlignment = Alignment.Center) {

        // Only the active cell shows the cursor glyph. Its index equals the entered length, so it
        // has no digit to hide.
        Text(text = if (!isActive) digit else value,
            color = TextColor,
            style = MaterialTheme.typography.h5)
    }
}
/**
 *
 * DigitalCellsTextField component
 *
 */
@Composable
fun DigitalCellsTextField(
    modifier: Modifier = Modifier,
    code: InputWrapper,
    length: Int,
    label: String,
    focusRequester: FocusRequester,
    onDigitClick: () -> Unit,
    onValueChange: (String) -> Unit,
    onDoneActionClick: () -> Unit,
) {
    // Remembered so the one-time focus request is not repeated on recomposition.
    var isFocused by remember { mutableStateOf(false) }

    Box(
        modifier = modifier
            .fillMaxWidth()
            .wrapContentHeight(),
    ) {
        // At 1 dp and alpha 0, the field is invisible but still focusable and still receives IME
        // input. The visible cells only mirror its value.
        TextField(
            value = code.value,
            onValueChange = { onValueChange(it) },
            modifier = Modifier
                .size(1.dp)
                .alpha(0f)
                .padding(0.dp)
                .align(Alignment.TopStart)
                .background(
                    Color.Magenta,
                )
                .onGloballyPositioned {
                    // Request focus once, the first time the field is laid out
                    if (!isFocused) {
                        focusRequester.requestFocus()
                        // Set right after the request so later layout passes, which call
                        // onGloballyPositioned again, do not request focus again.
                        isFocused = true
                    }
                }
                .focusRequester(focusRequester),
            keyboardOptions = KeyboardOptions(
                keyboardType = KeyboardType.Number,
                imeAction = ImeAction.Done
            ),
            keyboardActions = KeyboardActions(
                onDone = { onDoneActionClick() }
            )
        )
        Column(
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth(1f)
                    .padding(bottom = 16.dp),
                horizontalArrangement = Arrangement.Start
            ) {
                Text(
                    text = label,
                    color = TextColor,
                    style = MaterialTheme.typography.body1,
                )
            }
            Row(
                modifier = Modifier
                    .fillMaxWidth(1f),
            ) {
                // For example, with length 4 and code "12", cells 0 and 1 show "1" and "2", cell 2
                // is active and cell 3 is blank. Once four characters are entered, no cell is
                // active.
                for (i in 0 until length) {
                    // getOrNull gives an empty string for positions past the entered text.
                    // Characters beyond length are never drawn.
                    val text = code.value.getOrNull(i)?.toString() ?: ""

                    DigitView2(
                        digit = text,
                        isActive = code.value.length == i,
                        isFilled = code.value.length >= i,
                        onClick = onDigitClick
                    )

                    // Weighted spacers go only between cells, so the first and last cells sit at
                    // the row's edges and the gaps share the remaining width equally.
                    if (i < length - 1) {
                        Spacer(
                            modifier = Modifier.weight(1f)
                        )
                    }
                }
            }
        }
    }
}
