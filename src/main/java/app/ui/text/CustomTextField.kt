/*
 * Draws a single-line outlined text field whose text is always taken from InputWrapper.value, with
 * a label from a resource id and a red caption below it when the wrapper has an error. Typed text
 * goes out through onValueChange, so the caller owns the text. PasswordTextField wraps the same
 * field with a password keyboard and a trailing icon that switches masking on and off.
 */
package app.ui.text

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.material.MaterialTheme
import androidx.compose.material.OutlinedTextField
import androidx.compose.material.Text
import androidx.compose.material.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import app.resources.getStringValue
import app.input.InputWrapper
import signin.VisibilityIcon
import signin.VisibilityOffIcon
import theme.FocusColor

@Composable
fun OutlinedCustomTextField(
    modifier: Modifier,
    inputWrapper: InputWrapper,
    placeHolder: Int,
    keyboardOptions: KeyboardOptions = KeyboardOptions.Default,
    visualTransformation: VisualTransformation = VisualTransformation.None,
    onValueChange: (String) -> Unit,
    onImeKeyAction: () -> Unit,
    icon: (@Composable () -> Unit)? = null,
    horizontalAlignment: Alignment.Horizontal = Alignment.Start,
) {
    var textFieldValue by remember {
        mutableStateOf(
            TextFieldValue(
                text = inputWrapper.value,
                selection = TextRange(
                    index = inputWrapper.value.length
                )
            )
        )
    }

    fun updateText(it: String) {
        textFieldValue = TextFieldValue(
            text = it,
            selection = TextRange(
                index = inputWrapper.value.length
            )
        )
        // The field shows inputWrapper.value, not local state. This callback must update the
        // wrapper, or typed characters will not appear.
        onValueChange(it)
    }

    Column(
        horizontalAlignment = horizontalAlignment
    ) {
        // The field is controlled by the caller and limited to one line. Error styling is on
        // whenever inputWrapper.error is non-null.
        OutlinedTextField(
            value = inputWrapper.value,
            onValueChange = ::updateText,
            modifier = modifier.fillMaxWidth(),
            enabled = true,
            singleLine = true,
            label = {
                Text(
                    text = placeHolder.getStringValue()
                )
            },
            keyboardOptions = keyboardOptions,
            keyboardActions = KeyboardActions {
                // The KeyboardActions lambda constructor runs one handler for every IME action, so
                // Next, Done and Search all call onImeKeyAction.
                onImeKeyAction()
            },
            trailingIcon = icon,
            isError = inputWrapper.error != null,
            visualTransformation = visualTransformation,
            shape = RoundedCornerShape(8.dp),
            colors = TextFieldDefaults.outlinedTextFieldColors(
                cursorColor = FocusColor,
                focusedBorderColor = FocusColor,
                unfocusedBorderColor = Color(0xFFBEBEBE),
                focusedLabelColor = FocusColor
            )
        )

        // The error is resolved with getStringValue, the same way as the label, and is indented
        // 16dp to line up under the field.
        if (inputWrapper.error != null) {
            Text(
                modifier = Modifier
                    .padding(start = 16.dp),
                text = inputWrapper.error.getStringValue(),
                style = MaterialTheme.typography.caption,
                color = Color.Red
            )
        }
    }
}

@Composable
fun PasswordTextField(
    modifier: Modifier,
    inputWrapper: InputWrapper,
    placeHolder: Int,
    imeAction: ImeAction = ImeAction.Next,
    onValueChange: (String) -> Unit,
    onImeKeyAction: () -> Unit,
    horizontalAlignment: Alignment.Horizontal = Alignment.Start,
) {
    // The toggle starts false, so the password is masked on first display. remember keeps the
    // toggle across recompositions, but it resets if the field leaves composition.
    val isPasswordVisible = remember {
        mutableStateOf(false)
    }

    // Masks the text unless the user chose to show the password
    val visualTransformation = remember {
        // Because it reads isPasswordVisible, this is recomputed only when the toggle flips. For
        // example, true gives None and false gives a new PasswordVisualTransformation.
        derivedStateOf {
            if (isPasswordVisible.value) VisualTransformation.None
            else PasswordVisualTransformation()
        }
    }

    // Forces the Password keyboard type but lets the caller choose the IME action, which defaults
    // to Next.
    OutlinedCustomTextField(
        modifier = modifier,
        inputWrapper = inputWrapper,
        placeHolder = placeHolder,
        keyboardOptions = KeyboardOptions.Default.copy(
            keyboardType = KeyboardType.Password,
            imeAction = imeAction
        ),
        visualTransformation = visualTransformation.value,
        onValueChange = onValueChange,
        onImeKeyAction = onImeKeyAction,
        icon = {
            val image = if (isPasswordVisible.value) {
                // When the password is visible, the icon shows the visible state, and a tap hides
                // the text again.
                VisibilityIcon
            } else {
                VisibilityOffIcon
            }
            val description = if (isPasswordVisible.value) "Hide password" else "Show password"

            IconButton(onClick = { isPasswordVisible.value = !isPasswordVisible.value }) {
                // The description names what a tap will do, so it is the opposite of the current
                // state. While the text is visible it reads "Hide password".
                Icon(imageVector = image, contentDescription = description)
            }
        },
        horizontalAlignment = horizontalAlignment
    )
}
