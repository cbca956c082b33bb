/*
 * Renders the cancel-SOS screen from the uiState inside a ViewModelState and turns each tap, edit
 * and dismissal into a CancelSosAction passed to the single action callback, so no screen state is
 * remembered here. The uiState's config decides whether the reason list, the password row or both
 * appear, while isConfirmEnabled and isLoading decide whether the confirm button is enabled.
 * PasswordBasicTextField and ReasonList take plain values and lambdas built in CancelSosContent,
 * so their input flows back through the same action path. An error dialog and a dimmed loading
 * overlay are added on top when their uiState flags are set.
 */
package com.calvelia.nfresponder.apis.model.panic.ui

import androidx.compose.foundation.Image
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
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.AlertDialog
import androidx.compose.material.Button
import androidx.compose.material.ButtonDefaults
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.material.Divider
import androidx.compose.material.Surface
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.vectorResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.panic.ui.CancelSosComposables
import app.panic.ui.CancelSosUiState
import app.resources.formatResource
import app.resources.ViewModelState
import com.calvelia.nfresponder.apis.R

/**
 * Every value shown comes from state.uiState, so a change such as a typed character or a chosen
 * reason only appears after the caller turns the matching action into a new state.
 */
@Composable
fun CancelSosContent(
    state: ViewModelState<CancelSosUiState, Unit>,
    action: (CancelSosAction) -> Unit,
) {

    // Used both as onDismissRequest and as the OK button's click, so tapping outside the dialog
    // and pressing OK send the same DismissErrorDialog action.
    val dismiss: () -> Unit = {
        action.invoke(CancelSosAction.DismissErrorDialog)
    }

    // Shared by the confirm button and by onSubmit, so keyboard submission and button taps produce
    // the same Confirm action.
    val onConfirm: () -> Unit = {
        action.invoke(CancelSosAction.Confirm)
    }

    // Forwards the whole new field text on each edit, not a delta; the field shows
    // uiState.password, so an edit that is not written back into state leaves the field unchanged.
    val onPasswordChanged: (String) -> Unit = {
        action.invoke(CancelSosAction.PasswordChanged(it))
    }

    // Submitting from the keyboard only confirms when the button would be enabled
    val onSubmit: () -> Unit = {
        if (state.uiState.isConfirmEnabled) {
            onConfirm.invoke()
        }
    }

    // The reason string itself is sent, not its position, so two equal strings in reasons cannot
    // be told apart by the receiver.
    val onReasonSelected: (String) -> Unit = {
        action.invoke(CancelSosAction.ReasonSelected(it))
    }

    // The dialog stays up for as long as showErrorDialog is true; closing it only sends an action,
    // and it disappears once the returned state clears the flag.
    if (state.uiState.showErrorDialog) {
        AlertDialog(
            title = {
                Text(state.uiState.errorDialogTitle)
            },
            text = {
                Text(state.uiState.errorMessage)
            },
            onDismissRequest = dismiss,
            confirmButton = {
                val colors = ButtonDefaults.buttonColors(
                    backgroundColor = Color.White,
                    contentColor = Color(0xFF007AFF),
                    disabledBackgroundColor = Color(0xFFE0E0E0),
                    disabledContentColor = Color(0xFF9E9E9E),
                )
                TextButton(
                    onClick = dismiss,
                    colors = colors,
                    content = CancelSosComposables.okButton,
                )
            },
        )
    }

    // Padding by the keyboard insets shrinks the column while the keyboard is open, so the
    // password row and confirm button are pushed up instead of being drawn under it.
    val windowInsets = WindowInsets.ime

    Column(
        modifier = Modifier
            .fillMaxSize()
            .windowInsetsPadding(windowInsets)
            .background(Color(0xFFF2F2F7)),
    ) {
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .wrapContentHeight(),
            color = Color.White,
            elevation = 4.dp,
        ) {
            Column {
                // clickable comes before padding, so the 16dp padding is part of the touch area
                // around the Close label.
                Text(
                    formatResource(R.string.close),
                    color = Color(0xFF007AFF),
                    modifier = Modifier
                        .clickable { action.invoke(CancelSosAction.CloseScreen) }
                        .padding(16.dp)
                )
                Text(
                    formatResource(R.string.cancelSos),
                    modifier = Modifier.padding(start = 16.dp, bottom = 16.dp),
                    fontSize = 42.sp,
                    fontWeight = FontWeight.Bold
                )
            }
        }

        Column {
            // The reason section is shown for the REASON and PASSWORD_AND_REASON configs; for
            // PASSWORD alone it is skipped.
            if (state.uiState.config == CancelSosConfig.REASON || state.uiState.config == CancelSosConfig.PASSWORD_AND_REASON) {
                // As the only weighted child of its column, this section takes all height left
                // after the password and button section is measured, so that section sits at the
                // bottom and the list scrolls within the remaining space.
                Column(modifier = Modifier.fillMaxWidth().weight(.9f)) {
                    Text(
                        formatResource(R.string.reason_for_canceling).uppercase(),
                        modifier = Modifier.padding(start = 32.dp, top = 24.dp, bottom = 16.dp),
                        color = Color(0x993C3C43),
                        fontSize = 13.sp,
                        fontWeight = FontWeight.Normal,
                        lineHeight = 16.sp,
                    )
                    ReasonList(
                        state.uiState.reasons,
                        state.uiState.selectedReason,
                        onReasonSelected = onReasonSelected
                    )
                }
            }

            Column(modifier = Modifier.fillMaxWidth()) {
                Column(
                    modifier = Modifier.padding(start = 16.dp, end = 16.dp),
                ) {
                    // The password prompt is shown for PASSWORD and PASSWORD_AND_REASON; with
                    // REASON alone, only the spacer and confirm button follow.
                    if (state.uiState.config == CancelSosConfig.PASSWORD || state.uiState.config == CancelSosConfig.PASSWORD_AND_REASON) {
                        Text(
                            formatResource(R.string.enter_your_password).uppercase(),
                            modifier = Modifier.padding(start = 16.dp, top = 24.dp, bottom = 8.dp),
                            color = Color(0x993C3C43),
                            fontSize = 13.sp,
                            fontWeight = FontWeight.Normal,
                            lineHeight = 16.sp,
                        )
                        // clip runs before background so the white fill gets the rounded corners,
                        // and padding comes last so it stays inside the white area.
                        Row(
                            modifier = Modifier
                                .clip(RoundedCornerShape(10.dp))
                                .background(Color.White)
                                .wrapContentHeight()
                                .fillMaxWidth()
                                .padding(start = 16.dp, top = 12.dp, bottom = 12.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Text(
                                formatResource(R.string.prompt_password),
                                fontSize = 17.sp,
                                fontWeight = FontWeight.Normal,
                                lineHeight = 22.sp,
                            )
                            // Placed after the label in a Row, fillMaxWidth takes only the width
                            // the label leaves over, not the full row.
                            PasswordBasicTextField(
                                password = state.uiState.password,
                                onPasswordChange = onPasswordChanged,
                                onDone = onSubmit,
                                modifier = Modifier.fillMaxWidth().background(Color.White),
                            )
                        }
                    }

                    Spacer(modifier = Modifier.height(42.dp))

                    // Both flags must hold: with isConfirmEnabled true but isLoading true, the
                    // button is disabled, so Confirm cannot be sent again from the button while a
                    // request is in progress.
                    val canConfirm = state.uiState.isConfirmEnabled && !state.uiState.isLoading

                    Button(
                        onClick = onConfirm,
                        modifier = Modifier.fillMaxWidth().height(44.dp),
                        enabled = canConfirm,
                        elevation = ButtonDefaults.elevation(
                            defaultElevation = 0.dp,
                            pressedElevation = 0.dp,
                            disabledElevation = 0.dp,
                        ),
                        shape = RoundedCornerShape(10.dp),
                        colors = ButtonDefaults.buttonColors(
                            backgroundColor = Color.White,
                            contentColor = Color(0xFF007AFF),
                            disabledBackgroundColor = Color(0xFFE0E0E0),
                            disabledContentColor = Color(0xFF9E9E9E),
                        ),
                        content = CancelSosComposables.confirmButton,
                    )

                    Spacer(modifier = Modifier.height(24.dp))
                }
            }
        }
    }

    // The overlay has no click handler, so it only dims the screen; blocking a repeat confirm
    // relies on canConfirm disabling the button.
    if (state.uiState.isLoading) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.Black.copy(alpha = 0.3f)),
            contentAlignment = Alignment.Center
        ) {
            CircularProgressIndicator(color = Color.Gray)
        }
    }
}

/**
 * Holds no text of its own: it shows the given password masked by PasswordVisualTransformation and
 * reports each edit through onPasswordChange; the Done key on the keyboard calls onDone.
 */
@Composable
fun PasswordBasicTextField(
    password: String,
    onPasswordChange: (String) -> Unit,
    onDone: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The caller's modifier is applied before the 24dp start padding, so a background set by the
    // caller also covers the padded gap.
    Box(
        modifier = modifier
            .padding(start = 24.dp)
            .background(Color.White),
    ) {
        // KeyboardType.Password with ImeAction.Done asks for a password keyboard whose action key
        // fires the KeyboardActions onDone below; maxLines = 1 keeps the field to a single line.
        BasicTextField(
            value = password,
            onValueChange = onPasswordChange,
            modifier = Modifier.fillMaxWidth(),
            textStyle = TextStyle(
                color = Color.Black,
                fontWeight = FontWeight.Normal,
                textAlign = TextAlign.Start,
            ),
            keyboardOptions = KeyboardOptions(
                keyboardType = KeyboardType.Password,
                imeAction = ImeAction.Done,
            ),
            keyboardActions = KeyboardActions(onDone = { onDone() }),
            maxLines = 1,
            visualTransformation = PasswordVisualTransformation(),
            cursorBrush = SolidColor(Color.Black),
            decorationBox = { innerTextField ->
                // Placeholder shown while nothing has been typed
                if (password.isEmpty()) {
                    // The placeholder depends on the password parameter, so it disappears as soon
                    // as the state passed in holds at least one character.
                    Text(
                        formatResource(R.string.value),
                        color = Color.Gray,
                        fontWeight = FontWeight.Normal,
                        textAlign = TextAlign.Left,
                    )
                }
                innerTextField()
            },
        )
    }
}

/**
 * Shows each reason as a tappable row; a check mark marks the row whose text equals
 * selectedReason, and a null selectedReason marks none.
 */
@Composable
fun ReasonList(
    reasons: List<String>,
    selectedReason: String?,
    onReasonSelected: (String) -> Unit,
) {
    LazyColumn(
        modifier = Modifier
            .padding(start = 16.dp, end = 16.dp)
            .clip(RoundedCornerShape(10.dp))
            .background(Color.White),
    ) {
        // No key is given, so rows are tracked by position; the index is used only to decide on
        // the divider below.
        itemsIndexed(reasons) { index, reason ->
            Column(modifier = Modifier.clip(RoundedCornerShape(16))) {
                // clickable comes before padding, so the whole padded row, not just the text,
                // reports the tap.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable { onReasonSelected(reason) }
                        .padding(horizontal = 16.dp, vertical = 16.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        reason,
                        modifier = Modifier.weight(1f).padding(top = 1.dp, bottom = 1.dp),
                        fontSize = 17.sp,
                        fontWeight = FontWeight.Normal,
                        lineHeight = 22.sp,
                    )
                    // Matching is by string equality, so if reasons holds the same text twice,
                    // both rows show the check mark.
                    if (reason == selectedReason) {
                        Image(
                            imageVector = ImageVector.vectorResource(R.drawable.ic_single_check_tealish),
                            contentDescription = "Selected",
                            modifier = Modifier.size(24.dp),
                        )
                    }
                }
                // No divider after the last reason
                if (index < reasons.size - 1) {
                    // With three reasons, size - 1 is 2, so rows 0 and 1 get a divider and row 2
                    // does not; an empty list emits no rows at all.
                    Divider(modifier = Modifier.padding(horizontal = 16.dp))
                }
            }
        }
    }
}
