/*
 * Draws a single-line URL field for a remote-driven TV screen, with its text and focus flag held
 * in state objects the caller passes in. Each edit is trimmed before it is stored. While the field
 * is focused, the border thickens and takes the accent colour. The IME's Go or Done action hands
 * the keyboard, callback and text state to submit. Key-down presses of Up and Down hide the
 * keyboard and move focus out of the field, while Centre and Enter open the keyboard. The caller's
 * FocusRequester is attached, so the caller can move focus to the field.
 */
package com.eltavex.tv.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.tv.material3.MaterialTheme

/**
 * Both MutableState objects are read and written in place, so the caller owns the URL text and the
 * focus flag. The caller can read the text after a submit, and both survive recomposition only as
 * long as the caller keeps the same instances.
 */
internal class UrlField(
    private val keyboard: SoftwareKeyboardController?,
    private val onSubmit: (String) -> Unit,
    private val fieldFocus: FocusRequester,
    private val focusManager: FocusManager,
    private val urlState: MutableState<String>,
    private val focusedState: MutableState<Boolean>
) : @Composable () -> Unit {

    @Composable
    override fun invoke() {
        // onValueChange trims every edit, so typing " a.b " stores "a.b", and leading or trailing
        // spaces can never be kept, even in the middle of typing. Go and Done both route through
        // submit, so either IME action sends the text.
        BasicTextField(
            value = urlState.value,
            onValueChange = { newValue ->
                urlState.value = newValue.trim()
            },
            textStyle = MaterialTheme.typography.titleLarge.copy(color = Ui.text),
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri, imeAction = ImeAction.Go),
            keyboardActions = KeyboardActions(
                onGo = {
                    submit(keyboard, onSubmit, urlState)
                },
                onDone = {
                    submit(keyboard, onSubmit, urlState)
                }
            ),
            cursorBrush = SolidColor(Ui.accent),
            modifier = Modifier
                .fillMaxWidth()
                .height(64.dp)
                .clip(RoundedCornerShape(14.dp))
                .background(Ui.surface)
                .border(
                    BorderStroke(
                        width = if (focusedState.value) 3.dp else 1.dp,
                        color = if (focusedState.value) Ui.accent else Ui.line
                    ),
                    RoundedCornerShape(14.dp)
                )
                .padding(horizontal = 18.dp, vertical = 18.dp)
                .focusRequester(fieldFocus)
                .onFocusChanged { focusState ->
                    focusedState.value = focusState.isFocused
                }
                // D-pad up/down leaves the field, center/enter brings up the keyboard.
                .onPreviewKeyEvent { keyEvent ->
                    if (keyEvent.type == KeyEventType.KeyDown) {
                        // Returning true consumes the key before the text field sees it. Left and
                        // Right fall to else, so they still move the cursor inside the field.
                        when (keyEvent.key) {
                            Key.DirectionDown -> {
                                // The software keyboard is hidden before focus leaves, because the
                                // text field will no longer be the target of its input.
                                keyboard?.hide()
                                focusManager.moveFocus(FocusDirection.Down)
                                true
                            }
                            Key.DirectionUp -> {
                                keyboard?.hide()
                                focusManager.moveFocus(FocusDirection.Up)
                                true
                            }
                            // This key is consumed in the preview pass, so a hardware Enter shows
                            // the keyboard instead of reaching the text field. Submitting
                            // therefore happens only through the IME's Go or Done action.
                            Key.DirectionCenter, Key.Enter, Key.NumPadEnter -> {
                                keyboard?.show()
                                true
                            }
                            else -> false
                        }
                    } else {
                        // Key-up and other event types pass through untouched. Only key-down
                        // presses are intercepted.
                        false
                    }
                }
        )
    }
}
