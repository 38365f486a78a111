package it.selvitro.gest.ui.profile

import it.selvitro.gest.data.model.ProfileDTO
import it.selvitro.gest.ui.theme.GestColor

/** True when the trimmed form differs from the baseline. */
fun isDirty(form: ProfileForm, saved: ProfileForm): Boolean = form.trimmed != saved

/** Hero initials from name, falling back to email. */
fun heroInitials(form: ProfileForm, email: String?): String {
    // Trim first so leading spaces don't become initials: " anna" / "rossi" gives "AR".
    val f = form.trimmed
    val initials = (f.firstName.take(1) + f.lastName.take(1)).uppercase()
    // With no usable name, fall back to the email's first character; no email gives "".
    return if (initials.isNotEmpty()) initials else (email?.trim()?.take(1)?.uppercase() ?: "")
}

/** Payout status label and status color. */
fun payoutStatus(p: ProfileDTO?): PayoutStatus = when {
    p == null -> PayoutStatus("—", GestColor.statusDefault)
    // Checked before stripeConnected, so a profile that is connected and enabled shows "Attivi",
    // not pending.
    p.payoutEnabled -> PayoutStatus("Attivi", GestColor.statusConfirmed)
    p.stripeConnected -> PayoutStatus("In attivazione", GestColor.statusPending)
    else -> PayoutStatus("Non attivi", GestColor.statusDefault)
}

/**
 * Carry the other DTO fields, override the editable ones with the trimmed
 * form, and route blank phone/businessName to null.
 */
fun savedProfile(previous: ProfileDTO, f: ProfileForm): ProfileDTO {
    val t = f.trimmed
    return previous.copy(
        firstName = t.firstName,
        lastName = t.lastName,
        phone = t.phone.ifEmpty { null },
        businessName = t.businessName.ifEmpty { null },
    )
}
