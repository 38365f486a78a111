/*
 * Lays out three editable rows for guest name, phone and email, separated by dividers. No state is
 * kept here: each value comes from the caller, and each edit goes back through its own callback.
 */
package it.selvitro.gest.ui.bookings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType

@Composable
internal fun ColumnScope.createGuestFields(
    guestName: String,
    onGuestName: (String) -> Unit,
    phone: String,
    onPhone: (String) -> Unit,
    email: String,
    onEmail: (String) -> Unit,
) {
    // The test tag is a fixed identifier rather than readable text.
    FieldRow(
        value = guestName,
        onValueChange = onGuestName,
        placeholder = "Nome ospite",
        testTag = "create-booking-guest-name",
        keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Words),
    )
    Divider()
    // The phone row asks for the phone keyboard layout. No formatting or check of the number is
    // done here.
    FieldRow(
        value = phone,
        onValueChange = onPhone,
        placeholder = "Telefono (facoltativo)",
        testTag = "create-booking-phone",
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
    )
    Divider()
    // The email row turns off auto-capitalisation and autocorrect, so the keyboard does not alter
    // the typed address. It also asks for the email keyboard layout.
    FieldRow(
        value = email,
        onValueChange = onEmail,
        placeholder = "Email (facoltativa)",
        testTag = "create-booking-email",
        keyboardOptions = KeyboardOptions(
            capitalization = KeyboardCapitalization.None,
            autoCorrectEnabled = false,
            keyboardType = KeyboardType.Email,
        ),
    )
}
