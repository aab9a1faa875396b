/*
 * Shows a modal dialog that collects a four-digit numeric code through four single-character text
 * fields and passes the joined code to the caller. The digits live in local remembered state, and
 * typing a digit moves focus to the next field through one focus requester per field. Filling the
 * fourth field while the first three are filled calls onConfirm. The caller owns whether the code
 * was wrong through showError: when it turns true the fields are cleared and focus returns to the
 * first, and any later edit calls onErrorClear so the caller can drop the flag.
 */
package fr.selsalin.tvlauncher.presentation.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

import fr.selsalin.tvlauncher.ui.theme.Border

@Composable
fun ExitPinDialog(
    showError: Boolean,
    onDismiss: () -> Unit,
    onConfirm: (String) -> Unit,
    onErrorClear: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Each slot holds either an empty string or exactly one digit, because the change handlers
    // below reject anything else. A pasted "12" or a letter leaves the slot unchanged.
    var d1 by remember { mutableStateOf("") }
    var d2 by remember { mutableStateOf("") }
    var d3 by remember { mutableStateOf("") }
    var d4 by remember { mutableStateOf("") }

    // Each requester is remembered, so the same instance survives recomposition and can move focus
    // from one field to the next.
    val f1 = remember { FocusRequester() }
    val f2 = remember { FocusRequester() }
    val f3 = remember { FocusRequester() }
    val f4 = remember { FocusRequester() }

    // Reset + focus premier champ quand une erreur apparaît
    LaunchedEffect(showError) {
        // This effect is keyed on showError, so it runs each time the flag changes. When the flag
        // turns false it does nothing and the digits stay as they are.
        if (showError) { d1 = ""; d2 = ""; d3 = ""; d4 = ""; f1.requestFocus() }
    }
    // Focus premier champ à l'ouverture
    LaunchedEffect(Unit) { f1.requestFocus() }

    // Back press and a click outside both only call onDismiss, so the dialog closes only when the
    // caller stops composing it.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(dismissOnBackPress = true, dismissOnClickOutside = true)
    ) {
        Box(
            modifier
                .clip(RoundedCornerShape(12.dp))
                .background(MaterialTheme.colorScheme.surface)
                .border(1.dp, Border, RoundedCornerShape(12.dp))
                .padding(24.dp)
        ) {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Text(
                    "Exit Code",
                    style = MaterialTheme.typography.titleLarge,
                    color = MaterialTheme.colorScheme.onSurface
                )
                Spacer(Modifier.height(24.dp))

                Row(
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // When an error is shown, each handler calls onErrorClear first, even if the
                    // new value is then rejected, so any keystroke hides the message. Clearing a
                    // digit stores the empty string but does not move focus back.
                    PinDigitField(
                        value = d1, onValueChange = { v ->
                            if (showError) onErrorClear()
                            if (v.length <= 1 && v.all(Char::isDigit)) { d1 = v; if (v.isNotEmpty()) f2.requestFocus() }
                        }, isError = showError, focusRequester = f1
                    )
                    PinDigitField(
                        value = d2, onValueChange = { v ->
                            if (showError) onErrorClear()
                            if (v.length <= 1 && v.all(Char::isDigit)) { d2 = v; if (v.isNotEmpty()) f3.requestFocus() }
                        }, isError = showError, focusRequester = f2
                    )
                    PinDigitField(
                        value = d3, onValueChange = { v ->
                            if (showError) onErrorClear()
                            if (v.length <= 1 && v.all(Char::isDigit)) { d3 = v; if (v.isNotEmpty()) f4.requestFocus() }
                        }, isError = showError, focusRequester = f3
                    )
                    // The last field does not advance focus and submits instead. For example, with
                    // slots "1", "2" and "3", typing "4" calls onConfirm("1234"). If an earlier
                    // slot is empty, the digit is only stored. Nothing is submitted until the
                    // fourth field changes again, which needs it to be emptied first, since a
                    // second character is rejected.
                    PinDigitField(
                        value = d4, onValueChange = { v ->
                            if (showError) onErrorClear()
                            if (v.length <= 1 && v.all(Char::isDigit)) {
                                d4 = v
                                // The last digit comes from v, the value just accepted, so it is
                                // joined after the three stored digits.
                                if (v.isNotEmpty() && d1.isNotEmpty() && d2.isNotEmpty() && d3.isNotEmpty())
                                    onConfirm(d1 + d2 + d3 + v)
                            }
                        }, isError = showError, focusRequester = f4
                    )
                }

                // The message shows only while showError is true and disappears once the caller
                // passes false after onErrorClear.
                if (showError) {
                    Spacer(Modifier.height(12.dp))
                    Text(
                        "Incorrect code",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.error
                    )
                }

                Spacer(Modifier.height(24.dp))
                // Cancel goes through the same onDismiss path as back press and a click outside.
                TextButton(onClick = onDismiss) { Text("Cancel") }
            }
        }
    }
}

/**
 * Draws a single-digit field that is 56dp wide, with centred large text, a number keyboard and an
 * error border driven by isError. It keeps no state of its own and shows whatever value the caller
 * passes.
 */
@Composable
private fun PinDigitField(
    value: String,
    onValueChange: (String) -> Unit,
    isError: Boolean,
    focusRequester: FocusRequester,
    modifier: Modifier = Modifier
) {
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier
            .width(56.dp)
            .focusRequester(focusRequester),
        textStyle = MaterialTheme.typography.headlineMedium.copy(textAlign = TextAlign.Center),
        isError = isError,
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
        singleLine = true,
        colors = OutlinedTextFieldDefaults.colors(
            focusedTextColor = MaterialTheme.colorScheme.onSurface,
            unfocusedTextColor = MaterialTheme.colorScheme.onSurface,
            cursorColor = MaterialTheme.colorScheme.primary,
            focusedBorderColor = MaterialTheme.colorScheme.primary,
            unfocusedBorderColor = MaterialTheme.colorScheme.onSurfaceVariant,
            errorBorderColor = MaterialTheme.colorScheme.error
        )
    )
}
