/*
 * Handles the keyboard action of a text field by running the supplied done callback when there is
 * one; otherwise it moves focus down to the next field.
 */
package com.ralvirex.driverapp.fragment.profile.instapay

import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.FocusManager

class EnterTextKeyboardAction(
    private val onDone: (() -> Unit)?,
    private val focusManager: FocusManager,
) : (KeyboardActionScope) -> Unit {
    override fun invoke(scope: KeyboardActionScope) {
        if (onDone == null) {
            focusManager.moveFocus(
                FocusDirection.Down,
            )
        } else {
            onDone.invoke()
        }
    }
}
