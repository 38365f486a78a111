package it.selvitro.gest.ui.bookings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType

private class GuestFieldsContent(
    private val guestName: MutableState<String>,
    private val phone: MutableState<String>,
    private val email: MutableState<String>,
) {
    /**
     * Fields write raw input straight into their states, with no trimming or validation, so any of
     * them may be empty.
     */
    @Composable
    fun ColumnScope.Content() {
        val onGuestName = remember { { it: String -> guestName.value = it } }
        // contentDescription holds a fixed identifier rather than readable text.
        FieldRow(
            value = guestName.value,
            onValueChange = onGuestName,
            hint = "Nome ospite",
            contentDescription = "create-booking-guest-name",
            keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Words),
        )
        Divider()
        // The phone keyboard only shapes the input. Any text typed is stored as is.
        val onPhone = remember { { it: String -> phone.value = it } }
        FieldRow(
            value = phone.value,
            onValueChange = onPhone,
            hint = "Telefono (facoltativo)",
            contentDescription = "create-booking-phone",
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
        )
        Divider()
        // Capitalization and autocorrect are off so the keyboard does not alter the typed address.
        val onEmail = remember { { it: String -> email.value = it } }
        FieldRow(
            value = email.value,
            onValueChange = onEmail,
            hint = "Email (facoltativa)",
            contentDescription = "create-booking-email",
            keyboardOptions = KeyboardOptions(
                capitalization = KeyboardCapitalization.None,
                autoCorrectEnabled = false,
                keyboardType = KeyboardType.Email,
            ),
        )
    }
}
