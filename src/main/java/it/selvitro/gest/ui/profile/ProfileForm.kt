/*
 * Holds the four editable profile strings, derives a trimmed copy of them, and allows submit only
 * when both trimmed names are non-empty; from builds the starting form out of a DTO that may be
 * null.
 */
package it.selvitro.gest.ui.profile

import it.selvitro.gest.data.model.ProfileDTO

/** Valori editabili del profilo. */
data class ProfileForm(
    val firstName: String = "",
    val lastName: String = "",
    val phone: String = "",
    val businessName: String = "",
) {
    /** Copy with every field trimmed. */
    val trimmed: ProfileForm
        get() = ProfileForm(
            firstName = firstName.trim(),
            lastName = lastName.trim(),
            phone = phone.trim(),
            businessName = businessName.trim(),
        )

    /** Both name fields non-empty after trimming. */
    val canSubmit: Boolean
        get() = trimmed.firstName.isNotEmpty() && trimmed.lastName.isNotEmpty()

    companion object {
        // A null DTO, or a null value in any of the four fields, becomes an empty string, so
        // from(null) equals ProfileForm().
        fun from(p: ProfileDTO?): ProfileForm = ProfileForm(
            firstName = p?.firstName ?: "",
            lastName = p?.lastName ?: "",
            phone = p?.phone ?: "",
            businessName = p?.businessName ?: "",
        )
    }
}
